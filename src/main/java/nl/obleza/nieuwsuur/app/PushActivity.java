package nl.obleza.nieuwsuur.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import app.util.Logs;
import nl.obleza.nieuwsuur.app.helpers.ComScoreTracker;
import nl.obleza.nieuwsuur.app.helpers.PushManager;
import nl.obleza.nieuwsuur.app.prefs.PushPreferences;
import soldanor.SoldaNor;
import soldanor.SoldaNorCallback;
import soldanor.SoldaNorConfig;

/**
 * Base of the app's screens. A fresh start sets up tracking, registers this device for push while
 * push is enabled, and leaves the old push back-end once.
 */
public abstract class PushActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ComScoreTracker.init(getApplicationContext());
            if (PushPreferences.isAmazonPushEnabled(this)) {
                PushManager.getInstance(this).enablePush();
            }
            if (PushPreferences.hasPushState(this)) {
                leaveOldPush();
            }
        }
    }

    /**
     * Unregisters from the old back-end while its flag is on and clears the flag once that
     * succeeded; a flag that is off is cleared at once.
     */
    private void leaveOldPush() {
        if (PushPreferences.isPushActive(this)) {
            SoldaNorConfig config = new SoldaNorConfig();
            config.activity = this;
            config.projectId = "YOUR_SOLDANOR_PROJECT_ID";
            config.clientId = "YOUR_SOLDANOR_CLIENT_ID";
            config.clientSecret = "YOUR_SOLDANOR_CLIENT_SECRET";
            config.serviceName = "YOUR_SOLDANOR_SERVICE_NAME";
            config.listener = new SoldaNorCallback() {
                @Override
                public void onSuccess() {
                    PushPreferences.clearPushActive(PushActivity.this);
                }

                @Override
                public void onError(String response) {
                    Logs.error("Could not unregister from the old push back-end: %s", response);
                }
            };
            SoldaNor.configure(config);
            SoldaNor.unregister();
        } else {
            PushPreferences.clearPushActive(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ComScoreTracker.enterForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ComScoreTracker.exitForeground();
    }
}
