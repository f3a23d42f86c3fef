package com.dorbeza.activity.promotion;

import com.dorbeza.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The withdrawal history (no route reaches it): the class only sets its layout and title, and asks the server nothing. */
public class BrokerageHistoryActivityTest extends AppTestCase {

    @Test
    public void opensWithItsTitle() {
        BrokerageHistoryActivity a = start(BrokerageHistoryActivity.class, null);
        assertTrue(screenText(a).contains("提现记录"));
    }
}
