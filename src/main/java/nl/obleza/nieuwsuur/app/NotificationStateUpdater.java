/*
 * Runnable that applies a push subscription result to the settings toggle. On a successful event
 * it sets the toggle from the event's action, and in every case where the toggle exists it hides
 * the progress bar.
 */
package nl.obleza.nieuwsuur.app;

import nl.obleza.nieuwsuur.app.helpers.PushEvent;

class NotificationStateUpdater implements Runnable {
    final SettingsFragment settingsFragment;
    final PushEvent notificationState;

    NotificationStateUpdater(SettingsFragment settingsFragment, PushEvent notificationState) {
        this.settingsFragment = settingsFragment;
        this.notificationState = notificationState;
    }

    @Override
    public void run() {
        // With no created view nothing is touched, and the progress state stays as it was.
        if (settingsFragment.notificationToggle != null) {
            if (notificationState.isSuccess()) {
                // Action 0 turns the toggle on, action 1 turns it off.
                int action = notificationState.getAction();
                // Any action other than 0 or 1 leaves the toggle unchanged.
                if (action == 0) {
                    settingsFragment.notificationToggle.setChecked(true);
                } else if (action == 1) {
                    settingsFragment.notificationToggle.setChecked(false);
                }
            }
            // Runs whether or not the event succeeded, so a failed request still ends the progress
            // display.
            settingsFragment.hideProgress();
        }
    }
}
