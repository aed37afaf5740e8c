package nl.obleza.nosvideo.domain;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An image in several formats, each a width and a url.
 */
public class Image {
    private List<Format> formats;

    /**
     * Sorts the formats from narrow to wide.
     */
    public void orderFormats() {
        if (formats != null) {
            Collections.sort(formats, new Comparator<Format>() {
                @Override
                public int compare(Format a, Format b) {
                    return Integer.compare(a.width, b.width);
                }
            });
        }
    }

    /**
     * The narrowest format at least this wide, else the widest; null without formats. Expects the
     * formats ordered.
     */
    public String findUrlForWidth(int width) {
        if (formats == null || formats.isEmpty()) {
            return null;
        }
        for (Format format : formats) {
            if (format.width >= width) {
                return format.url;
            }
        }
        return formats.get(formats.size() - 1).url;
    }

    static class Format {
        int width;
        String url;
    }
}
