/*
 * Reads the content type from the intent and sets the screen title when that type has one. Only on
 * a first creation does it add a WebFragment to the container; after recreation the fragment
 * manager restores the existing fragment, so adding another would stack two pages.
 */
package nl.obleza.nieuwsuur.app;

import android.os.Bundle;

/**
 * Shows one web page: an article when an item id is given, else the content type's page.
 */
public class WebActivity extends NewsContentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        WebFragment.ContentType contentType = (WebFragment.ContentType) getIntent().getSerializableExtra("content_type");
        int title = WebFragment.titleResFor(contentType);
        if (title != 0) {
            setTitle(title);
        }

        if (savedInstanceState == null) {
            // A missing item_id reads as 0, so any id of 0 or less falls back to the url extra.
            long itemId = getIntent().getLongExtra("item_id", 0);
            WebFragment fragment = itemId > 0
                    ? WebFragment.createForItem(this, contentType, itemId)
                    : WebFragment.createWithUrl(contentType, getIntent().getStringExtra("url"));
            getSupportFragmentManager().beginTransaction().add(R.id.web_container, fragment).commit();
        }
    }
}
