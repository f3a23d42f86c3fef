/*
 * Starts MainActivity on pager page 1, waits for the gym list, and reads it two ways. names walks
 * the adapter's XGym items, while row and find walk the child views that are actually laid out.
 * Taps go through performItemClick for list rows and performClick for anything else. The tests
 * check the list's order, the merchant id that is opened, the area filter, the follow row in the
 * stub store, the log-in gate, and a city supplied through system properties.
 */
package com.dorbeza.fragment.home;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.model.beans.XGym;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: the gym tab lists the city's gyms (following the city accepted at the first start), filters them by area and follows one from the list. */
public class TabFragmentGymTest extends AppTestCase {

    /**
     * Page index 1 is the gym tab. The wait ends once the adapter yields at least one XGym, so
     * callers always get a loaded list.
     */
    private MainActivity gymTab() throws Exception {
        final MainActivity a = start(MainActivity.class, null);
        a.setViewPagerCurrentIndex(1);
        waitFor("gym list", () -> !names(a).isEmpty());
        return a;
    }

    private static ListView list(MainActivity a) {
        return (ListView) a.findViewById(R.id.lv_gyms);
    }

    /**
     * Items that are not XGym are skipped, so the result holds gym names only, whatever else the
     * adapter contains.
     */
    private static List<String> names(MainActivity a) {
        List<String> out = new ArrayList<>();
        ListView lv = list(a);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof XGym) {
                out.add(((XGym) o).name);
            }
        }
        return out;
    }

    /** The list row showing this gym's name. */
    private static View row(MainActivity a, String name) {
        // Only rows currently laid out as children are searched, not the whole adapter, so a gym
        // scrolled out of view is not found and fails the test.
        ListView lv = list(a);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View v = lv.getChildAt(i);
            TextView tv = v.findViewById(R.id.tv_name);
            if (tv != null && name.equals(tv.getText().toString())) {
                return v;
            }
        }
        // The message carries the list's text, to show what was on screen at the time.
        throw new AssertionError("no row " + name + " in " + screenText(lv));
    }

    /** Taps the text in the visible tree (filter tabs and their lists are built in code). */
    private static void tapText(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no " + text + " in " + screenText(root));
        }
        // A row's own performClick would not reach the list's OnItemClickListener, so the row's
        // position is looked up and the list's item click is fired instead.
        if (v.getParent() instanceof ListView) {
            ListView lv = (ListView) v.getParent();
            int pos = lv.getPositionForView(v);
            lv.performItemClick(v, pos, lv.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        // Each tap is followed by a short settle, so the next tapText sees the menu the tap
        // opened.
        settle(100);
    }

    private static View find(View v, String text) {
        // Views that are INVISIBLE or GONE are skipped together with everything under them, so a
        // hidden menu with the same label cannot be hit.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is on the exact full text, not a substring.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    @Test
    public void listsTheCitysGymsNearestFirstAndOpensOne() throws Exception {
        MainActivity a = gymTab();
        // the location stand-in puts the user at the centre of Beijing; the Shanghai gym is not listed
        assertEquals("[东城健身中心, 西单瑜伽馆, 国贸力量工厂, 三里屯舞蹈工作室, 中关村游泳馆]", names(a).toString());
        ListView lv = list(a);
        View row = row(a, "西单瑜伽馆");
        int pos = lv.getPositionForView(row);
        // performItemClick with the row's real position and id drives the list's item listener the
        // way a tap would.
        lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
        Intent next = nextStarted(a);
        assertEquals(MerchantActivity.class.getName(), next.getComponent().getClassName());
        // The merchant id arrives as a Serializable Long, and 3L is the id expected for this gym.
        assertEquals(3L, next.getSerializableExtra("single_card_merchant_id"));
    }

    @Test
    public void filtersByBusinessArea() throws Exception {
        final MainActivity a = gymTab();
        View filter = a.findViewById(R.id.filter_view);
        // The area menu opens first, then a district, then an area within it; each step needs the
        // menu the step before showed.
        tapText(filter, "全部商圈");
        tapText(filter, "朝阳区");
        tapText(filter, "三里屯");
        // The list changes after the last tap, so the test waits until exactly one gym remains
        // instead of checking at once.
        waitFor("filtered list", () -> names(a).size() == 1);
        assertEquals("[三里屯舞蹈工作室]", names(a).toString());
    }

    @Test
    public void followsAGymFromTheList() throws Exception {
        login(USER_ZHANG);
        final MainActivity a = gymTab();
        row(a, "西单瑜伽馆").findViewById(R.id.tv_care).performClick();
        // row is looked up again on every check because the list may rebuild its row views after
        // the follow.
        waitFor("followed", () -> "已关注".equals(((TextView) row(a, "西单瑜伽馆").findViewById(R.id.tv_care)).getText().toString()));
        boolean stored = false;
        for (Object o : ApiServer.get().store().table("gym_follows")) {
            JSONObject f = (JSONObject) o;
            // |= keeps the flag once any row matches user 1 and gym 3, whatever rows follow.
            stored |= f.getLongValue("uid") == 1 && f.getLongValue("gid") == 3;
        }
        assertTrue("the server keeps the follow", stored);
    }

    @Test
    public void followingWhenLoggedOutAsksToLogIn() throws Exception {
        MainActivity a = gymTab();
        row(a, "西单瑜伽馆").findViewById(R.id.tv_care).performClick();
        settle(100);
        assertEquals(PhoneConfirmActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void followsTheCityAcceptedAtTheFirstStart() throws Exception {
        // The properties are set before gymTab starts the activity, and they are cleared in
        // finally so no later test inherits them.
        System.setProperty("card.location.city", "上海市");
        System.setProperty("card.location.lat", "31.23");
        System.setProperty("card.location.lng", "121.45");
        try {
            final MainActivity a = gymTab();
            waitFor("the city prompt", () -> dialogText().contains("上海"));
            // Accepting the city prompt must switch the list to that city's gyms and update
            // tv_city.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
            waitFor("Shanghai's gyms", () -> "[静安健身会所]".equals(names(a).toString()));
            assertTrue(text(a, R.id.tv_city), text(a, R.id.tv_city).contains("上海"));
        } finally {
            System.clearProperty("card.location.city");
            System.clearProperty("card.location.lat");
            System.clearProperty("card.location.lng");
        }
    }
}
