/*
 * Lets the container attach a MediaPlayer to either rendering view and hear when its surface
 * appears or goes away.
 */
package nl.obleza.nosvideo.view;

import android.media.MediaPlayer;

public interface VideoSurface {

    void setDisplayReadyListener(VideoSurface.SurfaceListener listener);

    void setMediaPlayerOnSurface(MediaPlayer mediaPlayer);

    void detachPlayer(MediaPlayer mediaPlayer);

    interface SurfaceListener {
        public void onSurfaceReady();

        public void onSurfaceDestroyed();
    }
}
