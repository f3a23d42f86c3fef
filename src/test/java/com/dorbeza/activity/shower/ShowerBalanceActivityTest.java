/*
 * Exercises the shower balance screen end to end. The shower function of a gym card opens the
 * balance, and its button opens the QR screen. The code read back off that screen is posted to the
 * device endpoint as the shower device would post it. The balance is then refreshed to show the
 * deduction and the new history row, and the rules page opens from the title bar. Other tests
 * check that USER_LI's debt blocks the QR screen and leads to recharge, and that seeded older
 * records page in with onLoadMore. NATIVE graphics mode makes the drawn QR bitmap hold real pixels
 * that can be read back.
 */
package com.dorbeza.activity.shower;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.dorbeza.GymCardEntry.GYM_DONGCHENG;
import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.tapFunction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 27: the shower balance of a gym and its history; the QR code the screen draws is the one the
 * server handed out, and the shower device reading it starts a shower that the balance then shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowerBalanceActivityTest extends AppTestCase {

    /** What the shower device reads off the screen. */
    private static String shownCode(ShowerQRActivity a) throws Exception {
        final ImageView pic = (ImageView) a.findViewById(R.id.open_door_merchant_qr);
        // The decode needs a bitmap, so the condition holds only once the ImageView's drawable is
        // a BitmapDrawable rather than empty or a placeholder.
        waitFor("the shower code", () -> pic.getDrawable() instanceof BitmapDrawable);
        return shownQrCode(pic);
    }

    @Test
    public void theShowerCodeStartsAShowerThatTheBalanceShows() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        tapFunction(card(main, GYM_DONGCHENG), R.drawable.func_shower);

        final ShowerBalanceActivity balance = follow(main, ShowerBalanceActivity.class);
        // Both the balance number and the history entry are required, so that neither half of the
        // page is asserted before its data has arrived.
        waitFor("the balance", () -> "45".equals(text(balance, R.id.account_details_num))
                && screenText(balance).contains("充值60分钟"));
        assertEquals("10分钟", text(balance, R.id.shower_free_minutes));
        balance.findViewById(R.id.use_shower_btn).performClick();

        ShowerQRActivity qr = follow(balance, ShowerQRActivity.class);
        String code = shownCode(qr);
        assertTrue(code, code.startsWith("DZ1-4-"));
        // device posts the code as the shower device would, and its reply describes the account
        // after the shower.
        String shower = device("client/device/scan", code);
        // 15 minutes: the 10 free ones first, then 5 of the paid ones
        assertTrue(shower, shower.contains("\"time_left\":40") && shower.contains("\"free_time\":0"));
        // Posting the same code a second time must return code 2001, so a code is good for one
        // shower only.
        assertTrue("a code is good for one shower", device("client/device/scan", code).contains("\"code\":2001"));

        // onRefresh is called directly after the QR screen finishes, to reload the balance. The
        // expected balance is 45 - 5 = 40 minutes, and the free minutes go from 10 to 0.
        qr.finish();
        balance.onRefresh();
        waitFor("the new balance", () -> "40".equals(text(balance, R.id.account_details_num))
                && screenText(balance).contains("-5分钟"));
        assertEquals("0分钟", text(balance, R.id.shower_free_minutes));
        String page = screenText(balance);
        // The new -5 minute record must come before the older -15 minute record, which shows that
        // the history is newest first.
        assertTrue(page, page.indexOf("-5分钟") >= 0 && page.indexOf("-5分钟") < page.indexOf("-15分钟"));

        // The title bar's right text opens the rules page, which must mention the 15-minute
        // figure.
        balance.getRightTv().performClick();
        ShowerRuleActivity rules = follow(balance, ShowerRuleActivity.class);
        assertTrue(screenText(rules), screenText(rules).contains("15分钟"));
    }

    @Test
    public void aShowerDebtIsToBePaidBeforeTheNextShower() throws Exception {
        login(USER_LI);
        MainActivity main = start(MainActivity.class, null);
        tapFunction(card(main, 3), R.drawable.func_shower);

        final ShowerBalanceActivity balance = follow(main, ShowerBalanceActivity.class);
        // The debt dialog appears on its own when the balance loads, before any tap.
        waitFor("the debt", () -> dialogText().contains("您有15分钟的淋浴欠费"));
        // It is dismissed so that the dialog checked after the next tap is the one that tap
        // raised.
        ShadowDialog.getLatestDialog().dismiss();
        balance.findViewById(R.id.use_shower_btn).performClick();
        assertTrue("no shower code while in debt", dialogText().contains("欠费"));
        // Drains every intent the balance page started. None may name ShowerQRActivity, which
        // proves that the debt stopped the code from being shown.
        for (Intent i = shadowOf(balance).getNextStartedActivity(); i != null; i = shadowOf(balance).getNextStartedActivity()) {
            assertFalse(i.toString(), i.getComponent().getClassName().equals(ShowerQRActivity.class.getName()));
        }
        // The positive button of the debt dialog leads to the recharge page.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        ShowerRechargeActivity recharge = follow(balance, ShowerRechargeActivity.class);
        // USER_LI's gym charges 0.40 per minute, while GYM_DONGCHENG charges 0.50 in the recharge
        // test.
        assertEquals("0.40元/分钟", text(recharge, R.id.shower_buy_unit_price));
    }

    /** A history longer than a page: loading more adds the older records. */
    @Test
    public void loadingMoreAddsTheOlderRecords() throws Exception {
        // ten older showers besides the two of 张伟 at 东城: twelve records, two more than a page
        for (int n = 1; n <= 10; n++) {
            // insert_time dates in the year 2000 make these records older than the two existing
            // ones, so they sort to the end of the history. n from 1 to 10 gives ids 901 to 910
            // and days 11 to 20.
            ApiServer.get().store().table("shower_records").add(JSON.parseObject("{\"id\":" + (900 + n)
                    + ",\"uid\":1,\"gid\":1,\"remain\":0,\"shower\":1,\"change\":-1,\"desc\":\"淋浴1分钟\","
                    + "\"type\":\"shower\",\"insert_time\":\"2000-01-" + (10 + n) + " 10:00:00\"}"));
        }
        login(USER_ZHANG);
        // Started directly with the merchant id extra instead of through the home card.
        final ShowerBalanceActivity balance = start(ShowerBalanceActivity.class,
                new Intent().putExtra("single_card_merchant_id", GYM_DONGCHENG));
        // historyArrayList is read straight from the activity. The first page holds 10 records, so
        // reaching 12 means onLoadMore appended the remaining 2.
        waitFor("the first page", () -> balance.historyArrayList.size() == 10);
        balance.onLoadMore();
        waitFor("the next page", () -> balance.historyArrayList.size() == 12);
    }
}
