/*
 * Gives every tab of the sliding tab strip the same indicator color from resources, whatever its
 * position.
 */
package nl.obleza.nieuwsuur.app;

import nl.obleza.nieuwsuur.app.view.SlidingTabLayout;

class TabIndicatorColorizer implements SlidingTabLayout.TabColorizer {
    final MainActivity activity;

    TabIndicatorColorizer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getIndicatorColor(int position) {
        return activity.getResources().getColor(R.color.tab_indicator);
    }
}
