package nl.obleza.nieuwsuur.app;

import android.view.KeyEvent;
import android.view.View;

/**
 * The back key steps back through WebView history while there is any.
 */
class WebViewKeyListener implements View.OnKeyListener {
    final WebFragment webFragment;

    WebViewKeyListener(WebFragment fragment) {
        webFragment = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the press steps back; its release would step back a second page.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webFragment.webView.canGoBack()) {
            webFragment.webView.goBack();
            handled = true;
        }
        // false lets back keep its default handling once history is exhausted.
        return handled;
    }
}
