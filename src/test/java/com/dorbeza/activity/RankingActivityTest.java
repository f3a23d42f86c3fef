package com.dorbeza.activity;

import android.content.Intent;

import com.dorbeza.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** Job 33: a gym's members ranked by check-ins, opened from the gym page's members tab. */
public class RankingActivityTest extends AppTestCase {

    @Test
    public void ranksTheGymsMembers() throws Exception {
        login(USER_ZHANG);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RankingActivity.class);
        i.putExtra("fans_rank_merchant_id", 1L);
        final RankingActivity a = start(RankingActivity.class, i);
        waitFor("members", () -> {
            com.dorbeza.activity.gym.MerchantActivityTest.advance(200);
            return screenText(a).contains("张伟");
        });
        // members of the gym ranked by check-ins: 张伟 checked in twice, 王强 never
        assertTrue(screenText(a), screenText(a).contains("1\n张伟\n签到2次\n2\n王强\n签到0次"));
    }
}
