package nl.obleza.nosvideo.util;

import com.google.a.k;
import com.google.a.q;

import nl.obleza.nosvideo.domain.Image;

public class GsonHolder {
    private static k gson = null;
    /**
     * Built on the first call and shared by every later caller.
     */
    public static k getGson() {
        if (gson == null) gson = new q()
                .a("yyyy-MM-dd'T'HH:mm:ssZ")
                .a(Image.class, new ImageTypeAdapter())
                .a();
        return gson;
    }
}
