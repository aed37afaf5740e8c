package nl.obleza.nosvideo.view;

import android.view.View;

/**
 * Simple {@link android.view.View.OnClickListener} implementation that starts the video when clicked.
 */
class PlayClickListener implements View.OnClickListener {
    final NOSVideoViewContainer container;

    PlayClickListener(NOSVideoViewContainer container) {
        this.container = container;
    }

    @Override
    public void onClick(View v) {
        // Uses the videoDetail the container holds at click time.
        container.playVideo(container.videoDetail);
    }
}
