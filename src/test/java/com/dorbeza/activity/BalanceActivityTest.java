/*
 * Checks the balance screen of a logged-in user against the server's seeded account: the total,
 * two credited amounts and the order of the history rows.
 */
package com.dorbeza.activity;

import com.dorbeza.AppTestCase;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 23: the account balance and its history, newest first. */
public class BalanceActivityTest extends AppTestCase {

    @Test
    public void showsTheBalanceAndWhatChangedIt() throws Exception {
        login(USER_ZHANG);
        final BalanceActivity a = start(BalanceActivity.class, null);
        // Waiting for the refund row means the history reply has been handled, so the balance and
        // every row are on screen before the asserts run.
        waitFor("the history", () -> screenText(a).contains("退款"));
        assertEquals("58.00", text(a, R.id.account_details_num));
        String s = screenText(a);
        assertTrue(s, s.contains("+¥8.00") && s.contains("+¥50.00"));
        assertTrue(s, s.indexOf("退款") < s.indexOf("邀请好友奖励"));
    }
}
