/*
 * Hosts BookClassListFragment in a bare FragmentActivity after logging in as USER_ZHANG and reads
 * its text while it loads. One test waits for today's class and the booked mark. The other taps
 * the tomorrow tab before today's answer can arrive, then checks that today's classes do not take
 * over tomorrow's list.
 */
package com.dorbeza.fragment;

import android.support.v4.app.FragmentActivity;

import com.dorbeza.AppTestCase;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A gym's class list as a fragment (newInstance is never called): today's classes from the server, with the user's booking. */
public class BookClassListFragmentTest extends AppTestCase {

    @Test
    public void showsTodaysClassesOfTheGym() throws Exception {
        login(USER_ZHANG);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BookClassListFragment f = BookClassListFragment.newInstance(1);
        // commitNow builds the fragment's view at once, so getView is not null for the clicks and
        // checks below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        waitFor("today's classes", () -> screenText(f.getView()).contains("燃脂单车"));
        assertTrue(screenText(f.getView()).contains("已预约"));
    }

    @Test
    public void theNextDayTappedWhileTodayIsLoadingShowsTheNextDaysClasses() throws Exception {
        login(USER_ZHANG);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BookClassListFragment f = BookClassListFragment.newInstance(1);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // today's classes are still on their way
        f.getView().findViewById(R.id.layout_tomorrow).performClick();
        waitFor("tomorrow's classes", () -> screenText(f.getView()).contains("搏击操"));
        // The extra settle gives today's answer time to come in after tomorrow's, so a late
        // overwrite would show up in the check.
        settle(300);
        assertFalse(screenText(f.getView()).contains("燃脂单车"));
    }
}
