/*
 * Click handler for the fullscreen button: toggles fullscreen through the controller, then
 * restarts its standard auto-hide timeout.
 */
package nl.obleza.nosvideo.view;

import android.view.View;

class FullscreenClickListener implements View.OnClickListener {

	final MediaController controller;

	FullscreenClickListener(final MediaController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(final View v) {
		controller.toggleFullscreen();
		controller.show(MediaController.MediaControllerHandler.TIMEOUT);
	}
}
