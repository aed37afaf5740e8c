/*
 * Robolectric tests of GCM handling. Each message is sent as an ordered broadcast to the app, and
 * the test waits until the static wake lock of GCMIntentService is released, which marks the end
 * of handling. The tests cover the notification a push shows and what tapping it opens, repeated
 * titles, pushes that show nothing, storing and removing the registration id, error logging,
 * release of the wake lock when handling throws, and JSON helpers that give null.
 */
package nl.obleza.nieuwsuur.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import nl.obleza.nieuwsuur.app.helpers.GCMIntentService;
import nl.obleza.nieuwsuur.app.helpers.JsonUtils;
import nl.obleza.nieuwsuur.app.prefs.PushPreferences;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        // Clears the static wake lock and notifier among the singletons, so repeated-title checks
        // and lock state start fresh for each test.
        Device.freshProcess();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Sends what GCM would send to the app's receiver and lets the service handle it. */
    private void gcm(String action, String key, String value) throws Exception {
        // setPackage limits delivery to this app's receivers, and the category is the app's
        // package name.
        Intent intent = new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName());
        if (key != null) {
            intent.putExtra(key, value);
        }
        app.sendOrderedBroadcast(intent, null);
        // Idling the main looper delivers the broadcast; the receiver then requests a service
        // start, which waitFor runs.
        shadowOf(Looper.getMainLooper()).idle();
        // A held wake lock means handling is still going on; waitFor keeps running started
        // services until it is released.
        Device.waitFor(() -> !wakeLock().isHeld());
    }

    private void push(String payload) throws Exception {
        gcm("com.google.android.c2dm.intent.RECEIVE", "payload", payload);
    }

    private PowerManager.WakeLock wakeLock() {
        return ReflectionHelpers.getStaticField(GCMIntentService.class, "wakeLock");
    }

    private Notification shown() {
        // Fails unless exactly one notification is active, then returns it.
        assertEquals(1, notifications.getActiveNotifications().length);
        return shadowOf(notifications).getNotification(0);
    }

    private Intent tap(Notification notification) {
        // The intent stored in the notification's PendingIntent, which is what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushOpensTheArticleItNames() throws Exception {
        // The custom field is a query string; id 123 with type news must lead to the article for
        // that id.
        push("{\"aps\":{\"alert\":\"Title\"},\"custom\":\"?id=123&type=news\"}");
        Notification notification = shown();
        assertEquals(R.layout.push_notification, notification.contentView.getLayoutId());
        assertEquals("Title", shadowOf(notification).getContentTitle().toString());

        Intent article = tap(notification);
        assertEquals(WebActivity.class.getName(), article.getComponent().getClassName());
        WebActivity screen = Robolectric.buildActivity(WebActivity.class, article).setup().get();
        // The WebView's last loaded url shows the article for id 123 was requested.
        assertEquals("http://broadcaster.example/artikel/123", shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void pushWithoutItemOpensTheMainScreen() throws Exception {
        push("{\"aps\":{\"alert\":\"Zonder item\"}}");
        assertEquals(MainActivity.class.getName(), tap(shown()).getComponent().getClassName());
        // A missing custom field and an id that is not a number both fall back to the main screen.
        push("{\"aps\":{\"alert\":\"Geen nummer\"},\"custom\":\"?id=abc\"}");
        assertEquals(MainActivity.class.getName(), tap(shown()).getComponent().getClassName());
    }

    @Test
    public void repeatedTitleShowsOnceAndANewPushReplacesTheLast() throws Exception {
        // Traced: A shows, a second A matches the last title and shows nothing new, B shows, and A
        // after B shows again because only the last title is compared.
        String[] titles = {"A", "A", "B", "A"};
        boolean[] showsAnew = {true, false, true, true};
        Notification previous = null;
        for (int i = 0; i < titles.length; i++) {
            push("{\"aps\":{\"alert\":\"" + titles[i] + "\"}}");
            // shown() also checks that one notification stands: each new one replaces the last.
            Notification current = shown();
            // Compares references: the same object means no new notification was posted.
            assertEquals(showsAnew[i], current != previous);
            assertEquals(titles[i], shadowOf(current).getContentTitle().toString());
            previous = current;
        }
    }

    @Test
    public void nothingShowsWhenPushIsOffOrTheMessageHasNoTitle() throws Exception {
        // A null payload, an empty aps object and an empty alert each show nothing, and so does a
        // titled push once push is turned off.
        push(null);
        push("{\"aps\":{}}");
        push("{\"aps\":{\"alert\":\"\"}}");
        PushPreferences.setAmazonPushEnabled(app, false);
        push("{\"aps\":{\"alert\":\"Uit\"}}");
        // getAllNotifications counts every notification posted, so even a briefly shown one would
        // fail this.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void registrationIsStoredRemovedAndErrorsReported() throws Exception {
        String registration = "com.google.android.c2dm.intent.REGISTRATION";
        gcm(registration, "registration_id", "reg-1");
        // The registration id is kept in default preferences under gcm_id.
        assertEquals("reg-1", PreferenceManager.getDefaultSharedPreferences(app).getString("gcm_id", null));
        gcm(registration, "unregistered", "true");
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("gcm_id", null));

        // SERVICE_NOT_AVAILABLE must not be logged, while ACCOUNT_MISSING must be.
        gcm(registration, "error", "SERVICE_NOT_AVAILABLE");
        gcm(registration, "error", "ACCOUNT_MISSING");
        // Nieuwsuur is the tag that Logs writes under.
        String logged = ShadowLog.getLogsForTag("Nieuwsuur").toString();
        assertTrue(logged.contains("GCM error:ACCOUNT_MISSING"));
        assertFalse(logged.contains("GCM error:SERVICE_NOT_AVAILABLE"));
    }

    @Test
    public void wakeLockIsReleasedWhenHandlingFails() throws Exception {
        // A truncated JSON payload, so handling it must throw.
        Intent broken = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("payload", "{\"aps\":");
        app.sendOrderedBroadcast(broken, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Without waitFor the recorded service start has not yet run, so the lock the receiver
        // took is still held.
        assertTrue(wakeLock().isHeld());
        Intent started = shadowOf(app).getNextStartedService();
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().get();
        // Handling throws out of onHandleIntent, yet the next check expects the lock to be
        // released anyway.
        assertThrows(JsonSyntaxException.class, () -> service.onHandleIntent(started));
        assertFalse(wakeLock().isHeld());
    }

    @Test
    public void jsonHelpersAnswerNullInsteadOfThrowing() {
        // Null input and a top-level array both give null instead of an exception.
        assertNull(JsonUtils.parseJson(null));
        assertNull(JsonUtils.parseJson("[1, 2]"));
        JsonObject json = JsonUtils.parseJson("{\"aps\":{\"alert\":\"T\"},\"n\":null,\"list\":[1]}");
        assertEquals("T", JsonUtils.getStringField(JsonUtils.getObjectField(json, "aps"), "alert"));
        // aps is an object, not a string, so this gives null; a JSON null, a missing key, an array
        // read as an object, a null object and a null key all give null as well.
        assertNull(JsonUtils.getStringField(json, "aps"));
        assertNull(JsonUtils.getStringField(json, "n"));
        assertNull(JsonUtils.getStringField(json, "missing"));
        assertNull(JsonUtils.getObjectField(json, "list"));
        assertNull(JsonUtils.getStringField(null, "aps"));
        assertNull(JsonUtils.getObjectField(json, null));
    }
}
