/*
 * Unsubscribes on a background thread and clears the enabled flag only when that succeeds; on
 * failure the flag keeps its value.
 */
package nl.obleza.nieuwsuur.app.helpers;

import nl.obleza.nieuwsuur.app.prefs.PushPreferences;

class UnregisterPushTask implements Runnable {
    final PushManager manager;

    UnregisterPushTask(PushManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        boolean success = this.manager.client.unsubscribe();
        if (success) {
            PushPreferences.setAmazonPushEnabled(this.manager.appContext, false);
        }
    }
}
