package nl.obleza.nieuwsuur.app.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Pull-to-refresh over a WebView: a pull starts a refresh only while the WebView is scrolled to
 * its top.
 */
public class WebSwipeRefreshLayout extends SwipeRefreshLayout {
    private WebView webView;

    public WebSwipeRefreshLayout(Context context) {
        super(context);
    }

    public WebSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean canChildScrollUp() {
        return webView != null ? webView.getScrollY() > 0 : super.canChildScrollUp();
    }
}
