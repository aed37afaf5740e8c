/*
 * Drives MainActivity's pager of web pages and the WebActivity screens it starts, checking loaded
 * URLs, tab titles, selection and drawing, menu items, link routing, refresh, back-key handling
 * and load errors. start() resets process state and builds the activity through setup(), keeping
 * the controller so that a test can pause and resume the same activity later. page() finds a
 * WebFragment by its content type and throws if none is attached, while nextStarted() pops the
 * next recorded activity start and gives null when none is left.
 */
package nl.obleza.nieuwsuur.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import nl.obleza.nieuwsuur.app.view.SlidingTabLayout;
import nl.obleza.nieuwsuur.app.view.WebSwipeRefreshLayout;
import nl.obleza.nosvideo.VideoDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Device.freshProcess();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private WebFragment page(WebFragment.ContentType type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first matching fragment in the manager's order.
            if (fragment instanceof WebFragment && ((WebFragment) fragment).contentType == type) {
                return (WebFragment) fragment;
            }
        }
        throw new AssertionError("no page " + type);
    }

    private Intent nextStarted() {
        // Read from the application's shadow, so starts made through the activity are caught too;
        // each call consumes one recorded start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Native graphics mode lets the tab strip really draw into the bitmap, which the pixel checks
     * below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainScreenLoadsPagesAndTabsSelectThem() {
        assertEquals("http://broadcaster.example/", shadowOf(page(WebFragment.ContentType.NEWS).webView).getLastLoadedUrl());
        assertEquals("http://broadcaster.example/uitzendingen", shadowOf(page(WebFragment.ContentType.BROADCASTS).webView).getLastLoadedUrl());

        // Child 0 of the SlidingTabLayout is the strip that holds one TextView per tab, in pager
        // order.
        ViewGroup strip = (ViewGroup) ((SlidingTabLayout) activity.findViewById(R.id.tabs)).getChildAt(0);
        String[] titles = {"Nieuws", "Uitzendingen", "Instellingen"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) strip.getChildAt(i)).getText().toString());
        }
        // Tapping the third tab (index 2) and idling the looper must move the pager to page 2,
        // where the SettingsFragment lives.
        strip.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(page -> page instanceof SettingsFragment));

        // The selected tab is underlined in the indicator colour, the others are not.
        Bitmap bitmap = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(bitmap));
        int tabColour = activity.getResources().getColor(R.color.tab_indicator);
        View selected = strip.getChildAt(2);
        // Samples the bottom pixel row: the middle of the selected tab must carry the indicator
        // colour, while the middle of tab 0, taken as its right edge / 2 since it starts at x = 0,
        // must not.
        assertEquals(tabColour, bitmap.getPixel((selected.getLeft() + selected.getRight()) / 2, strip.getHeight() - 1));
        assertTrue(tabColour != bitmap.getPixel(strip.getChildAt(0).getRight() / 2, strip.getHeight() - 1));

        // Pages that left the pager's reach show again when their tabs are tapped once more.
        strip.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(WebFragment.ContentType.NEWS).webView.isShown());
        strip.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.tvInfo).isShown());
    }

    @Test
    public void menuOpensInfoPagesWithTheirTitles() {
        // Parallel arrays: item i must start a WebActivity that loads urls[i] and shows titles[i].
        int[] items = {R.id.action_about, R.id.action_behind_the_scenes, R.id.action_journalist_code};
        String[] urls = {"http://broadcaster.example/over", "http://broadcaster.example/achter-de-schermen", "http://broadcaster.example/journalistieke-code"};
        String[] titles = {"Over ons", "Achter de schermen", "Journalistieke code"};
        for (int i = 0; i < items.length; i++) {
            assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(items[i])));
            // The started intent is fed into a new WebActivity, so the URL and title it derives
            // from the intent are checked end to end.
            WebActivity info = Robolectric.buildActivity(WebActivity.class, nextStarted()).setup().get();
            WebView webView = (WebView) info.findViewById(R.id.webView);
            assertEquals(urls[i], shadowOf(webView).getLastLoadedUrl());
            assertEquals(titles[i], info.getTitle().toString());
        }
    }

    @Test
    public void linksRouteToScreensOrLeaveTheApp() {
        WebView webView = page(WebFragment.ContentType.NEWS).webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // True means the WebView does not load the link itself; each routed link instead leaves a
        // started activity for nextStarted to read.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.broadcaster.example/artikel/123"));
        Intent article = nextStarted();
        assertEquals(123L, article.getLongExtra("item_id", 0));
        WebActivity articleScreen = Robolectric.buildActivity(WebActivity.class, article).setup().get();
        assertEquals("http://broadcaster.example/artikel/123", shadowOf((WebView) articleScreen.findViewById(R.id.webView)).getLastLoadedUrl());

        // An /uitzending/ path opens VideoDetailActivity with type broadcast and the number 7 as
        // its id.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://broadcaster.example/uitzending/7"));
        Intent broadcast = nextStarted();
        assertEquals(VideoDetailActivity.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("broadcast", broadcast.getStringExtra("type"));
        assertEquals(7L, broadcast.getLongExtra("id", 0));

        // The id 9 is read from 9-weer, so text after the number is allowed in a video path on
        // this host.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://s.broadcaster.example/video/9-weer"));
        Intent video = nextStarted();
        assertEquals("video", video.getStringExtra("type"));
        assertEquals(9L, video.getLongExtra("id", 0));

        // Other hosts, other sections, a non-numeric id and a short path leave the app.
        for (String url : new String[]{"http://elsewhere.example/artikel/1", "http://broadcaster.example/sport/1",
                "http://broadcaster.example/artikel/geen-nummer", "http://broadcaster.example/5"}) {
            // Still true: these links leave the app through ACTION_VIEW carrying the unchanged
            // URL.
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent outside = nextStarted();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(url, outside.getDataString());
        }

        // The page's own address loads in place.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://broadcaster.example/"));
        assertNull(nextStarted());
    }

    @Test
    public void pagesRefreshGoBackAndShowLoadErrors() {
        WebFragment news = page(WebFragment.ContentType.NEWS);
        WebView webView = news.webView;
        // The WebView sits one container deep inside the swipe layout, hence the two getParent
        // calls.
        WebSwipeRefreshLayout swipe = (WebSwipeRefreshLayout) webView.getParent().getParent();

        // A pull reloads only while the page is at its top.
        assertFalse(swipe.canChildScrollUp());
        webView.scrollTo(0, 200);
        // canChildScrollUp follows the WebView's scroll position: false at 0, true once scrolled
        // to 200.
        assertTrue(swipe.canChildScrollUp());
        // onRefresh is called directly rather than through a swipe gesture and reloads once.
        news.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Coming back reloads only after two hours.
        controller.pause().resume();
        // This pause and resume come right after the refresh, so the count stays at 1.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // Idling the looper advances the clock by 2 h 1 s, just past the limit, so the next resume
        // reloads and the count becomes 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2).plusSeconds(1));
        controller.pause().resume();
        assertEquals(2, shadowOf(webView).getReloadInvocations());

        // Back steps back through the page's history. The device's WebView hands keys to the key
        // listener, which Robolectric's does not, so the test hands it on.
        shadowOf(webView).setCanGoBack(true);
        // Reads the key listener set on the WebView from View's private listener holder, since no
        // public getter exists.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The up event must not step back a second time, which the count of 1 checks.
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("one press steps back once", 1, shadowOf(webView).getGoBackInvocations());

        // A failed load shows the no-internet notice.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View notice = news.getView().findViewById(R.id.tvNoInternet);
        // Started, error and finished are replayed in the order a failing load reports them, and
        // the notice is checked only after finish.
        client.onPageStarted(webView, "http://broadcaster.example/", null);
        client.onReceivedError(webView, -2, "host lookup", "http://broadcaster.example/");
        client.onPageFinished(webView, "http://broadcaster.example/");
        assertEquals(View.VISIBLE, notice.getVisibility());
    }
}
