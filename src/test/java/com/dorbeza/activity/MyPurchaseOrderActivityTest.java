/*
 * Opens the purchase list through the Me tab in openPurchases and waits for a known row before
 * asserting anything. The first test checks that the newer single class comes before the annual
 * card and opens the annual card's detail. The second leaves an unpaid order on the server through
 * a cancelled payment and checks that it never shows in the list.
 */
package com.dorbeza.activity;

import android.app.Activity;
import android.widget.ListView;

import com.dorbeza.AppTestCase;
import com.dorbeza.pay.AlipayPay;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.dorbeza.GymCardEntry.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 22: my purchases from the Me tab, newest first, and one purchase's detail; unpaid orders are none. */
public class MyPurchaseOrderActivityTest extends AppTestCase {

    @Test
    public void listsThePurchasesAndOpensOne() throws Exception {
        login(USER_ZHANG);
        final MyPurchaseOrderActivity a = openPurchases();
        String s = screenText(a);
        // Newest first: the single class's title must appear before the annual card's.
        assertTrue(s, s.indexOf("燃脂单车 单次课") < s.indexOf("东城健身年卡"));
        ListView list = (ListView) a.findViewById(R.id.lv_purchase_orders);
        // Only rows on screen are children of the ListView, so the adapter position is
        // firstVisible plus the child index.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screenText(list.getChildAt(i)).contains("东城健身年卡")) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
            }
        }
        MyPurchaseOrderDetailActivity detail = follow(a, MyPurchaseOrderDetailActivity.class);
        assertEquals("T20240001", text(detail, R.id.tv_number_center));
        assertEquals("支付宝", text(detail, R.id.tv_price_center));
    }

    @Test
    public void anUnpaidOrderIsNoPurchase() throws Exception {
        login(USER_ZHANG);
        // Alipay is cancelled here, so the order of one 搏击操 class stays unpaid on the server
        final Boolean[] paid = new Boolean[1];
        // A bare Activity is enough to host the payment call; the callback records the outcome,
        // and any value, true or false, ends the wait.
        AlipayPay.paySingleCard(Robolectric.buildActivity(Activity.class).setup().get(), "102", ok -> paid[0] = ok);
        waitFor("the payment", () -> paid[0] != null);
        // Exactly one matching order must exist on the server with status 0.
        assertEquals(1, ApiServer.get().rows("trade_orders").stream()
                .filter(t -> "搏击操 单次课".equals(t.getString("title")) && t.getIntValue("status") == 0).count());
        final MyPurchaseOrderActivity a = openPurchases();
        assertFalse(screenText(a), screenText(a).contains("搏击操"));
    }

    /** 我的 > 我的购买, once its list came. */
    private MyPurchaseOrderActivity openPurchases() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        // Switches to the Me tab; the settle lets its view be built before the entry is clicked.
        main.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_USER);
        settle(300);
        main.findViewById(R.id.tv_my_purchase_order).performClick();
        final MyPurchaseOrderActivity a = follow(main, MyPurchaseOrderActivity.class);
        // The list comes from the server, so the wait ends once the annual card's row is shown.
        waitFor("the purchases", () -> screenText(a).contains("东城健身年卡"));
        return a;
    }
}
