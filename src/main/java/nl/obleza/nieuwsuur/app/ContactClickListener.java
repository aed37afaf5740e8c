/*
 * Opens an email chooser when the settings contact button is tapped. It builds a mailto intent
 * with a fixed recipient and an empty subject, and launches it through the SettingsFragment it
 * holds.
 */
package nl.obleza.nieuwsuur.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

class ContactClickListener implements View.OnClickListener {
    final SettingsFragment settingsFragment;

    ContactClickListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onClick(View view) {
        // Any failure while building or starting the intent is caught and only logged, so a tap
        // never takes down the settings screen.
        try {
            // SENDTO with mailto data limits the matching activities to apps that handle mailto
            // links.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("text/plain");
            Uri data = Uri.parse("mailto:editors@newsdesk.example?subject=" + Uri.encode(""));
            emailIntent.setData(data);
            settingsFragment.startActivity(Intent.createChooser(emailIntent, "Verstuur email"));

        } catch (Throwable t) {
            Log.d("Settings", "Email resulted in exception:" + t.getStackTrace().toString());
        }
    }
}
