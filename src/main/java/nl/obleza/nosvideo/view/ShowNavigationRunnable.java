package nl.obleza.nosvideo.view;

/**
 * Simple {@link java.lang.Runnable} that shows the navigation of the
 * {@link nl.obleza.nosvideo.view.NOSVideoViewContainer} again.
 */
class ShowNavigationRunnable implements Runnable {
    final NOSVideoViewContainer container;

    ShowNavigationRunnable(NOSVideoViewContainer container) {
        this.container = container;
    }

    @Override
    public void run() {
        // False ends the hidden mode, so the navigation shows again.
        container.setNavigationHiddenMode(false);
    }
}
