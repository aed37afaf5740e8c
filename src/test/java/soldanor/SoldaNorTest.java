/*
 * Tests the SoldaNor push client against the stub push back-end. Covered are config validation and
 * base URL normalisation, removing this device's address, the per-device token from AcitProvider,
 * clearing a stored GCM registration, and the one-time leave from the old back-end when the main
 * screen starts. start resets the cached token and fixes ANDROID_ID to "a1b2c3", so expected
 * addresses can be computed with md5. The callback writes each result into outcome, which tests
 * poll, since unregistering runs asynchronously.
 */
package soldanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import nl.obleza.nieuwsuur.app.Device;
import nl.obleza.nieuwsuur.app.MainActivity;
import nl.obleza.nieuwsuur.app.prefs.PushPreferences;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SoldaNorTest {
    /**
     * Written by the callbacks and read by the polling waits, so an atomic holder makes the latest
     * value visible to the test thread.
     */
    private final AtomicReference<String> outcome = new AtomicReference<>();
    private StubServer stub;
    private Activity activity;

    @Before
    public void start() throws Exception {
        stub = Device.servers();
        Device.freshProcess();
        // Without this, a token cached by an earlier test would be reused instead of being derived
        // from this test's ANDROID_ID and preferences.
        ReflectionHelpers.setStaticField(AcitProvider.class, "cachedToken", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The stub back-end accepts only this client pair; any other secret is refused with 401.
        stub.pushBackend.clientId = "client";
        stub.pushBackend.clientSecret = "secret";
    }

    /**
     * A complete config aimed at the local stub server; only the secret varies between tests.
     */
    private SoldaNorConfig config(String clientSecret) {
        SoldaNorConfig config = new SoldaNorConfig();
        config.activity = activity;
        config.projectId = "project";
        config.clientId = "client";
        config.clientSecret = clientSecret;
        config.serviceName = "news";
        config.baseUrl = "http://127.0.0.1:" + StubServer.PORT;
        config.listener = new SoldaNorCallback() {
            @Override
            public void onSuccess() {
                outcome.set("success");
            }

            @Override
            public void onError(String response) {
                outcome.set(response);
            }
        };
        return config;
    }

    private static String md5(String text) throws Exception {
        // %032x pads to 32 hex digits, since BigInteger drops leading zero bytes.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    @Test
    public void unregisterRemovesThisDevicesAddress() throws Exception {
        // The address is the service name, "/address/gcm/", then the token: the md5 of ANDROID_ID
        // plus ":Nieuws".
        String address = "news/address/gcm/" + md5("a1b2c3:Nieuws");
        stub.pushBackend.addresses.add(address);
        // configure returns true for a complete config. The removal itself happens later, so the
        // test waits for the callback.
        assertTrue(SoldaNor.configure(config("secret")));
        SoldaNor.unregister();
        Device.waitFor(() -> outcome.get() != null);
        assertEquals("success", outcome.get());
        assertFalse(stub.pushBackend.addresses.contains(address));
    }

    @Test
    public void refusalsAndIncompleteConfigsReachNoSuccess() throws Exception {
        stub.pushBackend.addresses.add("news/address/gcm/" + md5("a1b2c3:Nieuws"));
        // A wrong secret ends in an error naming 401. With no stored address, removal fails with
        // an error starting "An error (IOException)".
        SoldaNor.configure(config("wrong"));
        SoldaNor.unregister();
        Device.waitFor(() -> outcome.get() != null);
        assertTrue(outcome.get(), outcome.get().contains("401"));

        outcome.set(null);
        stub.pushBackend.addresses.clear();
        SoldaNor.configure(config("secret"));
        SoldaNor.unregister();
        Device.waitFor(() -> outcome.get() != null);
        assertTrue(outcome.get(), outcome.get().startsWith("An error (IOException)"));

        outcome.set(null);
        SoldaNorConfig incomplete = config("secret");
        incomplete.serviceName = null;
        // A config missing its service name is rejected. unregister then neither calls back nor
        // sends a request; with nothing to wait for, a fixed 300 ms pause has to do.
        assertFalse(SoldaNor.configure(incomplete));
        int served = stub.newsApi.served.size();
        SoldaNor.unregister();
        Thread.sleep(300);
        assertEquals(null, outcome.get());
        assertEquals(served, stub.newsApi.served.size());
    }

    @Test
    public void appLeavesTheOldBackEndOnceAtStart() throws Exception {
        Context app = activity.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("nieuwsuur_prefs", Context.MODE_PRIVATE);
        // A token stored earlier under "soldanor_acit". The stub is set to the placeholder client
        // pair the app uses for the old back-end.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("soldanor_acit", "0a1b2c").commit();
        String address = "YOUR_SOLDANOR_SERVICE_NAME/address/gcm/0a1b2c";
        stub.pushBackend.clientId = "YOUR_SOLDANOR_CLIENT_ID";
        stub.pushBackend.clientSecret = "YOUR_SOLDANOR_CLIENT_SECRET";
        stub.pushBackend.addresses.add(address);

        // Flag on: the app removes this device's address at the old back-end, then clears the flag.
        prefs.edit().putBoolean("push_active", true).commit();
        // With push_active set, starting the main screen removes the old address and clears the
        // push state; the wait ends once that state is gone.
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.waitFor(() -> !PushPreferences.hasPushState(app));
        assertFalse(stub.pushBackend.addresses.contains(address));

        // A second start sends nothing more.
        stub.pushBackend.addresses.add(address);
        // The flag is already cleared, so a second start sends nothing and the re-added address
        // stays.
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(300);
        assertTrue(stub.pushBackend.addresses.contains(address));

        // Flag off: it is only cleared.
        prefs.edit().putBoolean("push_active", false).commit();
        // With the flag off, clearing happens during setup without any request, so no wait is
        // needed.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(PushPreferences.hasPushState(app));
    }

    @Test
    public void newAppVersionClearsTheStoredRegistration() {
        SharedPreferences gcm = activity.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
        // A stored registration saved under another app version is blanked to "" by configure.
        gcm.edit().putString("dm_registration", "old-id").putString("applicationVersion", "0.9").commit();
        SoldaNor.configure(config("secret"));
        assertEquals("", gcm.getString("dm_registration", null));
    }

    @Test
    public void acitIsTheMd5OfDeviceAndAppAndIsKept() throws Exception {
        // Sets the config directly, without configure, so getToken can reach the activity.
        SoldaNor.INSTANCE.config = config("secret");
        assertEquals(md5("a1b2c3:Nieuws"), AcitProvider.getToken());
        // The derived token is also saved under "soldanor_acit".
        assertEquals(AcitProvider.getToken(), PreferenceManager.getDefaultSharedPreferences(activity).getString("soldanor_acit", null));

        // Without ANDROID_ID a random token stands in, and a new process keeps it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        ReflectionHelpers.setStaticField(AcitProvider.class, "cachedToken", null);
        // Without ANDROID_ID a random 32-hex-digit token is made. After the cache is cleared
        // again, the same token comes back from preferences.
        String random = AcitProvider.getToken();
        assertTrue(random.matches("[0-9a-f]{32}"));
        assertNotEquals(md5("a1b2c3:Nieuws"), random);
        ReflectionHelpers.setStaticField(AcitProvider.class, "cachedToken", null);
        assertEquals(random, AcitProvider.getToken());
    }

    @Test
    public void configNormalisesTheBaseUrl() {
        // A base URL gets "/push/1/" appended. A trailing slash is not doubled.
        SoldaNorConfig bare = config("secret");
        bare.baseUrl = "http://push.example";
        assertTrue(bare.validate());
        assertEquals("http://push.example/push/1/", bare.baseUrl);
        SoldaNorConfig slashed = config("secret");
        slashed.baseUrl = "http://push.example/";
        slashed.validate();
        assertEquals("http://push.example/push/1/", slashed.baseUrl);
    }
}
