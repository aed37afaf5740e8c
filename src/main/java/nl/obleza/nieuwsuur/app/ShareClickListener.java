/*
 * Builds a plain-text ACTION_SEND intent carrying the app's link string and launches it through a
 * system chooser from the settings fragment.
 */
package nl.obleza.nieuwsuur.app;

import android.content.Intent;
import android.view.View;

/**
 * Shares the app's link as text through a chooser.
 */
class ShareClickListener implements View.OnClickListener {
    final SettingsFragment settingsFragment;

    ShareClickListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onClick(View view) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, settingsFragment.getString(R.string.url_app));
        // The chooser asks the user for a sharing app each time instead of using a default.
        settingsFragment.startActivity(Intent.createChooser(shareIntent, settingsFragment.getString(R.string.share_chooser_title)));
    }
}
