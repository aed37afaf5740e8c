package nl.obleza.nieuwsuur.app;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {
    @Test
    public void freshStartRegistersAndSettingsShowOn() throws Exception {
        ShadowLog.stream = System.out;
        StubServer stub = Device.servers();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor(() -> !stub.aws.subscriptions.isEmpty());
        ToggleButton toggle = Device.openSettings(activity);
        Device.waitFor(() -> toggle.getVisibility() == View.VISIBLE);
        assertTrue(toggle.isChecked());
    }
}
