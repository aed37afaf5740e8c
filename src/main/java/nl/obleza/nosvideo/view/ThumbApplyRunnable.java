package nl.obleza.nosvideo.view;

/**
 * Runnable class that applies the thumbnail of the current video detail on the view and
 * will also show the play button.
 */
class ThumbApplyRunnable implements Runnable {
    final NOSVideoViewContainer container;

    ThumbApplyRunnable(NOSVideoViewContainer container) {
        this.container = container;
    }

    @Override
    public void run() {
        // Reads videoDetail when run, so it must be set by then.
        container.setVideoThumb(container.videoDetail.getImage());
        container.showPlayButton();
    }
}
