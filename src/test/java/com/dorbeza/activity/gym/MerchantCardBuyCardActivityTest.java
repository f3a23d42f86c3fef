/*
 * Follows one path from the home screen's gym card through renewal. The renew button opens the
 * gym's card list, and the first card opens its page. That page opens its description and then the
 * pay dialog, where choosing wechat and confirming ends with a toast and an unpaid order.
 * lastTrade reads the newest trade order, and withText finds the view to click by its exact text.
 */
package com.dorbeza.activity.gym;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.YearCardActivity;
import com.dorbeza.activity.YearCardDescActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.view.MerchantCardView;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 16: a gym card about to run out offers renewal; the gym's cards lead to a card's page, its
 * description, and paying for it, which WeChat can't do here: the order stays unpaid.
 */
public class MerchantCardBuyCardActivityTest extends AppTestCase {

    /** The seeded yoga gym, where 李娜's bound card has two days left (stubs/server/data/bindings.json). */
    private static final long GYM_XIDAN = 3;

    /**
     * Returns the last row of trade_orders in iteration order, or null when the table is empty;
     * the test takes that last row to be the order just created.
     */
    private static JSONObject lastTrade() {
        JSONObject last = null;
        for (JSONObject t : ApiServer.get().rows("trade_orders")) {
            last = t;
        }
        return last;
    }

    /**
     * Depth-first search from v for the first TextView whose whole text equals text, returning
     * null when none matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = withText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    @Test
    public void renewsTheGymCardWithAYearCardLeftUnpaid() throws Exception {
        // 李娜's seeded card of the yoga gym runs out in two days
        login(USER_LI);
        MainActivity main = start(MainActivity.class, null);
        MerchantCardView gymCard = card(main, GYM_XIDAN);
        gymCard.findViewById(R.id.vip_renew_btn).performClick();
        final MerchantCardBuyCardActivity buy = follow(main, MerchantCardBuyCardActivity.class);
        waitFor("the gym's cards", () -> screenText(buy).contains("西单瑜伽次卡"));
        ListView cards = (ListView) buy.findViewById(R.id.fragment_card_year_or_other_list);
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        final YearCardActivity year = follow(buy, YearCardActivity.class);
        waitFor("the card", () -> screenText(year).contains("¥1200"));

        year.findViewById(R.id.year_card_desc_and_exchange_layout).performClick();
        YearCardDescActivity desc = follow(year, YearCardDescActivity.class);
        assertTrue(screenText(desc), screenText(desc).contains("任意团课20次"));

        year.findViewById(R.id.year_card_buy_now).performClick();
        waitFor("the pay choice", () -> dialogText().contains("微信支付"));
        Dialog d = ShadowDialog.getLatestDialog();
        View wechat = withText(d.getWindow().getDecorView(), "微信支付");
        // The matched label need not take clicks itself, so the loop climbs to its nearest
        // clickable ancestor, the row that selects this pay option.
        while (!wechat.isClickable()) {
            wechat = (View) wechat.getParent();
        }
        wechat.performClick();
        d.findViewById(R.id.dialog_positive).performClick();
        waitFor("WeChat's answer", () -> lastToast().contains("未安装微信"));
        // Status 0 marks the order as unpaid: it was created with its item and pay type, but no
        // payment was recorded.
        JSONObject t = lastTrade();
        assertEquals("year_card", t.getString("item_type"));
        assertEquals("wechat", t.getString("pay_type"));
        assertEquals(0, t.getIntValue("status"));
    }
}
