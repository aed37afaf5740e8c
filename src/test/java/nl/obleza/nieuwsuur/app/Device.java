package nl.obleza.nieuwsuur.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import nl.obleza.nieuwsuur.app.helpers.AmazonPushClient;
import nl.obleza.nieuwsuur.app.helpers.GCMIntentService;
import nl.obleza.nieuwsuur.app.helpers.PushManager;
import nl.obleza.nieuwsuur.app.view.SlidingTabLayout;
import nl.obleza.nosvideo.network.http.impl.HttpRequestManager;
import nl.obleza.nosvideo.provider.CacheHolder;

import stubs.StubServer;

/**
 * Plays the device's part in tests: starts the stand-in servers, runs the services that the app
 * starts (Robolectric only records them) and lets the main looper run while waiting.
 */
public class Device {
    public static StubServer servers() throws Exception {
        StubServer stub = StubServer.start();
        stub.newsApi.root = new File("src/test/api");
        stub.aws.topics.add("YOUR_SNS_TOPIC_ARN");
        return stub;
    }

    /**
     * Clears the app's singletons (push, GCM, downloads and the event bus), as a new process of
     * the app would have them; screens of earlier tests then no longer hear this test's events.
     */
    public static void freshProcess() throws Exception {
        // Push work that an earlier test left running would post its events into this one.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().endsWith("PushTask")));
        ReflectionHelpers.setStaticField(PushManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AmazonPushClient.class, "instance", null);
        ReflectionHelpers.setStaticField(GCMIntentService.class, "wakeLock", null);
        ReflectionHelpers.setStaticField(GCMIntentService.class, "notifier", null);
        ReflectionHelpers.setStaticField(HttpRequestManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CacheHolder.class, "instance", null);
    }

    /**
     * Taps the settings tab and returns the settings page's push toggle.
     */
    public static ToggleButton openSettings(MainActivity activity) throws Exception {
        SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ToggleButton) activity.findViewById(R.id.tbNotifications);
    }

    /**
     * Runs each service start that the app asked for, as the device would.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Idles the main looper and runs started services until the condition holds, for at most
     * ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
