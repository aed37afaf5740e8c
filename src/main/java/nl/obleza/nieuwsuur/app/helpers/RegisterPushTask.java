/*
 * Runs on a background thread. It gets an endpoint ARN and subscribes it, and sets the enabled
 * flag only when both succeed; otherwise the flag is left unchanged.
 */
package nl.obleza.nieuwsuur.app.helpers;

import app.util.Logs;
import nl.obleza.nieuwsuur.app.prefs.PushPreferences;

class RegisterPushTask implements Runnable {
    final PushManager manager;

    RegisterPushTask(PushManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        boolean success = false;
        String endpointArn = this.manager.client.getEndpointArn();
        Logs.debug("push endPoint: " + endpointArn);
        if (endpointArn != null) {
            success = this.manager.client.subscribe(endpointArn);
        }
        Logs.debug("push register success: " + success);
        if (success) {
            PushPreferences.setAmazonPushEnabled(this.manager.appContext, true);
        }
    }
}
