/*
 * Reaches the year cards two ways. As USER_LI, the path runs from the Me tab's message button
 * through the sign-in message to a card's page and its description screen. As USER_ZHANG, the
 * screen opens directly for merchant "1"; the year card is picked, then the season card. The
 * season card's price must carry none of the year card's coupon. withText finds a shown text view
 * by its exact text.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.circle.MessageActivity;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.dorbeza.GymCardEntry.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 17: a sign-in message leads to the gym's year cards, one card's page and its description. */
public class YearCardActivityTest extends AppTestCase {

    /**
     * Depth-first search of the view tree for the first shown TextView whose text equals text
     * exactly; null if none is found.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = withText(((ViewGroup) v).getChildAt(i), text);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void theSignInMessageOpensTheGymsYearCards() throws Exception {
        login(USER_LI);
        MainActivity main = start(MainActivity.class, null);
        main.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_USER);
        settle(300);
        main.findViewById(R.id.iv_title_right_system_msg).performClick();
        final MessageActivity messages = follow(main, MessageActivity.class);
        waitFor("the sign-in message", () -> withText(messages.getWindow().getDecorView(), "续办场馆年卡更划算，查看详情") != null);
        withText(messages.getWindow().getDecorView(), "续办场馆年卡更划算，查看详情").performClick();

        final YearCardActivity cards = follow(messages, YearCardActivity.class);
        waitFor("the gym's cards", () -> screenText(cards).contains("西单瑜伽次卡"));
        ListView list = (ListView) cards.findViewById(R.id.card_year_or_other_list);
        // Taps the first row; the card's page counts as loaded once its total price reads ¥1200.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the card's page", () -> "¥1200".equals(text(cards, R.id.year_card_total_price_num)));
        cards.findViewById(R.id.year_card_desc_and_exchange_layout).performClick();
        YearCardDescActivity desc = follow(cards, YearCardDescActivity.class);
        assertTrue(screenText(desc), screenText(desc).contains("任意团课20次"));
        assertEquals("下单→预约课程", text(desc, R.id.tv_year_card_exchange));
    }

    @Test
    public void aSecondCardDoesNotKeepTheFirstCardsCoupon() throws Exception {
        login(USER_ZHANG);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), YearCardActivity.class);
        i.putExtra("single_card_merchant_id", "1");
        final YearCardActivity cards = start(YearCardActivity.class, i);
        waitFor("the gym's cards", () -> screenText(cards).contains("东城健身季卡"));
        ListView list = (ListView) cards.findViewById(R.id.card_year_or_other_list);
        // The year card is picked first, then the season card. Each pass taps the first laid-out
        // row whose text holds the card's name.
        for (String card : new String[] {"东城健身年卡", "东城健身季卡"}) {
            // Lets the list lay out again, after the back press, before its rows are searched.
            settle(100);
            for (int k = 0; k < list.getChildCount(); k++) {
                if (screenText(list.getChildAt(k)).contains(card)) {
                    list.performItemClick(list.getChildAt(k), k, k);
                    break;
                }
            }
            // The latest dialog, labelled here as the coupons, must no longer be showing before
            // the price is read.
            waitFor("the coupons", () -> !ShadowDialog.getLatestDialog().isShowing());
            if (card.endsWith("年卡")) {
                // the year card's own coupon takes 100 off
                assertEquals("¥1199", text(cards, R.id.year_card_total_price_num));
                // Back leaves the year card's page for the list, so the season card can be tapped
                // on the next pass.
                cards.onBackPressed();
            }
        }
        // The season card's price, with no trace of the 100 taken off by the year card's coupon.
        assertEquals("¥499", text(cards, R.id.year_card_total_price_num));
    }
}
