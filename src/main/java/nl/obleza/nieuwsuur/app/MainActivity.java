/*
 * Builds the start screen as a ViewPager of three pages, the news and broadcast web pages and
 * settings, under a SlidingTabLayout. Each WebFragment the fragment manager attaches, whether
 * newly created or restored, is collected in webPages so that onResume can ask each one to refresh
 * if stale. The options menu hands its three content types to openContentType.
 */
package nl.obleza.nieuwsuur.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import nl.obleza.nieuwsuur.app.view.SlidingTabLayout;

/**
 * The start screen: news, broadcasts and settings as tabs over a ViewPager.
 */
public class MainActivity extends NewsContentActivity implements SettingsFragment.SettingsCallbacks {
    /**
     * Only onAttachFragment adds to this list, and nothing in this class removes from it.
     */
    private final List<WebFragment> webPages = new ArrayList<WebFragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only for a page whose fragment is not already in the
        // fragment manager; restored pages skip it, which is why webPages is filled from
        // onAttachFragment instead.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0 and 1 are web pages without a url; every other position, through the
                // default case, is settings.
                switch (position) {
                    case 0:
                        return WebFragment.createWithUrl(WebFragment.ContentType.NEWS, null);
                    case 1:
                        return WebFragment.createWithUrl(WebFragment.ContentType.BROADCASTS, null);
                    default:
                        return SettingsFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                // Must match the three titles in getPageTitle, since a larger count would index
                // past that array.
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                int[] titles = {R.string.tab_news, R.string.tab_broadcasts, R.string.tab_settings};
                return getString(titles[position]);
            }
        });

        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        // Set before setViewPager, whose selectTab invalidates the strip so the first underline is
        // drawn in the colorizer's colour.
        tabs.setCustomTabColorizer(new TabIndicatorColorizer(this));
        tabs.setViewPager(pager);
    }

    /**
     * Created and restored pages both pass here.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof WebFragment) {
            webPages.add((WebFragment) fragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each collected web page decides itself whether it is stale enough to reload.
        for (WebFragment page : webPages) {
            page.refreshIfStale();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not listed go to the superclass; returning true marks the item as handled.
        switch (item.getItemId()) {
            case R.id.action_about:
                openContentType(WebFragment.ContentType.ABOUT);
                return true;
            case R.id.action_behind_the_scenes:
                openContentType(WebFragment.ContentType.BEHIND_THE_SCENES);
                return true;
            case R.id.action_journalist_code:
                openContentType(WebFragment.ContentType.JOURNALIST_CODE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
