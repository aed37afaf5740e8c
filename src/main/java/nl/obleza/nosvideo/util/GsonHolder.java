/*
 * Lazily builds one shared Gson that parses dates such as "2014-05-01T12:00:00+0200" and reads and
 * writes Image values through ImageTypeAdapter.
 */
package nl.obleza.nosvideo.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import nl.obleza.nosvideo.domain.Image;

public class GsonHolder {
    private static Gson gson = null;
    public static Gson getGson() {
        if (gson == null) gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .registerTypeAdapter(Image.class, new ImageTypeAdapter())
                .create();
        return gson;
    }
}
