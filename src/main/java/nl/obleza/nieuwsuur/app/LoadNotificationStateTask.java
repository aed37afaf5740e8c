/*
 * Reads whether push is enabled on a worker thread, then on the UI thread sets the settings toggle
 * to that state. It then attaches the listener that reacts to user flips and hides the progress
 * bar.
 */
package nl.obleza.nieuwsuur.app;

import android.os.AsyncTask;

class LoadNotificationStateTask extends AsyncTask<Void, Void, Boolean> {
    final SettingsFragment settingsFragment;

    LoadNotificationStateTask(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs off the UI thread, so the PushManager query never blocks the screen.
        return checkNotificationEnabled(params);
    }

    @Override
    protected void onPostExecute(Boolean isNotificationEnabled) {
        applyNotificationState(isNotificationEnabled);
    }

    protected Boolean checkNotificationEnabled(Void... params) {
        return settingsFragment.notificationSettings.isPushEnabled();
    }

    protected void applyNotificationState(Boolean isNotificationEnabled) {
        // The toggle is only set in onCreateView, so without a created view nothing is changed and
        // the progress bar is left as it is.
        if (settingsFragment.notificationToggle != null) {
            settingsFragment.notificationToggle.setChecked(isNotificationEnabled);
            // Attached only after setChecked, so this programmatic change does not reach the
            // listener and starts no enable or disable request.
            settingsFragment.notificationToggle.setOnCheckedChangeListener(new NotificationToggleListener(this));
            settingsFragment.hideProgress();
        }
    }
}
