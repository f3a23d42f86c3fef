package com.dorbeza.activity;

import android.app.Activity;
import android.content.Intent;

import com.dorbeza.AppTestCase;
import com.dorbeza.LooperClock;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gym filter (opened only by the old home tab): it lists the city's districts from the server, opens the
 * district of the business area it was opened with, and gives the choice back.
 */
public class HomeMerchantsFilterActivityTest extends AppTestCase {

    @Test
    public void listsTheDistrictsAndReturnsTheChoice() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HomeMerchantsFilterActivity.class);
        i.putExtra("home_merchants_filter_course_type", 2);
        i.putExtra("home_merchants_filter_bd_id", 102L);
        i.putExtra("home_merchants_filter_bd_name", "东城区东直门");
        HomeMerchantsFilterActivity a = start(HomeMerchantsFilterActivity.class, i);
        waitFor("the districts", () -> LooperClock.tick() && screenText(a).contains("东直门"));
        assertTrue(screenText(a).contains("朝阳区"));

        a.findViewById(R.id.btn_home_filter_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(2, result.getIntExtra("home_merchants_filter_course_type", 0));
        assertEquals(102L, result.getLongExtra("home_merchants_filter_bd_id", 0));
        assertEquals("东城区东直门", result.getStringExtra("home_merchants_filter_bd_name"));
    }
}
