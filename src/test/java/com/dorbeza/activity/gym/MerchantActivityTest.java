/*
 * Opens the gym page with a date and a gym id as extras, then checks its header, its three tab
 * lists, following, binding from the more menu, and a gym id the server lacks. Every page opened
 * here is kept in opened so it can be unregistered from the default EventBus after each test.
 * Before each test, any gym page still registered is unregistered by reading the bus's private
 * subscriber map. advance moves the main looper's clock so delayed posts run, and stored scans a
 * server table under the store's lock to confirm a write.
 */
package com.dorbeza.activity.gym;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: a gym's page with its moments, members and membership cards; follow it, bind it. */
public class MerchantActivityTest extends AppTestCase {

    /**
     * Pages started by this class's tests, kept so that stopListening unregisters exactly these
     * from the bus.
     */
    private final List<MerchantActivity> opened = new ArrayList<>();

    /** Opens the page as the gym list does. */
    private MerchantActivity open(long gid) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MerchantActivity.class);
        i.putExtra("card_merchant_select_date", new Date());
        i.putExtra("single_card_merchant_id", gid);
        MerchantActivity a = start(MerchantActivity.class, i);
        opened.add(a);
        return a;
    }

    /**
     * A gym page left open by an earlier test (of any class) would hear this one's events: each page
     * fetches its gym again when any page's fragment attaches and shows whichever gym comes back.
     */
    @Before
    public void closeEarlierPages() throws Exception {
        // The bus offers no public list of its subscribers, so the private map is read by
        // reflection; this relies on a field named typesBySubscriber existing in the EventBus
        // build in use.
        Field f = EventBus.class.getDeclaredField("typesBySubscriber");
        f.setAccessible(true);
        // The keys are copied into a new list first, because unregister removes entries from this
        // same map and removing while iterating the live key set would throw a
        // ConcurrentModificationException.
        for (Object subscriber : new ArrayList<Object>(((Map<?, ?>) f.get(EventBus.getDefault())).keySet())) {
            if (subscriber instanceof MerchantActivity) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
    }

    @After
    public void stopListening() {
        // Only pages still registered are unregistered, so a page that has already left the bus is
        // skipped.
        for (MerchantActivity a : opened) {
            if (EventBus.getDefault().isRegistered(a)) {
                EventBus.getDefault().unregister(a);
            }
        }
    }

    /** Lets the app's delayed posts run (the moments list is filled 180 ms after its answer). */
    public static void advance(long ms) {
        // idleFor runs every task posted to the main looper whose time falls within ms; for
        // example, advance(200) lets a post delayed by 180 ms run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns true as soon as any row of the named table has both the given uid and gid, compared
     * as longs; an empty or missing match gives false. The scan holds the store's monitor so that
     * server code locking the same object cannot change the table mid-loop.
     */
    static boolean stored(String table, long uid, long gid) {
        synchronized (ApiServer.get().store()) {
            for (Object o : ApiServer.get().store().table(table)) {
                JSONObject r = (JSONObject) o;
                if (r.getLongValue("uid") == uid && r.getLongValue("gid") == gid) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void showsTheGymWithItsMomentsMembersAndCards() throws Exception {
        final MerchantActivity a = open(3);
        waitFor("the gym", () -> "西单瑜伽馆".equals(text(a, R.id.merchant_name)));
        // Each poll first moves the clock 200 ms, so the lists filled by delayed posts get their
        // chance to run between checks.
        waitFor("the three tabs' lists", () -> {
            advance(200);
            String s = screenText(a);
            // moments (posts of the gym), members (ranked by check-ins) and the gym's membership cards
            return s.contains("周末一起来练瑜伽吧") && s.contains("李娜") && s.contains("20次卡");
        });
        assertEquals("北京市西城区西单北大街120号", text(a, R.id.merchant_detail_address));
    }

    @Test
    public void followsTheGym() throws Exception {
        login(USER_ZHANG);
        final MerchantActivity a = open(3);
        // Waiting for the not-followed label also shows that the gym info has arrived, so the
        // click that follows acts on a loaded page.
        waitFor("the gym", () -> "+ 关注".equals(text(a, R.id.merchant_care)));
        a.findViewById(R.id.merchant_care).performClick();
        waitFor("followed", () -> "已关注".equals(text(a, R.id.merchant_care)));
        // After logging in this user, the test expects the follow row under uid 1 and gym 3.
        assertTrue(stored("gym_follows", 1, 3));
    }

    @Test
    public void followingAsksToLogInFirst() throws Exception {
        final MerchantActivity a = open(3);
        waitFor("the gym", () -> "+ 关注".equals(text(a, R.id.merchant_care)));
        a.findViewById(R.id.merchant_care).performClick();
        // Without a login, the click starts the phone confirmation screen instead of sending a
        // follow.
        assertEquals(PhoneConfirmActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void bindsTheGymFromTheMoreMenu() throws Exception {
        login(USER_ZHANG);
        final MerchantActivity a = open(3);
        waitFor("the gym", () -> "西单瑜伽馆".equals(text(a, R.id.merchant_name)));
        // The more menu opens a dialog whose middle button binds the gym; once bound, the same
        // menu should offer unbinding instead.
        a.findViewById(R.id.right_layout).performClick();
        assertTrue(dialogText(), dialogText().contains("绑定场馆"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ui_dialog_middle).performClick();
        waitFor("bound", () -> stored("bindings", 1, 3));
        // Gives the page time to take in the bind answer before the menu is opened again.
        settle(200);
        a.findViewById(R.id.right_layout).performClick();
        assertTrue(dialogText(), dialogText().contains("解除绑定"));
    }

    @Test
    public void aGymTheServerDoesNotKnowShowsNothing() throws Exception {
        // 999 is a gym id with no row on the server.
        final MerchantActivity a = open(999);
        settle(500);
        // the info request is refused (404): the page keeps its empty header and stays open
        assertEquals("", text(a, R.id.merchant_name));
        assertFalse(a.isFinishing());
    }

    @Test
    public void theAddressOfAGymNotYetKnownDoesNothing() throws Exception {
        final MerchantActivity a = open(999);
        settle(500);
        // Tapping the address before any gym info has loaded must leave the page open.
        a.findViewById(R.id.merchant_detail_address).performClick();
        assertFalse(a.isFinishing());
    }
}
