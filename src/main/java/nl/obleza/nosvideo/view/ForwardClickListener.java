/*
 * Moves playback 15 seconds forward on a click, then refreshes the progress display and keeps the
 * controls up for the controller's timeout.
 */
package nl.obleza.nosvideo.view;

import android.view.View;

/**
 * Simple {@link android.view.View.OnClickListener} class that performs a fast-forward when clicked.
 */
class ForwardClickListener implements View.OnClickListener {
    final MediaController controls;

    ForwardClickListener(MediaController controller) {
        this.controls = controller;
    }

    @Override
    public void onClick(View v) {
        if (controls.playerControl == null) {
            return;
        }

        int pos = controls.playerControl.getCurrentPosition();
        // For example, a position of 20000 ms becomes 35000 ms before the seek.
        pos += 15000; // milliseconds
        controls.playerControl.seekTo(pos);
        controls.updateProgress();

        controls.show(MediaController.MediaControllerHandler.TIMEOUT);
    }
}
