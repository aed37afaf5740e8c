/*
 * Delegates Image reading and writing to a new plain Gson on each call. That Gson has no
 * registration for this adapter and so maps Image by reflection without recursing back here. After
 * each read, orderFormats is called on the parsed object before it is returned.
 */
package nl.obleza.nosvideo.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import nl.obleza.nosvideo.domain.Image;

/**
 * Reads and writes 'Image' objects, ordering their formats after reading
 */
final class ImageTypeAdapter extends TypeAdapter<Image> {
    @Override
    public void write(JsonWriter out, Image image) {
        writeImage(out, image);
    }

    @Override
    public Image read(JsonReader in) {
        return readImage(in);
    }

    public void writeImage(JsonWriter out, Image image) {
        Gson gson = new Gson();
        gson.toJson(image, Image.class, out);
    }

    public Image readImage(JsonReader in) {
        Gson gson = new Gson();
        Image image = gson.fromJson(in, Image.class);
        image.orderFormats();
        return image;
    }
}
