package nl.obleza.nosvideo.view;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Simple {@link com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener} that
 * holds the class reference to the {@link
 * nl.obleza.nosvideo.view.NOSVideoViewContainer} and sets the loaded bitmap as its thumb.
 */
class ThumbLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
    final NOSVideoViewContainer container;

    ThumbLoadListener(NOSVideoViewContainer container) {
        this.container = container;
    }

    /**
     * Only the bitmap is used; imageUri and view are ignored.
     */
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        container.setThumb(loadedImage);
    }
}
