/*
 * Play/pause click handler: toggles playback, then keeps the controls up indefinitely when paused,
 * or for the standard timeout otherwise.
 */
package nl.obleza.nosvideo.view;

import android.view.View;

class PlayPauseClickListener implements View.OnClickListener {

	final MediaController controller;

	PlayPauseClickListener(final MediaController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(final View v) {
		controller.doPlayPause();
		// A null player also takes the timeout branch.
		if (controller.playerControl != null
				&& !controller.playerControl.isPlaying()) {
			controller.show(0);
		} else {
			controller.show(MediaController.MediaControllerHandler.TIMEOUT);
		}
	}
}
