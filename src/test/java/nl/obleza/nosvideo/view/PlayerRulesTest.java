/*
 * Fixes the selection rules of the domain objects, parsed through the app's shared Gson as real
 * responses are: which image format fits a width, and which stream to play after one fails. It
 * also checks how the media controller formats a time given in milliseconds.
 */
package nl.obleza.nosvideo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.obleza.nosvideo.domain.Image;
import nl.obleza.nosvideo.domain.VideoDetail;
import nl.obleza.nosvideo.util.GsonHolder;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    /**
     * Wraps a formats array in an object and parses it with the shared Gson, so the same field
     * mapping as in production is exercised.
     */
    private static Image image(String formats) {
        return GsonHolder.getGson().fromJson("{\"formats\":" + formats + "}", Image.class);
    }

    @Test
    public void imageTakesTheNarrowestFormatWideEnoughElseTheWidest() {
        // Formats are listed out of order (800, 200, 400), so the pick cannot rely on list order.
        // 0 gives 200, 201 and 400 give 400 (an equal width counts as wide enough), 2000 finds
        // none wide enough and falls back to the widest, 800.
        Image image = image("[{\"width\":800,\"url\":\"w800\"},{\"width\":200,\"url\":\"w200\"},{\"width\":400,\"url\":\"w400\"}]");
        assertEquals("w200", image.findUrlForWidth(0));
        assertEquals("w400", image.findUrlForWidth(201));
        assertEquals("w400", image.findUrlForWidth(400));
        assertEquals("w800", image.findUrlForWidth(2000));
        assertNull(image("[]").findUrlForWidth(100));
    }

    @Test
    public void failedStreamFallsBackToAnotherQuality() {
        // Streams are out of bitrate order. Without an argument the highest bitrate (1500, "high")
        // wins. Passing a failed URL skips that stream, so "high" yields the next best, "mid",
        // while skipping "low" still gives "high".
        VideoDetail detail = GsonHolder.getGson().fromJson("{\"streams\":[{\"bitrate\":500,\"url\":\"low\"},"
                + "{\"bitrate\":1500,\"url\":\"high\"},{\"bitrate\":900,\"url\":\"mid\"}]}", VideoDetail.class);
        assertEquals("high", detail.getHighQualityUrl());
        assertEquals("mid", detail.getHighQualityUrl("high"));
        assertEquals("high", detail.getHighQualityUrl("low"));
        // With a single stream, skipping it still returns that stream rather than null. With no
        // streams at all the result is null.
        VideoDetail single = GsonHolder.getGson().fromJson("{\"streams\":[{\"bitrate\":500,\"url\":\"only\"}]}", VideoDetail.class);
        assertEquals("only", single.getHighQualityUrl("only"));
        assertNull(GsonHolder.getGson().fromJson("{}", VideoDetail.class).getHighQualityUrl());
    }

    @Test
    public void controllerFormatsTimesWithHoursOnlyFromOneHour() {
        MediaController controller = new MediaController(RuntimeEnvironment.getApplication());
        controller.setAnchorView(new FrameLayout(RuntimeEnvironment.getApplication()));
        // 3725000 ms is 1 h 2 min 5 s, shown with an unpadded hour. 3599999 ms is one millisecond
        // under an hour and truncates to 59:59. 999 ms truncates to zero seconds, with minutes
        // padded to two digits.
        assertEquals("1:02:05", controller.formatTime(3725000));
        assertEquals("59:59", controller.formatTime(3599999));
        assertEquals("00:00", controller.formatTime(999));
    }
}
