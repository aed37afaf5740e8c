/*
 * Pins down exact outputs of small utilities: token parsing, picking a charset when reading an
 * HTTP body, sizing the image loader's memory cache from the screen width, and hex encoding. Each
 * test builds its input by hand and compares against fixed strings or numbers, so a change to any
 * of these rules fails here.
 */
package nl.obleza.nosvideo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import nl.obleza.nosvideo.image.ImageLoaderConfig;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    @Test
    public void parserSplitsTokens() {
        // Leading space and tab are skipped before 12. The plain nextToken treats "," and ":" as
        // part of the token, so it runs to the end. A call at the end gives "" rather than null or
        // an exception.
        Parser parser = new Parser(" \t12 ab,cd:ef", 0);
        assertEquals(12, parser.nextInt());
        assertEquals("ab,cd:ef", parser.nextToken());
        assertEquals("", parser.nextToken());

        Parser delimited = new Parser("08:49:37 GMT", 0);
        char[] delimiters = " ,:".toCharArray();
        // With explicit delimiters each token stops at the next delimiter. After "37", remainder
        // starts at the space that ended it, so the space is kept.
        assertEquals("08", delimited.nextTokenDelimited(delimiters));
        assertEquals("49", delimited.nextTokenDelimited(delimiters));
        assertEquals("37", delimited.nextTokenDelimited(delimiters));
        assertEquals(" GMT", delimited.remainder());
        // A string that does not start with digits makes nextInt throw rather than return a
        // default.
        assertThrows(NumberFormatException.class, () -> new Parser("x1", 0).nextInt());
    }

    /**
     * Builds a 200 response whose entity has the given raw bytes and Content-Type, so a test
     * controls both the encoding and the declared charset.
     */
    private static HttpResponse response(byte[] body, String contentType) {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        ByteArrayEntity entity = new ByteArrayEntity(body);
        entity.setContentType(contentType);
        response.setEntity(entity);
        return response;
    }

    @Test
    public void bodyIsReadInTheDeclaredCharsetElseUtf8() {
        String text = "café";
        // In ISO-8859-1 "é" is a single byte, which is not valid UTF-8. Reading the text back
        // intact therefore proves the declared charset was used.
        HttpResponse latin = response(text.getBytes(StandardCharsets.ISO_8859_1), "text/plain; charset=ISO-8859-1");
        assertEquals("ISO-8859-1", HttpEntityUtils.getCharset(latin.getEntity()));
        assertEquals(text, HttpEntityUtils.readBody(latin));

        // With no charset parameter, getCharset gives null and readBody falls back to UTF-8, where
        // "é" takes two bytes.
        HttpResponse plain = response(text.getBytes(StandardCharsets.UTF_8), "application/json");
        assertNull(HttpEntityUtils.getCharset(plain.getEntity()));
        assertEquals(text, HttpEntityUtils.readBody(plain));
    }

    /**
     * The qualifier w360dp with xxhdpi's density factor of 3 gives a screen 360 × 3 = 1080 pixels
     * wide.
     */
    @Test
    @Config(qualifiers = "w360dp-xxhdpi")
    public void imageMemoryCacheIsSizedFromTheScreenWidth() {
        // ImageLoader is a process-wide singleton; destroying an earlier setup lets getImageLoader
        // configure it again for this screen.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // The expected maximum is 3,207,600 + 5,400,000 = 8,607,600.
        ImageLoader loader = ImageLoaderConfig.getImageLoader(RuntimeEnvironment.getApplication());
        // 1080 pixels wide: 540*297*20 + 200*108*250.
        assertEquals("LruCache[maxSize=8607600]", loader.getMemoryCache().toString());
    }

    @Test
    public void hexEncoderWritesTwoLowercaseDigitsPerByte() {
        // Each byte gives two lowercase hex digits, read as unsigned: 0x0A keeps its leading zero
        // as "0a", -1 gives "ff" and (byte) 0x80 gives "80".
        assertEquals("0aff7f80", HexEncoder.toHex(new byte[]{0x0A, -1, 0x7F, (byte) 0x80}));
        // An empty array gives null, not an empty string.
        assertNull(HexEncoder.toHex(new byte[0]));
    }
}
