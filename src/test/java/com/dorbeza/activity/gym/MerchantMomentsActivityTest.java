package com.dorbeza.activity.gym;

import android.content.Intent;

import com.dorbeza.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** Job 11: a bound gym's moments, opened from the home card's gym talk. */
public class MerchantMomentsActivityTest extends AppTestCase {

    @Test
    public void showsTheGymsMoments() throws Exception {
        login(USER_ZHANG);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MerchantMomentsActivity.class);
        i.putExtra("single_card_merchant_id", 1L);
        final MerchantMomentsActivity a = start(MerchantMomentsActivity.class, i);
        waitFor("moments", () -> {
            MerchantActivityTest.advance(200);
            return screenText(a).contains("今天练了胸和背");
        });
        assertTrue(screenText(a).contains("2人关注"));
    }
}
