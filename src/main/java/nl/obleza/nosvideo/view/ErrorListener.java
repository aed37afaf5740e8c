package nl.obleza.nosvideo.view;

import android.media.MediaPlayer;

/**
 * Simple {@link android.media.MediaPlayer.OnErrorListener} implementation that loads and prepares
 * the source again, or otherwise reports the error to the view callbacks.
 */
class ErrorListener implements MediaPlayer.OnErrorListener {
    final NOSVideoViewContainer container;

    ErrorListener(NOSVideoViewContainer container) {
        this.container = container;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors outside loading trigger a reload; an error while the source is loading goes to
        // the callbacks instead.
        if (!container.sourceLoading) {
            container.loadAndPrepare(mp);
        } else if (container.viewCallbacks != null) {
            container.viewCallbacks.onPlaybackError(true);
        }

        // True marks the error as handled, so MediaPlayer will not call the OnCompletionListener
        // afterwards.
        return true;
    }
}
