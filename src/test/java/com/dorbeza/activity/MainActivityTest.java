/*
 * Reads each main tab's text through the fragment that the main ViewPager's adapter tagged for its
 * position. tabText returns an empty string while the fragment or its view does not exist yet, so
 * the waits poll until the expected text appears. The logged-in test checks the two bound cards,
 * their order and days left; the logged-out test checks the default card text and switching to the
 * circle tab.
 */
package com.dorbeza.activity;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.dorbeza.AppTestCase;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the app opens on its four tabs; the home tab shows the user's bound gym cards from the server. */
public class MainActivityTest extends AppTestCase {

    private static String tabText(MainActivity a, int index) {
        // FragmentPagerAdapter tags are "android:switcher:<pager id>:<position>", so index 0 is
        // the home tab and index 2 the circle tab.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + index);
        return f == null || f.getView() == null ? "" : screenText(f.getView());
    }

    @Test
    public void homeShowsTheBoundGymCards() throws Exception {
        login(USER_ZHANG);
        final MainActivity a = start(MainActivity.class, null);
        final ViewPager cards = (ViewPager) a.findViewById(R.id.merchant_home_card_viewpager);
        waitFor("gym cards", () -> cards.getAdapter().getCount() == 2 && tabText(a, 0).contains("东城健身中心"));
        String home = tabText(a, 0);
        // both bound gyms, in the server's order, with their days left
        assertTrue(home, home.indexOf("国贸力量工厂") < home.indexOf("东城健身中心"));
        // The newline after each count keeps it from matching inside a longer number, for example
        // "25" inside "250".
        assertTrue(home, home.contains("25\n") && home.contains("160\n"));
        cards.setCurrentItem(1);
        assertEquals(1, cards.getCurrentItem());
    }

    @Test
    public void loggedOutHomeShowsTheEmptyGymCardAndTheCircleTabOpens() throws Exception {
        // No login here, so the home tab must show the empty card's default description.
        final MainActivity a = start(MainActivity.class, null);
        assertEquals(MainActivity.INDEX_OF_TAB_HOME, a.getViewPagerCurrentIndex());
        assertTrue(tabText(a, 0), tabText(a, 0).contains(a.getString(R.string.home_merchant_merchant_card_default_desc)));
        a.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_CIRCLE);
        waitFor("circle tab", () -> a.getViewPagerCurrentIndex() == MainActivity.INDEX_OF_TAB_CIRCLE
                && tabText(a, 2).contains("发现"));
    }
}
