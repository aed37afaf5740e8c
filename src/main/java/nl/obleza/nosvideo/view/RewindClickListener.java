/*
 * Moves playback 5 seconds back on a click, then refreshes the progress display and keeps the
 * controls up for the controller's timeout.
 */
package nl.obleza.nosvideo.view;

import android.view.View;

/**
 * Simple {@link android.view.View.OnClickListener} class that performs a rewind when clicked.
 */
class RewindClickListener implements View.OnClickListener {
    final MediaController controls;

    RewindClickListener(MediaController controller) {
        this.controls = controller;
    }

    @Override
    public void onClick(View v) {
        // Without a player control there is nothing to seek, so the click is ignored.
        if (controls.playerControl == null) {
            return;
        }

        int pos = controls.playerControl.getCurrentPosition();
        pos -= 5000; // milliseconds
        controls.playerControl.seekTo(pos);
        controls.updateProgress();

        controls.show(MediaController.MediaControllerHandler.TIMEOUT);
    }
}
