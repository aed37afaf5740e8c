/*
 * Reads an HTTP response body into a String. readBody gets the content stream from HttpUtils, the
 * charset from the entity's Content-Type header and the declared length, then passes all three to
 * readStream. readStream decodes in 1024-char chunks and defaults to UTF-8. An IOException leaves
 * unchecked through sneakyThrow, so callers need no throws clause.
 */
package nl.obleza.nosvideo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nl.obleza.nosvideo.network.http.HttpUtils;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

public class HttpEntityUtils {
	public static String readBody(HttpResponse response) {
		if(response.getEntity() == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		} else {
			InputStream instream = HttpUtils.getContentStream(response);
			return readStream(instream, getCharset(response.getEntity()),
				response.getEntity().getContentLength());
		}
	}

	public static String readStream(InputStream instream, String charset, long contentLength) {
		// A null stream yields "". A declared length above Integer.MAX_VALUE is rejected before
		// any read, while an unknown length of -1 passes.
		if(instream == null) {
			return "";
		} else if(contentLength > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		} else {
			if(charset == null) {
				charset = "UTF-8";
			}

			try {
				// An unsupported charset name makes this constructor throw
				// UnsupportedEncodingException, which is an IOException and so is rethrown through
				// sneakyThrow.
				InputStreamReader reader = new InputStreamReader(instream, charset);
				StringBuilder builder = new StringBuilder();

				try {
					char[] tmp = new char[1024];
					int l;
					while((l = reader.read(tmp)) != -1) {
						builder.append(tmp, 0, l);
					}
				} finally {
					// Closing in finally releases the reader and its underlying stream even when a
					// read fails.
					reader.close();
				}

				return builder.toString();
			} catch (IOException e) {
				// sneakyThrow always throws inside itself; the throw keyword here only lets the
				// compiler treat this branch as ending.
				throw sneakyThrow(e);
			}
		}
	}


    public static String getCharset(HttpEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        } else {
            String charset = null;
            // Only the first Content-Type element is examined. "text/html; charset=ISO-8859-1"
            // gives "ISO-8859-1"; a header without a charset, or no header, gives null.
            if (entity.getContentType() != null) {
                HeaderElement[] values = entity.getContentType().getElements();
                if (values.length > 0) {
                    NameValuePair param = values[0].getParameterByName("charset");
                    if (param != null) {
                        charset = param.getValue();
                    }
                }
            }

            return charset;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased, so this cast does nothing at run time and the original checked
        // exception propagates unchanged.
        throw (T) thrown;
    }
}
