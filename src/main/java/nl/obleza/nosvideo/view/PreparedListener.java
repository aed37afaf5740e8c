package nl.obleza.nosvideo.view;

import android.media.MediaPlayer;
import android.os.Build;

/**
 * Simple {@link android.media.MediaPlayer.OnPreparedListener} that starts the video and shows the
 * controls once the media is ready.
 */
class PreparedListener implements MediaPlayer.OnPreparedListener {
    final NOSVideoViewContainer container;

    PreparedListener(NOSVideoViewContainer container) {
        this.container = container;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // MEDIA_INFO_VIDEO_RENDERING_START, which InfoListener relies on, exists only from API 17;
        // older devices expand after 500 ms instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            container.postDelayed(new DelayedStartRunnable(this), 500);
        }

        mp.start();
        container.setNavigationHiddenMode(false);
    }
}
