package nl.obleza.nosvideo.view;

/**
 * Simple {@link java.lang.Runnable} that hides the controls and navigation of the
 * {@link nl.obleza.nosvideo.view.NOSVideoViewContainer} while it plays.
 */
class ShowNavigationRunnable implements Runnable {
    final NOSVideoViewContainer container;

    ShowNavigationRunnable(NOSVideoViewContainer container) {
        this.container = container;
    }

    @Override
    public void run() {
        // False hides only while playing, so a paused video keeps its controls.
        container.setNavigationHiddenMode(false);
    }
}
