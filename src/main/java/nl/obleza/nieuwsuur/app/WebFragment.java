/*
 * Shows one web page in a WebView inside a pull-to-refresh layout. The page is chosen by a
 * ContentType and either a URL or a news item id from the fragment arguments. Links to the site's
 * own hosts whose second-to-last path segment is artikel, uitzending or video are handed to the
 * activity's ContentLinkListener, other links open externally, and the current URL loads in place.
 * For items it fetches the title from a summary API to enrich sharing and tracking. News and
 * broadcast overviews reload when older than two hours.
 */
package nl.obleza.nieuwsuur.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

import nl.obleza.nieuwsuur.app.helpers.ComScoreTracker;
import nl.obleza.nieuwsuur.app.view.WebSwipeRefreshLayout;
import nl.obleza.nosvideo.network.http.impl.HttpRequestManager;
import nl.obleza.nosvideo.network.http.listener.RequestListener;

import org.json.JSONTokener;

public class WebFragment extends android.support.v4.app.Fragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onAttach only when the activity implements ContentLinkListener. While it is null,
     * handleUrl sends every link to an external viewer.
     */
    private ContentLinkListener listener;
    private WebSwipeRefreshLayout swipeRefreshLayout;
    private TextView noInternetView;

    /**
     * Package-visible so WebViewKeyListener can step back through this WebView's history.
     */
    WebView webView;
    /**
     * Elapsed-realtime milliseconds of the last load or refresh. The value 0 means never loaded,
     * which refreshIfStale treats as stale.
     */
    private long lastLoadTime = 0;

    /**
     * Stays null for types without a case in onCreate, such as BROADCAST_ITEM, and trackPageView
     * then sends nothing.
     */
    String trackingName = null;
    ContentType contentType;
    /**
     * Links equal to this URL, or to it with a trailing slash, load inside the WebView instead of
     * being routed by handleUrl.
     */
    String currentUrl;

    /**
     * Null until the summary request succeeds. It is used in the share text and as an extra
     * tracking label, and it is kept in saved state.
     */
    String pageTitle;
    private RequestListener<JSONTokener> summaryHandler = new SummaryResponseHandler(this);
    /**
     * Set by onReceivedError and cleared when the next page starts. If it is still set when a page
     * finishes, the no-internet message is shown. It is kept in saved state so a failed page is
     * retried after recreation.
     */
    private String failingUrl;
    /**
     * The value 0 means no item; the title fetch runs only for ids above 0.
     */
    long itemId = 0;

    /**
     * Returns 0 for every type other than the three static pages, so callers must treat 0 as no
     * title resource.
     */
    public static int titleResFor(ContentType contentType) {
        int str = 0;
        switch (contentType) {
            case ABOUT:
                str = R.string.title_about;
                break;
            case BEHIND_THE_SCENES:
                str = R.string.title_behind_the_scenes;
                break;
            case JOURNALIST_CODE:
                str = R.string.title_journalist_code;
                break;
        }
        return str;
    }

    private static String newsItemUrl(Context context, long itemId) {
        String template = context.getString(R.string.url_news_item);
        // String.format fills the template's placeholder with the item id.
        return String.format(template, itemId);
    }

    /**
     * A null url makes onCreate() fall back to the type's own URL resource.
     */
    public static WebFragment createWithUrl(ContentType contentType, String url) {
        WebFragment f = new WebFragment();

        Bundle args = new Bundle();
        args.putSerializable("content_type", contentType);
        args.putString("url", url);
        f.setArguments(args);

        return f;
    }

    public static WebFragment createForItem(Context context, ContentType contentType, long itemId) {
        WebFragment f = new WebFragment();

        Bundle args = new Bundle();
        args.putSerializable("content_type", contentType);
        args.putLong("item_id", itemId);
        // The URL is built now from the item template, so onCreate's fallback to the type's own
        // resource is not used for items.
        args.putString("url", newsItemUrl(context, itemId));
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its default and contentType stays null, so no
        // options menu is enabled.
        if (getArguments() != null) {
            contentType = (ContentType) getArguments().getSerializable("content_type");
            currentUrl = getArguments().getString("url");
            if (currentUrl == null) {
                // Item types have no URL resource and get "".
                currentUrl = contentType.urlResId == 0 ? "" : getString(contentType.urlResId);
            }
            // Defaults to 0 for fragments made by createWithUrl.
            itemId = getArguments().getLong("item_id", 0);
            switch (contentType) {
                case ABOUT:
                    trackingName = "nieuwsuur.over";
                    break;
                case BEHIND_THE_SCENES:
                    trackingName = "nieuwsuur.achter-de-schermen";
                    break;
                case JOURNALIST_CODE:
                    trackingName = "nieuwsuur.journalistieke-code";
                    break;
                case NEWS:
                    trackingName = "nieuwsuur.voorpagina";
                    break;
                case BROADCASTS:
                    trackingName = "nieuwsuur.uitzending.overzicht";
                    break;
                case NEWS_ITEM:
                    // For example, item 42 is tracked as "nieuwsuur.artikel.42".
                    trackingName = String.format("nieuwsuur.artikel.%d", itemId);
                    break;
            }
        }

        // Only news items get the share menu.
        setHasOptionsMenu(contentType == ContentType.NEWS_ITEM);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_web, menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        // When no installed app accepts a plain-text share, the share item is hidden and disabled
        // rather than left to fail.
        if (!canHandleIntent(createShareIntent())) {
            shareItem.setVisible(false);
            shareItem.setEnabled(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case R.id.action_share:
                sharePage();
                // Returning true consumes the selection, so the base class never sees it.
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    private void sharePage() {
        Intent intent = createShareIntent();
        // Checked again at tap time; when no app can handle the share, nothing opens and no
        // tracking is sent.
        if (canHandleIntent(intent)) {
            String shareTitle = getString(R.string.share_chooser_title);
            Intent chooserIntent = Intent.createChooser(intent, shareTitle);
            startActivity(chooserIntent);
            ComScoreTracker.sendHidden("name", String.format("nieuwsuur.artikel.%d", itemId));
        }
    }

    public Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        String shareLink = "http://broadcaster.example/l/" + itemId;
        // The share link ends in the item id. Once the title is known the text is the title, a
        // space and the link; until then it is only the link.
        String shareText = pageTitle != null ? pageTitle + " " + shareLink : shareLink;
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    private boolean canHandleIntent(Intent intent) {
        // False while detached, because there is then no activity to query the package manager.
        return getActivity() != null && getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are the ones onCreateView reads back when it restores state.
        outState.putLong("item_id", itemId);
        outState.putString("url", currentUrl);
        outState.putString("failingUrl", failingUrl);
        outState.putString("title", pageTitle);

        super.onSaveInstanceState(outState);
        // Stores the WebView's own history in the same bundle, and relies on onCreateView having
        // created the WebView.
        this.webView.saveState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is cached and reused like the settings view, and detached from its old parent
        // on reuse.
        if (swipeRefreshLayout == null) {
            swipeRefreshLayout = (WebSwipeRefreshLayout) inflater.inflate(R.layout.fragment_web, null);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.primary);

            noInternetView = (TextView) swipeRefreshLayout.findViewById(R.id.tvNoInternet);
            webView = (WebView) swipeRefreshLayout.findViewById(R.id.webView);
            swipeRefreshLayout.setWebView(webView);

            // The client below routes links and drives the spinner, the WebView's visibility and
            // the no-internet message.
            webView.setWebViewClient(new PageWebViewClient());

            webView.getSettings().setJavaScriptEnabled(true);
            webView.setOnKeyListener(new WebViewKeyListener(this));

            // Counts as a load even when state is restored, so a restored overview is not thought
            // stale right away.
            this.lastLoadTime = SystemClock.elapsedRealtime();

            if (savedInstanceState != null) {
                itemId = savedInstanceState.getLong("item_id");
                currentUrl = savedInstanceState.getString("url");
                failingUrl = savedInstanceState.getString("failingUrl");
                pageTitle = savedInstanceState.getString("title");
                // A restored page is shown without the spinner. If the previous load had failed,
                // the spinner is re-enabled and the page is reloaded to retry.
                suppressProgress = true;
                webView.restoreState(savedInstanceState);
                if (failingUrl != null) {
                    suppressProgress = false;
                    webView.reload();
                }
            } else {
                webView.loadUrl(currentUrl);
            }
        } else {
            ((ViewGroup) swipeRefreshLayout.getParent()).removeView(swipeRefreshLayout);
        }
        return swipeRefreshLayout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // An activity that does not implement ContentLinkListener is accepted, and listener
            // stays null.
            listener = (ContentLinkListener) activity;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onRefresh() {
        Log.i("WebFragment", "onRefresh");
        this.lastLoadTime = SystemClock.elapsedRealtime();
        this.webView.reload();

        trackPageView();
    }

    public void trackPageView() {
        // Sends nothing without a tracking name, and adds the title as an extra label only once it
        // is known.
        if (trackingName != null) {
            if (pageTitle != null) {
                ComScoreTracker.sendView("name", trackingName, "nos_title", pageTitle);
            } else {
                ComScoreTracker.sendView("name", trackingName);
            }
        }
    }

    public void refreshIfStale() {
        Log.i("WebFragment", "onActivityResume");
        // Only the two overview types refresh automatically.
        if (contentType == ContentType.NEWS || contentType == ContentType.BROADCASTS) {
            if (this.webView != null) {
                long currentTime = SystemClock.elapsedRealtime();
                // 1000 × 60 × 60 × 2 = 7,200,000 ms, which is two hours. For example, with a last
                // load at 1,000,000 and a current time of 8,300,000 the gap is 7,300,000, which is
                // over the limit, so the page refreshes.
                final long pageRefreshInterval = 1000 * 60 * 60 * 2;
                if (lastLoadTime == 0 || (currentTime - lastLoadTime) > pageRefreshInterval) {
                    onRefresh();
                }
            } else {
                Log.i("WebFragment", "mWebView == null");
            }
        }
    }

    public boolean handleUrl(String url) {
        // Always returns true, so the WebView never loads a routed or external link itself.
        boolean handled = false;
        if (listener != null) {
            try {
                Uri uri = Uri.parse(url);
                if ("broadcaster.example".equalsIgnoreCase(uri.getHost()) || "www.broadcaster.example".equalsIgnoreCase(uri.getHost()) || "s.broadcaster.example".equalsIgnoreCase(uri.getHost())) {
                    List<String> segments = uri.getPathSegments();
                    // Needs at least two path segments: the type segment and, after it, the id.
                    if (segments.size() >= 2) {
                        String lastSegment = uri.getLastPathSegment();
                        // NumberFormat parses a leading number in the default locale and ignores
                        // the text after it. A segment that does not start with a number throws
                        // ParseException, which is logged, and the link then goes to an external
                        // viewer.
                        long articleId = NumberFormat.getInstance().parse(lastSegment).longValue();
                        String segment = segments.get(segments.size() - 2);
                        if (segment.equalsIgnoreCase("artikel")) {
                            handled = true;
                            listener.openArticle(articleId);
                        } else if (segment.equalsIgnoreCase("uitzending")) {
                            handled = true;
                            listener.openBroadcast(articleId);
                        } else if (segment.equalsIgnoreCase("video")) {
                            handled = true;
                            listener.openVideo(articleId);
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (!handled) {
            // Links that were not routed, including those on other hosts or with unknown segments,
            // open with an external view intent, but only while attached.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Activity activity = getActivity();
            if (activity != null) {
                startActivity(intent);
            }
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A title restored from saved state skips the fetch.
        if (pageTitle == null) {
            loadItemTitle();
        }
    }

    private void loadItemTitle() {
        // Items with a positive id and no title yet are fetched; everything else is skipped.
        if (this.itemId > 0 && this.pageTitle == null) {
            android.support.v4.app.FragmentActivity context = getActivity();
            if (context != null) {
                final String url = String.format("http://api.broadcaster.example/mobile/item/%s/summary/phone.json", itemId);
                HttpRequestManager manager = HttpRequestManager.getInstance(context);
                if (manager != null) {
                    // The response goes to summaryHandler, which parses it in the background and
                    // fills pageTitle.
                    manager.request(url, context, summaryHandler, 0);
                }
            }
        }
    }

    /**
     * Implemented by NewsContentActivity, which turns each callback into an activity launch.
     */
    public interface ContentLinkListener {
        void openArticle(long itemId);

        void openBroadcast(long itemId);

        void openVideo(long itemId);
    }

    /**
     * Each constant's label is what toString returns.
     */
    public enum ContentType {
        /**
         * The second argument is the default start URL resource.
         */
        NEWS("news", R.string.url_news),
        BROADCASTS("broadcasts", R.string.url_broadcasts),
        ABOUT("about", R.string.url_about),
        BEHIND_THE_SCENES("behind_the_scenes", R.string.url_behind_the_scenes),
        JOURNALIST_CODE("journalist_code", R.string.url_journalist_code),
        /**
         * The two item types have 0 as their URL resource, which onCreate turns into an empty URL
         * when no URL argument is given.
         */
        NEWS_ITEM("news_item", 0),
        BROADCAST_ITEM("broadcast_item", 0);

        private String label;
        private int urlResId;

        private ContentType(String label, int urlResId) {
            this.label = label;
            this.urlResId = urlResId;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * True only while a restored page shows; it is cleared when that page finishes or when a
     * failed page is reloaded.
     */
    private boolean suppressProgress = false;

    private class PageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("WebFragment", "should override? " + url);
            Log.i("WebFragment", "oriUrl: " + currentUrl);

            // A URL equal to currentUrl, or to currentUrl plus a trailing slash, returns false, so
            // the WebView loads it itself. Every other URL goes to handleUrl, which returns true
            // and keeps the WebView from loading it.
            boolean ignore = url.equalsIgnoreCase(currentUrl) || url.equalsIgnoreCase(currentUrl + "/");
            return !ignore && handleUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("WebFragment", "onPageStarted " + url);
            // Cleared at each start so that only an error from this load affects the finish
            // handling.
            failingUrl = null;
            // Hides the page and the no-internet message and starts the spinner, unless a restored
            // page is being shown.
            if (!suppressProgress) {
                webView.setVisibility(View.INVISIBLE);
                noInternetView.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(true);
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("WebFragment", "onPageFinished " + url);
            // The error message is shown over the page, and the WebView is made visible even when
            // the load failed.
            if (failingUrl != null) {
                noInternetView.setVisibility(View.VISIBLE);
            }
            // After the first finished page, every later load shows progress again.
            suppressProgress = false;
            webView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only records the failing URL; onPageFinished and the saved state act on it.
            WebFragment.this.failingUrl = failingUrl;
        }
    }
}
