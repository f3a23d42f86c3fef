/*
 * Follows a shower recharge from the balance page. The test picks the second time option, checks
 * the minutes and the total price, chooses the second way to pay and submits. showerOrders then
 * reads trade_orders, keeping only shower orders of uid 1. The test checks the order's pay type,
 * its fee in fen and its unpaid status, and that the account's time_left is unchanged. Last, the
 * title bar's right text opens the purchase warning page.
 */
package com.dorbeza.activity.shower;

import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;

import java.util.List;

import static com.dorbeza.GymCardEntry.GYM_DONGCHENG;
import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.tapFunction;
import static com.dorbeza.GymCardEntry.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 28: recharging the shower time from the balance page; the chosen minutes at the gym's unit price
 * make an order for the chosen way to pay, which the payment stand-ins leave unpaid.
 */
public class ShowerRechargeActivityTest extends AppTestCase {

    @Test
    public void sixtyMinutesByWeChatMakeAnUnpaidOrder() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        tapFunction(card(main, GYM_DONGCHENG), R.drawable.func_shower);
        final ShowerBalanceActivity balance = follow(main, ShowerBalanceActivity.class);
        waitFor("the balance", () -> "45".equals(text(balance, R.id.account_details_num)));
        balance.findViewById(R.id.shower_buy_btn).performClick();

        ShowerRechargeActivity recharge = follow(balance, ShowerRechargeActivity.class);
        assertEquals("0.50元/分钟", text(recharge, R.id.shower_buy_unit_price));
        // Grid position 1 is the 60-minute option, and 60 × 0.50 = 30.00, which matches the total
        // price asserted below.
        tapItem((GridView) recharge.findViewById(R.id.time_grid_view), 1);
        assertEquals("60", text(recharge, R.id.shower_buy_minute));
        assertEquals("30.00元", text(recharge, R.id.shower_buy_total_price));
        ((ListView) recharge.findViewById(R.id.pay_way_list)).getChildAt(1).performClick();
        recharge.findViewById(R.id.account_add_btn).performClick();

        // The order row appears on the server before the page has handled the reply. settle gives
        // the page time to do so before it is checked as still open.
        waitFor("the order", () -> !showerOrders().isEmpty());
        settle(300);
        JSONObject order = showerOrders().get(0);
        assertEquals("wechat", order.getString("pay_type"));
        // total_fee is in fen: 30.00 yuan × 100 = 3000.
        assertEquals(3000, order.getIntValue("total_fee"));
        assertEquals(0, order.getIntValue("status"));
        assertFalse("an unpaid recharge leaves the page open", recharge.isFinishing());
        // time_left stays at 45 because an unpaid order adds no minutes to the account.
        assertEquals(45, ApiServer.get().store().find("shower_accounts", "uid", 1).getIntValue("time_left"));

        recharge.getRightTv().performClick();
        ShowerBuyWarnActivity warn = follow(recharge, ShowerBuyWarnActivity.class);
        assertTrue(screenText(warn), screenText(warn).contains("不可退款"));
    }

    private static List<JSONObject> showerOrders() {
        List<JSONObject> rows = ApiServer.get().rows("trade_orders");
        // Drops every row that is not a shower order of uid 1, leaving only this test's recharge
        // orders.
        rows.removeIf(r -> r.getLongValue("uid") != 1 || !"shower".equals(r.getString("item_type")));
        return rows;
    }
}
