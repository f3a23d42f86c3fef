package com.dorbeza.fragment.merchant;

import android.content.Intent;
import android.view.View;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A gym's classes of a day as a page of the gym screen (never created there): hosted in MerchantActivity,
 * whose gym arrives on the fragment's attach event, it lists the gym's classes from the server.
 */
public class MerchantInfoBookFragmentTest extends AppTestCase {

    @Test
    public void listsTheGymsClassesOfToday() throws Exception {
        login(USER_ZHANG);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MerchantActivity.class);
        i.putExtra("single_card_merchant_id", 1L);
        MerchantActivity host = start(MerchantActivity.class, i);
        MerchantInfoBookFragment f = new MerchantInfoBookFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        waitFor("the classes", () -> screenText(f.getView()).contains("燃脂单车"));
        assertTrue(screenText(f.getView()).contains("普拉提"));
    }

    @Test
    public void aDayPickedWhileTheLastOneLoadsGetsItsOwnClasses() throws Exception {
        login(USER_ZHANG);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MerchantActivity.class);
        i.putExtra("single_card_merchant_id", 1L);
        MerchantActivity host = start(MerchantActivity.class, i);
        MerchantInfoBookFragment f = new MerchantInfoBookFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        waitFor("the classes", () -> screenText(f.getView()).contains("燃脂单车"));
        // tomorrow, then the day after while tomorrow's classes are still on their way: that day has none
        f.getView().findViewById(R.id.layout_tomorrow).performClick();
        f.getView().findViewById(R.id.layout_tomorrow).performClick();
        waitFor("the empty day", () -> f.getView().findViewById(R.id.tv_no_class_msg).getVisibility() == View.VISIBLE);
        assertFalse(screenText(f.getView()).contains("搏击操"));
    }
}
