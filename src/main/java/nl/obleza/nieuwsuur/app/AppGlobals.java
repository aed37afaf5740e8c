/*
 * Holds a process-wide mutable boolean flag and one shared US-locale timestamp formatter with a
 * numeric zone offset.
 */
package nl.obleza.nieuwsuur.app;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppGlobals {
    public static boolean enabled = true;

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
}
