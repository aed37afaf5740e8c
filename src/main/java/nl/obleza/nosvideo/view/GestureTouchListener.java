package nl.obleza.nosvideo.view;

import android.support.v4.view.GestureDetectorCompat;
import android.view.MotionEvent;
import android.view.View;

/**
 * Simple {@link android.view.View.OnTouchListener} that runs a gesture detector against the touch
 * events in the view.
 */
class GestureTouchListener implements View.OnTouchListener {
    final NOSVideoViewContainer container;
    final GestureDetectorCompat gestureDetector;

    GestureTouchListener(NOSVideoViewContainer container, GestureDetectorCompat gestureDetector) {
        this.container = container;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Every touch is consumed, whatever the detector returns, so the view keeps receiving the
        // full gesture stream.
        return true;
    }
}
