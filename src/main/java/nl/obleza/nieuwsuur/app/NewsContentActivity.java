/*
 * Base activity that turns WebFragment's link callbacks into activity launches. Articles and other
 * web content open in WebActivity with a content type plus either a URL or an item id as extras.
 * Broadcasts and videos open VideoDetailActivity with a type string and an id, and each such open
 * also sends a hidden tracking event.
 */
package nl.obleza.nieuwsuur.app;

import android.content.Intent;

import nl.obleza.nieuwsuur.app.helpers.ComScoreTracker;
import nl.obleza.nosvideo.VideoDetailActivity;

public abstract class NewsContentActivity extends PushActivity implements WebFragment.ContentLinkListener {
    @Override
    public void openArticle(long itemId) {
        openContentItem(WebFragment.ContentType.NEWS_ITEM, itemId);
    }

    @Override
    public void openBroadcast(long itemId) {
        openVideoDetail("broadcast", itemId);
    }

    @Override
    public void openVideo(long itemId) {
        openVideoDetail("video", itemId);
    }

    protected void openContentType(WebFragment.ContentType contentType) {
        // Passes a null url extra, leaving the choice of address to the content type.
        openContentUrl(contentType, null);
    }

    protected void openContentUrl(WebFragment.ContentType contentType, String url) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("content_type", contentType);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    protected void openContentItem(WebFragment.ContentType contentType, long itemId) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("content_type", contentType);
        // Stored as a long extra under "item_id", the same key WebFragment reads from its
        // arguments.
        intent.putExtra("item_id", itemId);
        startActivity(intent);
    }

    protected void openVideoDetail(String type, long id) {
        Intent intent = new Intent(this, VideoDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        startActivity(intent);

        // Only the type "video", in any letter case, gets the video name; every other type gets
        // the broadcast name. For example, openVideo(42) sends "nieuwsuur.video.42" and
        // openBroadcast(42) sends "nieuwsuur.uitzending.42".
        ComScoreTracker.sendHidden("name", type.equalsIgnoreCase("video") ? String.format("nieuwsuur.video.%d", id) : String.format("nieuwsuur.uitzending.%d", id));
    }
}
