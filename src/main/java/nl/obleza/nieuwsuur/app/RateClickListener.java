package nl.obleza.nieuwsuur.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

/**
 * Opens the store page of this app.
 */
class RateClickListener implements View.OnClickListener {
    final SettingsFragment settingsFragment;

    RateClickListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onClick(View view) {
        // Any failure, including having no store app, is only logged; the user sees nothing.
        try {
            Uri uri = Uri.parse("market://details?id=" + settingsFragment.getActivity().getPackageName());
            settingsFragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Throwable t) {
            Log.d("Settings", "Rate resulted in exception: " + t);
        }
    }
}
