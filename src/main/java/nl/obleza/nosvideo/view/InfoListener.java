package nl.obleza.nosvideo.view;

import android.media.MediaPlayer;

/**
 * Simple {@link android.media.MediaPlayer.OnInfoListener} that will expand the video surface
 * once the playback has started.
 */
class InfoListener implements MediaPlayer.OnInfoListener {
    final NOSVideoViewContainer container;

    InfoListener(NOSVideoViewContainer container) {
        this.container = container;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            // Only the first rendered frame matters here; all other info codes are ignored.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                container.expandSurface();
        }
        // False reports the info as not handled.
        return false;
    }
}
