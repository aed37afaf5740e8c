/*
 * Builds MainActivity through its full lifecycle under Robolectric, lets the main looper run
 * briefly, then prints the title, each pager tab with the selected one marked, the options-menu
 * titles and a depth-first walk of the view tree. The walk in print descends only through
 * ViewGroups that are shown and on screen, printing WebView URLs and TextView texts, and skips
 * anything hidden or fully clipped together with its whole subtree.
 */
package nl.obleza.nieuwsuur.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;

/**
 * The start command: launches MainActivity under Robolectric, with the stand-in servers running,
 * and prints what the screen shows. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLauncher {
    @Test
    public void launch() throws Exception {
        // Started before the activity is built, so anything the activity requests during setup()
        // finds them running.
        Device.servers();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor(() -> true);
        // Advances the paused main looper by 100 ms so posted UI work runs before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("tab: " + pager.getAdapter().getPageTitle(i) + (i == pager.getCurrentItem() ? " (selected)" : ""));
        }
        // A fresh RoboMenu is filled by calling onCreateOptionsMenu directly, so the printed
        // titles come from the activity's own menu code.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Robolectric's WebView measures as 0x0, so its container tells whether it shows.
        View box = view instanceof WebView ? (View) view.getParent() : view;
        // getGlobalVisibleRect returns false when the box is fully clipped, so a page scrolled
        // outside the pager is dropped together with its children.
        if (!view.isShown() || !box.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // WebView is itself a ViewGroup, so it is tested first; otherwise its internal children
        // would be walked instead of its URL being printed.
        if (view instanceof WebView) {
            System.out.println("web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
