package nl.obleza.nosvideo.view;

import android.view.View;

/**
 * Simple {@link android.view.View.OnSystemUiVisibilityChangeListener} implementation that listens
 * to UI changes and forwards them to the {@link nl.obleza.nosvideo.view.NOSVideoViewContainer}.
 */
class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final NOSVideoViewContainer container;

    SystemUiVisibilityListener(NOSVideoViewContainer container) {
        this.container = container;
    }

    @Override
    public void onSystemUiVisibilityChange(int i) {
        // The visibility flags from the framework are passed on unchanged.
        container.onNavigationVisibilityChanged(i);
    }
}
