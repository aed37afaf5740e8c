package nl.obleza.nosvideo.view;

import android.widget.SeekBar;

/**
 * Keeps track of the seekbar and automatically updates timers.
 */
class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final MediaController controls;

    SeekBarListener(MediaController controller) {
        this.controls = controller;
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        // Keeps the controls up for a long time while dragging; onStopTrackingTouch brings the
        // timeout back to 3000.
        controls.show(3600000);
        controls.dragging = true;
        // The progress update is removed here and sent again on release, so it does not run while
        // the thumb is dragged.
        controls.messageHandler.removeMessages(MediaController.MediaControllerHandler.SHOW_PROGRESS);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags seek; progress set from code is ignored.
        if (controls.playerControl == null || !fromUser) {
            return;
        }

        // Progress counts per 1000 of the duration, widened to long so the product can't overflow
        // int: 120000 * 250 / 1000 = 30000.
        long newPosition = ((long) controls.playerControl.getDuration() * progress) / 1000L;
        controls.playerControl.seekTo((int) newPosition);
        if (controls.currentTimeView != null) {
            controls.currentTimeView.setText(controls.formatTime((int) newPosition));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        controls.dragging = false;
        controls.updateProgress();
        controls.updatePlayPauseButton();
        controls.show(MediaController.MediaControllerHandler.TIMEOUT);

        controls.messageHandler.sendEmptyMessage(MediaController.MediaControllerHandler.SHOW_PROGRESS);
    }
}
