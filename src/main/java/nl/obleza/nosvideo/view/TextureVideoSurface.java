/*
 * Renders video into a TextureView. When its texture becomes available, a Surface is wrapped
 * around it and the ready listener is told, so the container can attach its MediaPlayer through
 * setMediaPlayerOnSurface. On destruction the listener is told first, and then the Surface is
 * released.
 */
package nl.obleza.nosvideo.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;

/**
 * {@link TextureView} based {@link VideoSurface} that renders the {@link MediaPlayer} on a
 * {@link Surface} created from its {@link SurfaceTexture}.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TextureVideoSurface extends TextureView implements TextureView.SurfaceTextureListener, VideoSurface {
    private Surface surface;
    /**
     * Set by the container; texture events that arrive before it is set are not forwarded.
     */
    private SurfaceListener readyListener;

    public TextureVideoSurface(Context context) {
        super(context);
        init();
    }

    private void init() {
        setSurfaceTextureListener(this);
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    public void setDisplayReadyListener(SurfaceListener readyListener) {
        this.readyListener = readyListener;
    }

    @Override
    public void setMediaPlayerOnSurface(MediaPlayer mediaPlayer) {
        // Before the texture becomes available, the stored surface is still null.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void detachPlayer(MediaPlayer mediaPlayer) {
        mediaPlayer.setSurface(null);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new wrapper replaces the field each time the texture becomes available again.
        this.surface = new Surface(surface);
        if (readyListener != null) {
            readyListener.onSurfaceReady();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The listener runs before the release, while the surface is still valid.
        if (readyListener != null) {
            readyListener.onSurfaceDestroyed();
        }
        // The wrapper is released here and the texture by the view, as true tells it.
        this.surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
