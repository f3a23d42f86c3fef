/*
 * Reaches the city card's buy screen from the Me tab and confirms the upgrade question. It then
 * checks the price shown: the card price less the best coupon, less the usable balance. One test
 * pays with alipay and expects a cancel toast and one unpaid alipay order. The other adds a coupon
 * by code on the coupon page, hands the page's result back to the buy screen by hand, and expects
 * the price to drop. unpaidOrders and tapDialog are package-level helpers.
 */
package com.dorbeza.activity.pay;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.user.CouponsActivity;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.response.CouponListResponse;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: buying the city card from the Me tab; Alipay answers cancelled, so the order stays unpaid. */
public class BuyCardActivityTest extends AppTestCase {

    /**
     * Collects, in table order, the trade orders of uid with status 0, the unpaid state; the list
     * is empty when there are none.
     */
    static List<JSONObject> unpaidOrders(long uid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : ApiServer.get().rows("trade_orders")) {
            if (t.getLongValue("uid") == uid && t.getIntValue("status") == 0) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Clicks the view with this id in the latest dialog, then runs the main looper for 100 ms so
     * the click's effects land before the next step.
     */
    static void tapDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        settle(100);
    }

    /** The city card's buy screen from the Me tab, past the upgrade question. */
    static BuyCardActivity openBuyCard() throws Exception {
        CardLocationManager.getInstance().setCityName("北京");
        CardSessionManager.getSessionManager();
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        // The Me tab is selected directly on the pager instead of tapping its tab, and settle lets
        // it draw before the remaining-days row is tapped.
        main.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_USER);
        settle(300);
        main.findViewById(R.id.layout_remaining_days).performClick();
        final BuyCardActivity buy = follow(main, BuyCardActivity.class);
        // he bought the dearer level before: the screen asks whether to go on with this one
        waitFor("prices and the upgrade question", () -> dialogText().contains("知道了"));
        tapDialog(R.id.dialog_positive);
        return buy;
    }

    @Test
    public void alipayLeavesTheCardOrderUnpaid() throws Exception {
        final BuyCardActivity buy = openBuyCard();
        // 99 less the 10 coupon gives 89, and less the 58 balance gives 31.00.
        assertEquals("¥31.00可用余额58.00元", text(buy, R.id.tv_papaya_card_price1));

        buy.findViewById(R.id.tv_confirm_login).performClick();
        waitFor("the pay choice", () -> dialogText().contains("支付宝"));
        tapDialog(R.id.dialog_positive);
        waitFor("Alipay's answer", () -> lastToast().contains("支付已取消"));
        // A cancelled payment leaves the buy screen open.
        assertFalse(buy.isFinishing());
        List<JSONObject> orders = unpaidOrders(1);
        assertEquals(1, orders.size());
        assertEquals("alipay", orders.get(0).getString("pay_type"));
        // 99 less the 10 coupon, of which the balance covers 58
        assertEquals(3100, orders.get(0).getIntValue("pay_fee"));
    }

    @Test
    public void theCouponPickedOnTheCouponPageSetsThePrice() throws Exception {
        final BuyCardActivity buy = openBuyCard();
        assertEquals("¥31.00可用余额58.00元", text(buy, R.id.tv_papaya_card_price1));
        buy.findViewById(R.id.tv_papaya_coupons).performClick();
        final CouponsActivity picker = follow(buy, CouponsActivity.class);
        // a second coupon, added by its code: 20 off instead of the 10 of the best one found on load
        ((EditText) picker.findViewById(R.id.et_input_code)).setText("welcome20");
        picker.findViewById(R.id.tv_add).performClick();
        final ListView list = (ListView) picker.findViewById(R.id.lv_coupons);
        final int[] added = {-1};
        waitFor("the added coupon", () -> {
            // Each poll scans every row and keeps the last one named as the code coupon, since the
            // list may reload after the add.
            for (int i = 0; i < list.getCount(); i++) {
                Object c = list.getItemAtPosition(i);
                if (c instanceof CouponListResponse.Coupon && "兑换立减券".equals(((CouponListResponse.Coupon) c).name)) {
                    added[0] = i;
                }
            }
            return added[0] >= 0;
        });
        // Tapping a coupon row finishes the picker with a result.
        tapItem(list, added[0]);
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver the picker's result to the buy screen by itself, so it is
        // handed over with the picker's intent, result code and data. With 20 off, 99 less 20
        // gives 79, and less 58 gives 21.00.
        shadowOf(buy).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("¥21.00可用余额58.00元", text(buy, R.id.tv_papaya_card_price1));
    }
}
