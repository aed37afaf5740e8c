/*
 * Robolectric tests of sharing an article from WebActivity. Before each test, servers are started,
 * the app's singletons are reset and one activity is registered for plain-text ACTION_SEND. Each
 * test opens a news item by id, waits while the main looper runs, selects the share menu item and
 * reads the text from the send intent inside the started chooser.
 */
package nl.obleza.nieuwsuur.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Window;

import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import nl.obleza.nosvideo.network.http.HttpRequest;
import nl.obleza.nosvideo.network.http.impl.HttpRequestManager;
import nl.obleza.nosvideo.network.http.listener.RequestListenerAdapter;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    @Before
    public void shareApp() throws Exception {
        Device.servers();
        Device.freshProcess();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "mail.example";
        info.activityInfo.name = "Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
    }

    private WebActivity open(long itemId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("content_type", WebFragment.ContentType.NEWS_ITEM).putExtra("item_id", itemId);
        // setup drives the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private String share(WebActivity activity) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_share));
        // The chooser is the next started activity; its EXTRA_INTENT holds the send intent with
        // the text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void articleSharesItsTitleAndLink() throws Exception {
        WebActivity activity = open(123);
        WebFragment page = (WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.web_container);
        // The share text is built from the page title and the link, so the test waits until the
        // title has arrived.
        Device.waitFor(() -> page.pageTitle != null);
        assertEquals("Kabinet valt http://broadcaster.example/l/123", share(activity));
    }

    @Test
    public void articleWithoutSummarySharesTheBareLink() throws Exception {
        // Item 404 has no summary, so the expected share text is the link alone.
        WebActivity activity = open(404);
        // Joins the page's pending summary download, so it finishes after the page heard of it.
        boolean[] finished = {false};
        HttpRequestManager.getInstance(activity).request("http://api.broadcaster.example/mobile/item/404/summary/phone.json", activity,
                new RequestListenerAdapter<JSONTokener>() {
                    @Override
                    public void onFinish(HttpRequest request) {
                        finished[0] = true;
                    }
                }, 0);
        // The flag is set only by this listener's onFinish, so waiting stops once that download
        // has ended.
        Device.waitFor(() -> finished[0]);
        assertEquals("http://broadcaster.example/l/404", share(activity));
    }
}
