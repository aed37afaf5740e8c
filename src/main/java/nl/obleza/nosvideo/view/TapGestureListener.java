/*
 * Turns a confirmed single tap into a toggle. If the controls are visible, they are hidden along
 * with the navigation; if they are hidden, they are shown again.
 */
package nl.obleza.nosvideo.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.util.Logs;

/**
 * Tap listener that toggles the controls after tapping the screen.
 */
class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    final NOSVideoViewContainer container;

    TapGestureListener(NOSVideoViewContainer container) {
        this.container = container;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Without a media controller there is nothing to toggle, so the tap falls through to the
        // default handling.
        if (container.mediaController == null) {
            return super.onSingleTapConfirmed(e);
        }

        if (container.mediaController.isShowing()) {
            container.setNavigationHiddenMode(true);
        } else {
            container.showControls();
        }
        Logs.verbose("Tapped on screen. (now showing: %b)", container.mediaController.isShowing());
        return super.onSingleTapConfirmed(e);
    }
}
