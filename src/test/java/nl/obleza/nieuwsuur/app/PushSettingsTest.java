/*
 * Exercises push registration through MainActivity and the settings toggle against a stub server
 * whose SNS topics, endpoints and subscriptions the tests read and alter directly. Each test
 * starts the servers and fresh process state, then registers itself on the shared CacheHolder bus
 * so every PushEvent lands in events; the @After unregisters it so later tests' events do not
 * arrive here. Most tests build the activity, wait until a registration settles (an event plus a
 * stored subscription), act on the toggle, and then check that the preferences, the stored
 * subscription and the stub's maps agree.
 */
package nl.obleza.nieuwsuur.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import com.google.android.gms.iid.InstanceID;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.obleza.nieuwsuur.app.helpers.AmazonPushClient;
import nl.obleza.nieuwsuur.app.helpers.PushEvent;
import nl.obleza.nieuwsuur.app.prefs.PushPreferences;
import nl.obleza.nosvideo.provider.CacheHolder;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {
    private static final String TOPIC = "YOUR_SNS_TOPIC_ARN";
    /**
     * Filled from whatever thread posts on the bus and read by the test thread inside waitFor,
     * hence the thread-safe list.
     */
    private final List<PushEvent> events = new CopyOnWriteArrayList<>();
    private StubServer stub;
    private Application app;

    @Before
    public void start() throws Exception {
        stub = Device.servers();
        Device.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // Registered before any activity is built, so the first PushEvent of a fresh start is not
        // missed.
        CacheHolder.getBus().register(this);
    }

    @After
    public void stop() {
        CacheHolder.getBus().unregister(this);
    }

    @Subscribe
    public void onPushEvent(PushEvent event) {
        events.add(event);
    }

    private String storedSubscription() {
        // The subscription id kept under the topic key in the amazon_preferences file; null when
        // nothing is subscribed.
        return app.getSharedPreferences("amazon_preferences", 0).getString(TOPIC, null);
    }

    /** The device token of the endpoint that a subscription at SNS delivers to. */
    private String tokenAtSns(String subscription) {
        // Two lookups: the subscription's Endpoint attribute, then the token the stub holds for
        // that endpoint. An unknown subscription makes the first get return null and the chain
        // throw.
        return stub.aws.endpoints.get(stub.aws.subscriptions.get(subscription).get("Endpoint"));
    }

    private String deviceToken() throws Exception {
        // The token this device gets for the sender; comparing it with what SNS holds proves the
        // endpoint belongs to this device.
        return InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM");
    }

    private ToggleButton settledToggle(MainActivity activity) throws Exception {
        ToggleButton toggle = Device.openSettings(activity);
        // A hidden toggle means settings work is still in progress, so the toggle is returned only
        // once it is visible again.
        Device.waitFor(() -> toggle.getVisibility() == View.VISIBLE);
        return toggle;
    }

    @Test
    public void freshStartRegistersThisDevice() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for both, because an event alone does not show that the subscription has been
        // written.
        Device.waitFor(() -> !events.isEmpty() && storedSubscription() != null);
        assertTrue(events.get(0).isSuccess());
        assertEquals(deviceToken(), tokenAtSns(storedSubscription()));
        assertTrue(settledToggle(activity).isChecked());
    }

    @Test
    public void switchOnRegistersInTheBackground() throws Exception {
        // Push is enabled by default (see pushEventAndPreferenceDefaults), so it is switched off
        // before the activity starts to begin from an unchecked toggle.
        PushPreferences.setAmazonPushEnabled(app, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToggleButton toggle = settledToggle(activity);
        assertFalse(toggle.isChecked());

        toggle.performClick();
        // Checked right after the click, before any waiting, so the progress indicator must be
        // showing while the subscribe runs in the background.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbNotifications).getVisibility());
        // The toggle reappearing ends the background work; waiting on the preference as well
        // avoids reading it before it is saved.
        Device.waitFor(() -> toggle.getVisibility() == View.VISIBLE && PushPreferences.isAmazonPushEnabled(app));
        assertTrue(toggle.isChecked());
        assertEquals(PushEvent.ACTION_SUBSCRIBE, events.get(0).getAction());
        assertEquals(deviceToken(), tokenAtSns(storedSubscription()));
    }

    @Test
    public void switchOffUnsubscribes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor(() -> !events.isEmpty() && storedSubscription() != null);
        String subscription = storedSubscription();
        ToggleButton toggle = settledToggle(activity);

        toggle.performClick();
        Device.waitFor(() -> toggle.getVisibility() == View.VISIBLE && !PushPreferences.isAmazonPushEnabled(app));
        assertFalse(toggle.isChecked());
        // Switching off removes the subscription at SNS as well as the locally stored id.
        assertFalse(stub.aws.subscriptions.containsKey(subscription));
        assertNull(storedSubscription());
    }

    @Test
    public void settingsShowOffForASubscriptionThatSnsForgot() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor(() -> !events.isEmpty() && storedSubscription() != null);
        // SNS loses the subscription while the app still has it stored; opening settings must
        // notice this, clear the stored id and show the toggle off.
        stub.aws.subscriptions.remove(storedSubscription());

        ToggleButton toggle = Device.openSettings(activity);
        Device.waitFor(() -> storedSubscription() == null && !toggle.isChecked() && toggle.getVisibility() == View.VISIBLE);
    }

    @Test
    public void refusedSubscribeLeavesPushOff() throws Exception {
        PushPreferences.setAmazonPushEnabled(app, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToggleButton toggle = settledToggle(activity);
        // Removing the topic after the toggle has settled makes the next subscribe fail at SNS.
        stub.aws.topics.remove(TOPIC);

        toggle.performClick();
        // A failed PushEvent plus the toggle back in view marks the end of the refused attempt.
        Device.waitFor(() -> events.stream().anyMatch(event -> !event.isSuccess()) && toggle.getVisibility() == View.VISIBLE);
        assertFalse(PushPreferences.isAmazonPushEnabled(app));
        assertEquals(View.GONE, activity.findViewById(R.id.pbNotifications).getVisibility());
    }

    @Test
    public void settingsButtonsOpenMailStoreAndShare() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.openSettings(activity);

        activity.findViewById(R.id.btnContact).performClick();
        // Contact and share start a wrapping intent whose EXTRA_INTENT carries the real one; rate
        // starts its market link directly.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        activity.findViewById(R.id.btnRate).performClick();
        assertEquals("market://details?id=nl.obleza.nieuwsuur.app", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://broadcaster.example/app", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void staleEndpointAndSubscriptionAreReplaced() throws Exception {
        AmazonPushClient client = AmazonPushClient.getInstance(app);
        String endpoint = client.getEndpointArn();
        // Two calls in a row return the same endpoint while SNS still holds this device's token
        // for it.
        assertEquals(endpoint, client.getEndpointArn());

        // SNS holds another token for the stored endpoint: a new endpoint is made.
        stub.aws.endpoints.put(endpoint, "old-token");
        // The stored endpoint now maps to a different token, so getEndpointArn must create a new
        // endpoint carrying the current token.
        String renewed = client.getEndpointArn();
        assertNotEquals(endpoint, renewed);
        assertEquals(deviceToken(), stub.aws.endpoints.get(renewed));

        // A stored subscription for the old endpoint is replaced by one for the new.
        assertTrue(client.subscribe(endpoint));
        String first = storedSubscription();
        assertTrue(client.subscribe(renewed));
        assertFalse(stub.aws.subscriptions.containsKey(first));
        assertEquals(renewed, stub.aws.subscriptions.get(storedSubscription()).get("Endpoint"));
    }

    @Test
    public void pushEventAndPreferenceDefaults() {
        // The action passed as 7 comes back as ACTION_SUBSCRIBE, while ACTION_UNSUBSCRIBE passes
        // through unchanged.
        assertEquals(PushEvent.ACTION_SUBSCRIBE, new PushEvent(7, true).getAction());
        assertEquals(PushEvent.ACTION_UNSUBSCRIBE, new PushEvent(PushEvent.ACTION_UNSUBSCRIBE, false).getAction());
        // Defaults right after freshProcess with no activity built: push counts as enabled, yet no
        // push state is recorded and push is not active.
        assertTrue(PushPreferences.isAmazonPushEnabled(app));
        assertFalse(PushPreferences.hasPushState(app));
        assertFalse(PushPreferences.isPushActive(app));
    }
}
