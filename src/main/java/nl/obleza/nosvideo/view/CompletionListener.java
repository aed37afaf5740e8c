package nl.obleza.nosvideo.view;

import android.media.MediaPlayer;

import app.util.Logs;

/**
 * Listens to the onCompletion calls of the media player linked to the surface.
 */
class CompletionListener implements MediaPlayer.OnCompletionListener {
    final NOSVideoViewContainer container;

    CompletionListener(NOSVideoViewContainer container) {
        this.container = container;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logs.verbose("Media completed");
        container.showControls();
        // The views are released and the video kept, so a play button can play it again.
        container.releaseViews(true);
        if (container.showPlayButton) {
            container.showPlayButton();
        }

        // Callbacks are optional and hear of completion only after the view state has changed.
        if (container.viewCallbacks != null) {
            container.viewCallbacks.onPlaybackCompleted();
        }
    }
}
