package nl.obleza.nosvideo.view;

/**
 * Simple {@link java.lang.Runnable} implementation that expands the video surface of the
 * container of the {@link nl.obleza.nosvideo.view.PreparedListener}.
 */
class DelayedStartRunnable implements Runnable {
    final PreparedListener listener;

    DelayedStartRunnable(PreparedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Expands the container of the PreparedListener, posted 500 ms after prepare.
        listener.container.expandSurface();
    }
}
