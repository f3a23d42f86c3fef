package com.dorbeza.activity.pay;

import com.dorbeza.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Buying a card for a friend (opened only by PrivilegeActivity): it shows the city's packages and the server's price. */
public class BuyCardForFriendActivityTest extends AppTestCase {

    @Test
    public void showsThePackagesWithTheServersPrice() throws Exception {
        login(USER_ZHANG);
        BuyCardForFriendActivity a = start(BuyCardForFriendActivity.class, null);
        waitFor("the price", () -> screenText(a).contains("¥99.00"));
        assertTrue(screenText(a).contains("1个月"));
    }
}
