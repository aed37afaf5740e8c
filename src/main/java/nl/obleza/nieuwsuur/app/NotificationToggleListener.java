/*
 * Reacts to flips of the push toggle. It shows progress and asks the fragment's PushManager to
 * enable or disable push, reaching the fragment through the load task it holds.
 */
package nl.obleza.nieuwsuur.app;

import android.widget.CompoundButton;

import nl.obleza.nieuwsuur.app.prefs.PushPreferences;

class NotificationToggleListener implements CompoundButton.OnCheckedChangeListener {
    final LoadNotificationStateTask task;

    NotificationToggleListener(LoadNotificationStateTask task) {
        this.task = task;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // A new state that already matches the stored push preference does nothing. Setting the
        // toggle back to the saved value therefore starts no request and leaves the progress bar
        // hidden.
        if (isChecked != PushPreferences.isAmazonPushEnabled(task.settingsFragment.getActivity())) {
            task.settingsFragment.showProgress();

            if (isChecked) {
                task.settingsFragment.notificationSettings.enablePush();
            } else {
                task.settingsFragment.notificationSettings.disablePush();
            }
        }
    }
}
