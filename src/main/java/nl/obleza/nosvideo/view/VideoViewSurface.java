/*
 * Renders video through the SurfaceHolder of a VideoView. Surface creation and destruction are
 * forwarded to the ready listener, and the player is attached by handing it the holder.
 */
package nl.obleza.nosvideo.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.widget.VideoView;

/**
 * {@link VideoView} based {@link VideoSurface} that renders the {@link MediaPlayer} on the
 * {@link SurfaceHolder} of the view.
 */
public class VideoViewSurface extends VideoView implements SurfaceHolder.Callback, VideoSurface {
    private SurfaceListener readyListener;

    public VideoViewSurface(Context context) {
        super(context);
        // Holder callbacks are registered from construction, so the listener must be set before
        // the surface is created to hear about it.
        getHolder().addCallback(this);
    }

    @Override
    public void setDisplayReadyListener(SurfaceListener readyListener) {
        this.readyListener = readyListener;
    }

    @Override
    public void setMediaPlayerOnSurface(MediaPlayer mediaPlayer) {
        mediaPlayer.setDisplay(getHolder());
    }

    @Override
    public void detachPlayer(MediaPlayer mediaPlayer) {
        // Passing null unbinds the player from the holder.
        mediaPlayer.setDisplay(null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (readyListener != null) {
            readyListener.onSurfaceReady();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (readyListener != null) {
            readyListener.onSurfaceDestroyed();
        }
    }
}
