/*
 * Single shared entry point for switching push on and off. Each switch starts a new thread that
 * runs a register or unregister task against the shared AmazonPushClient, and sends a hidden
 * comScore event. isPushEnabled needs both the stored flag and a live subscription.
 */
package nl.obleza.nieuwsuur.app.helpers;

import android.content.Context;

import nl.obleza.nieuwsuur.app.prefs.PushPreferences;

public class PushManager {

    private static PushManager instance;
    Context appContext;
    PushClient client;

    private PushManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.client = AmazonPushClient.getInstance(context);
    }

    public static PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager(context);
        }
        return instance;
    }

    public void enablePush() {
        this.registerInBackground();
        ComScoreTracker.sendHidden("name", "nieuwsuur.instellingen.push-aan", "potag7", "npo5");
    }

    public void disablePush() {
        this.unregisterInBackground();
        ComScoreTracker.sendHidden("name", "nieuwsuur.instellingen.push-uit", "potag7", "npo4");
    }

    public boolean isPushEnabled() {
        boolean enabled = PushPreferences.isAmazonPushEnabled(this.appContext);
        // isSubscribed may query SNS when a subscription is stored, so this call can block on the
        // network.
        return enabled && this.client.isSubscribed();
    }

    private void registerInBackground() {
        // Returns at once; the enabled flag changes later, and only if the task succeeds.
        new Thread(new RegisterPushTask(this)).start();
    }

    private void unregisterInBackground() {
        new Thread(new UnregisterPushTask(this)).start();
    }
}
