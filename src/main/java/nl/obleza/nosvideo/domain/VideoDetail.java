package nl.obleza.nosvideo.domain;

import java.util.List;

/**
 * A video with its thumbnail image and its streams, one per quality.
 */
public class VideoDetail {
    private Image image;
    private List<Stream> streams;

    public Image getImage() {
        return image;
    }

    /**
     * The url of the stream with the highest bitrate; null without streams.
     */
    public String getHighQualityUrl() {
        return getHighQualityUrl(null);
    }

    /**
     * The best stream other than the one that failed; the failed url itself when there is no
     * other.
     */
    public String getHighQualityUrl(String failedUrl) {
        Stream best = null;
        if (streams != null) {
            for (Stream stream : streams) {
                if (!stream.url.equals(failedUrl) && (best == null || stream.bitrate > best.bitrate)) {
                    best = stream;
                }
            }
        }
        return best != null ? best.url : failedUrl;
    }

    static class Stream {
        int bitrate;
        String url;
    }
}
