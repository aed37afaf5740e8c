package nl.obleza.nosvideo.view;

import nl.obleza.nosvideo.domain.VideoDetail;

/**
 * {@link java.lang.Runnable} implementation that sets the given {@link
 * nl.obleza.nosvideo.domain.VideoDetail} item on the background once executed.
 */
class DetailThumbRunnable implements Runnable {
    final NOSVideoViewContainer container;
    /**
     * Captured at construction, so later changes to the container's videoDetail have no effect.
     */
    final VideoDetail detail;

    DetailThumbRunnable(NOSVideoViewContainer container, VideoDetail detail) {
        this.container = container;
        this.detail = detail;
    }


    @Override
    public void run() {
        container.setVideoThumb(detail.getImage());
    }
}
