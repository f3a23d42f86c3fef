/*
 * Covers membership-class booking from the gym card: the class list opens a class page, and on
 * that page one button books and cancels. Each step is checked twice, in the button text and in
 * the orders table of the ApiServer store, read through bookings(). Two more users hit the
 * server's refusals; each test checks the dialog the refusal ends in and that no booking was
 * stored. Every wait ticks LooperClock before it reads the screen or the store, so queued work and
 * replies get to run between polls.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.LooperClock;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.dorbeza.GymCardEntry.GYM_DONGCHENG;
import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.tapFunction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 20: book or cancel a membership class at a gym, from the gym card's class list; the server's
 * refusals 11 (card not activated) and 12 (no card) end in the screen's dialogs.
 */
public class BookClassListActivityTest extends AppTestCase {

    /** Seeded membership classes of gym 1: 103 today, 104 tomorrow. */
    private static final String TOMORROWS_CLASS = "104";

    /** The user's booked (status 0) orders of a class on the server. */
    private static List<JSONObject> bookings(long uid, long course) {
        // Reads the server's store directly, so the test checks what was stored and not only what
        // the screen shows; only rows with status 0 count, so an order with any other status drops
        // out.
        List<JSONObject> out = new ArrayList<>();
        // Holding the store's monitor during the loop keeps other code that locks the store from
        // changing the table while it is walked.
        synchronized (ApiServer.get().store()) {
            for (Object o : ApiServer.get().store().table("orders")) {
                JSONObject r = (JSONObject) o;
                if (r.getLongValue("uid") == uid && r.getLongValue("course_id") == course && r.getIntValue("status") == 0) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** The class page as the list opens it for a membership class on the chosen day. */
    private static ClassInfoActivity classPage(String id, Date day) {
        // These extras match what the class list sends for a membership class, as the first test
        // asserts on single_card_class_id and classType 1.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ClassInfoActivity.class);
        i.putExtra("single_card_class_id", id);
        i.putExtra("card_merchant_select_date", day);
        i.putExtra("classType", 1);
        return start(ClassInfoActivity.class, i);
    }

    private static Date tomorrow() {
        // Twenty-four hours from now, which lands on the day class 104 is seeded for.
        return new Date(System.currentTimeMillis() + 24L * 3600 * 1000);
    }

    @Test
    public void theGymsClassListOpensAClass() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        tapFunction(card(main, GYM_DONGCHENG), R.drawable.func_order_project);
        BookClassListActivity a = follow(main, BookClassListActivity.class);
        // The condition ticks LooperClock before each read of the screen, so queued work and the
        // list's reply can run between polls.
        waitFor("today's classes", () -> LooperClock.tick() && screenText(a).contains("普拉提"));
        ListView list = (ListView) a.findViewById(R.id.lv_content);
        // Position 1 is the row for class 103, as the extras asserted below confirm.
        list.performItemClick(null, 1, 1);
        Intent next = nextStarted(a);
        assertEquals(ClassInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("103", next.getStringExtra("single_card_class_id"));
        assertEquals(1, next.getIntExtra("classType", 0));
    }

    @Test
    public void bookAndCancelAClass() throws Exception {
        login(USER_ZHANG);
        ClassInfoActivity a = classPage(TOMORROWS_CLASS, tomorrow());
        // The button reads 立即预约 only once the class has loaded and is not booked, so this also
        // confirms the user has no booking of class 104 yet.
        waitFor("the class", () -> LooperClock.tick() && "立即预约".equals(text(a, R.id.tv_bug_now)));
        // the day once, with its year: 2026年12月18日 12:00-12:45
        assertEquals(new java.text.SimpleDateFormat("yyyy年MM月dd日").format(tomorrow()) + " 12:00-12:45",
                text(a, R.id.fit_pro_time));
        a.findViewById(R.id.tv_bug_now).performClick();
        // The booking is checked on the server first and on the button next; either one alone
        // could pass while the other still lags.
        waitFor("booking", () -> LooperClock.tick() && bookings(1, 104).size() == 1);
        waitFor("booked", () -> LooperClock.tick() && "取消预约".equals(text(a, R.id.tv_bug_now)));
        a.findViewById(R.id.tv_bug_now).performClick();
        // Cancelling asks for confirmation first; the dialog is detected by its non-empty text,
        // and clickDialogPositive confirms it.
        waitFor("the cancel dialog", () -> LooperClock.tick() && !dialogText().isEmpty());
        clickDialogPositive();
        // The result empties whether the row is deleted or its status leaves 0.
        waitFor("cancelled", () -> LooperClock.tick() && bookings(1, 104).isEmpty());
        waitFor("bookable again", () -> LooperClock.tick() && "立即预约".equals(text(a, R.id.tv_bug_now)));
    }

    @Test
    public void withoutACardTheServerRefusesWithCode12() throws Exception {
        // The server refuses this user with code 12, and the dialog it ends in offers 立即购买.
        login(USER_LI);
        ClassInfoActivity a = classPage(TOMORROWS_CLASS, tomorrow());
        waitFor("the class", () -> LooperClock.tick() && "立即预约".equals(text(a, R.id.tv_bug_now)));
        a.findViewById(R.id.tv_bug_now).performClick();
        waitFor("refusal", () -> LooperClock.tick() && dialogText().contains("立即购买"));
        assertTrue(dialogText().contains("请先购买该场馆的会员卡"));
        // The uids 1, 2 and 3 given to bookings() are those of the users each test logs in.
        assertTrue(bookings(2, 104).isEmpty());
    }

    @Test
    public void anUnactivatedCardIsRefusedWithCode11() throws Exception {
        login(USER_WANG);
        ClassInfoActivity a = classPage(TOMORROWS_CLASS, tomorrow());
        waitFor("the class", () -> LooperClock.tick() && "立即预约".equals(text(a, R.id.tv_bug_now)));
        a.findViewById(R.id.tv_bug_now).performClick();
        waitFor("refusal", () -> LooperClock.tick() && dialogText().contains("我知道了"));
        assertTrue(dialogText().contains("尚未激活"));
        // Code 11 only shows a dialog; the class page stays open.
        assertFalse(a.isFinishing());
        assertTrue(bookings(3, 104).isEmpty());
    }

    private static void clickDialogPositive() {
        // Searches the decor view of the latest dialog for dialog_positive and clicks it, the same
        // lookup ClassInfoActivityTest uses for its cancel dialog.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewById(R.id.dialog_positive).performClick();
    }
}
