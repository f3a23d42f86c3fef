/*
 * Opens MainActivity on its Me tab and finds that tab's fragment by the tag a FragmentPagerAdapter
 * gives page 3 of main_viewpager. Logged in, the test waits for the summary text and for the
 * unread dot on the tab strip. Logged out, it drains the started activities to find the log-in
 * screen, then checks that an order entry also leads there.
 */
package com.dorbeza.fragment.home;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 49: the Me tab shows the user's summary from the server; logged out, it and its entries lead to log-in. */
public class TabFragmentUserTest extends AppTestCase {

    private static View userTab(MainActivity a) {
        // FragmentPagerAdapter tags each fragment with "android:switcher:", the pager id and the
        // page position, so page 3 is found without a reference to the adapter.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":3");
        return f.getView();
    }

    @Test
    public void showsTheUsersSummary() throws Exception {
        login(USER_ZHANG);
        final MainActivity a = start(MainActivity.class, null);
        a.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_USER);
        final View tab = userTab(a);
        waitFor("summary", () -> screenText(tab).contains("张伟") && screenText(tab).contains("120天"));
        assertTrue(screenText(tab), screenText(tab).contains("每周练三次，目标减脂十斤"));
        // the seeded user has system messages he has not read: the Me tab carries its dot
        final View meTab = ((ViewGroup) a.findViewById(R.id.id_tab)).getChildAt(MainActivity.INDEX_OF_TAB_USER);
        waitFor("unread badge", () -> meTab.findViewById(R.id.x_tab_item_dot).getVisibility() == View.VISIBLE);
    }

    @Test
    public void loggedOutTheTabAndItsEntriesLeadToLogIn() throws Exception {
        MainActivity a = start(MainActivity.class, null);
        a.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_USER);
        Intent gate = nextStarted(a);
        // Other activities may be started first, so intents are taken one by one until
        // PhoneConfirmActivity appears; the loop also stops at null.
        while (gate != null && !PhoneConfirmActivity.class.getName().equals(gate.getComponent().getClassName())) {
            gate = nextStarted(a);
        }
        // last_tab_item must carry the home tab index; -1 is the fallback when it is absent.
        assertEquals(MainActivity.INDEX_OF_TAB_HOME, gate.getIntExtra("last_tab_item", -1));
        userTab(a).findViewById(R.id.tv_my_purchase_order).performClick();
        assertEquals(PhoneConfirmActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }
}
