package com.dorbeza.activity;

import android.widget.ListView;

import com.dorbeza.AppTestCase;
import com.dorbeza.xx.R;

import org.junit.Test;

import static com.dorbeza.GymCardEntry.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 22: my purchases from the Me tab, newest first, and one purchase's detail. */
public class MyPurchaseOrderActivityTest extends AppTestCase {

    @Test
    public void listsThePurchasesAndOpensOne() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        main.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_USER);
        settle(300);
        main.findViewById(R.id.tv_my_purchase_order).performClick();
        final MyPurchaseOrderActivity a = follow(main, MyPurchaseOrderActivity.class);
        waitFor("the purchases", () -> screenText(a).contains("东城健身年卡"));
        String s = screenText(a);
        assertTrue(s, s.indexOf("燃脂单车 单次课") < s.indexOf("东城健身年卡"));
        ListView list = (ListView) a.findViewById(R.id.lv_purchase_orders);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screenText(list.getChildAt(i)).contains("东城健身年卡")) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
            }
        }
        MyPurchaseOrderDetailActivity detail = follow(a, MyPurchaseOrderDetailActivity.class);
        assertEquals("T20240001", text(detail, R.id.tv_number_center));
        assertEquals("支付宝", text(detail, R.id.tv_price_center));
    }
}
