/*
 * Opens ClassInfoActivity with the extras the gyms-with-classes list passes and drives its single
 * booking button through two flows. One cancels a seeded booking and checks the order's status on
 * the server; the other pays for a personal class and checks the trade order's fee. A third test
 * checks that CardClass keeps the order code and expiry flag parsed from a class order's JSON.
 * Every wait ticks LooperClock so queued work and server replies get to run between polls.
 */
package com.dorbeza.activity;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.dorbeza.AppTestCase;
import com.dorbeza.LooperClock;
import com.dorbeza.model.CardClass;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 20, 21: a booked XX-card class, opened as the gyms-with-classes list opens it, is cancelled from its page; a personal class is paid in yuan. */
public class ClassInfoActivityTest extends AppTestCase {

    /** The class page as the gyms-with-classes list opens it, for a class at 东城健身中心 (gym 1). */
    private ClassInfoActivity classPage(String classId) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ClassInfoActivity.class);
        // Unlike the class list's intent in BookClassListActivityTest, this one carries the
        // merchant id and no classType.
        i.putExtra("single_card_merchant_id", 1L);
        i.putExtra("card_merchant_select_date", new Date());
        i.putExtra("single_card_class_id", classId);
        return start(ClassInfoActivity.class, i);
    }

    @Test
    public void aBookedClassIsCancelledFromItsPage() throws Exception {
        login(USER_ZHANG);
        // his seeded booking (order 7001) of 燃脂单车 (class 101) at 东城健身中心, today
        ClassInfoActivity a = classPage("101");
        waitFor("the booked class", () -> LooperClock.tick() && "取消预约".equals(text(a, R.id.tv_bug_now)));
        a.findViewById(R.id.tv_bug_now).performClick();
        waitFor("the cancel dialog", () -> LooperClock.tick() && !dialogText().isEmpty());
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.dialog_positive).performClick();
        // The server marks the cancelled order 7001 with status 2; find still returns the row, so
        // only its status changes.
        waitFor("cancelled", () -> LooperClock.tick()
                && ApiServer.get().store().find("orders", "id", 7001).getIntValue("status") == 2);
        waitFor("bookable again", () -> LooperClock.tick() && "立即预约".equals(text(a, R.id.tv_bug_now)));
    }

    @Test
    public void aPersonalClassIsPaidAtItsPrice() throws Exception {
        login(USER_ZHANG);
        // 私教体验课 (class 105) at 东城健身中心, ¥199
        ClassInfoActivity a = classPage("105");
        waitFor("the class", () -> LooperClock.tick() && "立即预约".equals(text(a, R.id.tv_bug_now)));
        a.findViewById(R.id.tv_bug_now).performClick();
        waitFor("the pay dialog", () -> LooperClock.tick() && !dialogText().isEmpty());
        // The pay dialog shows the class price with two decimals.
        assertTrue(dialogText(), dialogText().contains("¥199.00"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // total_fee is counted in fen: ¥199.00 times 100 is 19900, so this matches the order to
        // the price shown in the dialog.
        waitFor("the order", () -> LooperClock.tick() && ApiServer.get().rows("trade_orders").stream()
                .anyMatch(t -> t.getLongValue("course_id") == 105 && t.getIntValue("total_fee") == 19900));
    }

    @Test
    public void aClassOrderKeepsItsCodeAndExpiry() {
        CardClass c = new CardClass("105");
        // The JSON carries only the fields under test; is_expired is read back through isExpired
        // and order_code through getOrderCode.
        c.setClassOrder(JSON.parseObject("{\"id\":7001,\"is_expired\":true,\"order_code\":\"A7001\"}"));
        assertEquals("A7001", c.getClassOrder().getOrderCode());
        assertTrue(c.getClassOrder().isExpired());
    }
}
