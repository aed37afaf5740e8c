package nl.obleza.nosvideo.util;

import com.google.a.aj;
import com.google.a.d.d_2;
import com.google.a.k;

import nl.obleza.nosvideo.domain.Image;

/**
 * Reads and writes 'Image' objects, ordering their formats after reading
 */
final class ImageTypeAdapter extends aj {
    @Override
    public void a(d_2 out, Object image) {
        writeImage(out, (Image) image);
    }

    @Override
    public Object b(com.google.a.d.a_2 in) {
        return readImage(in);
    }

    public void writeImage(d_2 out, Image image) {
        k gson = new k();
        gson.a(image, Image.class, out);
    }

    /**
     * Formats are ordered on every read, so each Image returned here already has them in order.
     */
    public Image readImage(com.google.a.d.a_2 in) {
        k gson = new k();
        Image image = gson.a(in, Image.class);
        image.orderFormats();
        return image;
    }
}
