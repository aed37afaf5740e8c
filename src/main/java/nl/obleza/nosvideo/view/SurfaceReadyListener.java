package nl.obleza.nosvideo.view;

/**
 * Simple {@link nl.obleza.nosvideo.view.VideoSurface.SurfaceListener} that forwards the surface events
 * to the outer view container.
 */
class SurfaceReadyListener implements VideoSurface.SurfaceListener {
    final NOSVideoViewContainer container;
    final boolean autoPlay;

    SurfaceReadyListener(NOSVideoViewContainer container, boolean autoPlay) {
        this.container = container;
        this.autoPlay = autoPlay;
    }

    @Override
    public void onSurfaceReady() {
        // Nothing happens until a player exists.
        if (container.mediaPlayer != null) {
            container.videoSurface.setMediaPlayerOnSurface(container.mediaPlayer);
            if (autoPlay) {
                container.mediaPlayer.start();
            }

            // From here on the container receives the surface events directly instead of this
            // listener.
            container.videoSurface.setDisplayReadyListener(container);

            // Only full screen changes navigation: autoplay hides it, while a paused video shows
            // the controls.
            if (container.isFullScreen()) {
                if (autoPlay) {
                    container.setNavigationHiddenMode(false);
                } else {
                    container.showControls();
                }
            }
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        container.onSurfaceDestroyed();
    }
}
