package nl.obleza.nieuwsuur.app;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.obleza.nieuwsuur.app.view.SlidingTabLayout;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThreePages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        LinearLayout strip = (LinearLayout) ((SlidingTabLayout) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("Nieuws", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Uitzendingen", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("Instellingen", ((TextView) strip.getChildAt(2)).getText().toString());
    }
}
