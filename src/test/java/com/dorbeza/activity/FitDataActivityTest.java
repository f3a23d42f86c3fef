/*
 * Drives the fit-data screens end to end, starting from the home screen's card pager, finding and
 * clicking the visible detail icon and building FitDataActivity from the intent that click starts.
 * Each later page is reached the same way: click an arrow or button, take the next started intent
 * and build that activity from it, then poll until its texts arrive. The private helpers walk the
 * view tree depth-first to find shown views and chart values. The second test rebuilds the week
 * fragment's view and destroys the activity while loads may still be pending, and passes as long
 * as nothing throws during the later settle.
 */
package com.dorbeza.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.dorbeza.AppTestCase;
import com.dorbeza.view.FitDataDetailChart;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 32: the fit-data pages opened from the home card's today view: this week, history and this month's
 * rank, each opening its detail, and sharing the rank.
 */
public class FitDataActivityTest extends AppTestCase {

    /**
     * The id must name a TextView; String.valueOf turns a null text into the string "null" instead
     * of throwing.
     */
    private static String text(View root, int id) {
        return String.valueOf(((android.widget.TextView) root.findViewById(id)).getText());
    }

    /** Whether an activity of this class was started (other screens, e.g. the ads, start meanwhile). */
    private static boolean started(android.app.Activity from, Class<?> cls) {
        // Intents are consumed one by one until a match or until the queue is empty, so any
        // intents before the match are gone for later nextStarted calls.
        for (Intent i = nextStarted(from); i != null; i = nextStarted(from)) {
            if (cls.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The share icon of today's data where a card shows it. */
    private static View shownDetail(View v) {
        // The view itself is checked before its children, and isShown is false if any ancestor is
        // hidden, so icons on hidden parts of a card are skipped.
        if (v.getId() == R.id.fit_data_iv_detail && v.isShown()) {
            return v;
        }
        // The instanceof test sits in the loop condition, so a plain View simply runs no
        // iterations.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shownDetail(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The largest bar share among the shown detail charts. */
    private static float shownChartPercent(View v) {
        // A view that is not a shown chart counts as 0, and the max over children follows; with
        // shown charts at 0.3 and 0.7 the result is 0.7, and 0 means no shown chart has a bar.
        float found = v instanceof FitDataDetailChart && v.isShown() ? ((FitDataDetailChart) v).getPercent() : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = Math.max(found, shownChartPercent(((ViewGroup) v).getChildAt(i)));
        }
        return found;
    }

    @Test
    public void pagesShowTheWeekHistoryAndRankAndOpenTheirDetails() throws Exception {
        login(USER_ZHANG);
        MainActivity m = start(MainActivity.class, null);
        ViewGroup pager = m.findViewById(R.id.merchant_home_card_viewpager);
        // The pager gets children only after the home cards load, so searching for the icon before
        // this would find nothing.
        waitFor("home cards", () -> pager.getChildCount() > 0);
        waitFor("today's data on a card", () -> shownDetail(pager) != null);
        // The click must make FitDataActivity the very next started intent, which the following
        // assert checks.
        shownDetail(pager).performClick();
        Intent open = nextStarted(m);
        assertEquals(FitDataActivity.class.getName(), open.getComponent().getClassName());

        // Started intents are only recorded, not launched, so the activity is built by hand from
        // the captured intent.
        FitDataActivity f = Robolectric.buildActivity(FitDataActivity.class, open).setup().get();
        // All three pages must have loaded in the same poll: history count, week energy with its
        // unit suffix, and the rank tip.
        waitFor("the pages' data", () -> text(f, R.id.tv_history_sum).equals("3")
                && text(f, R.id.tv_fit_data_week_energy).endsWith("千卡")
                && text(f, R.id.tv_rank_num_tip).contains("超过"));
        // Kept so the detail page can be checked to show exactly the same week total.
        String weekEnergy = text(f, R.id.tv_fit_data_week_energy);

        f.findViewById(R.id.iv_fit_data_week_arrow).performClick();
        FitDataDetailActivity d = Robolectric.buildActivity(FitDataDetailActivity.class, nextStarted(f)).setup().get();
        waitFor("this week's detail", () -> text(d, R.id.tv_fit_detail_energy).equals(weekEnergy));
        // The whole decor view is searched, so any shown chart with a positive bar satisfies the
        // wait.
        waitFor("this week's bar", () -> shownChartPercent(d.getWindow().getDecorView()) > 0);
        d.findViewById(R.id.tv_fit_detail_unit_month).performClick();
        // After switching to months the range must start on day 01 of a month: a four-digit year,
        // two-digit month, then "-01 - " and any end.
        waitFor("this month's detail", () -> text(d, R.id.tv_fit_detail_date_range).matches("\\d{4}-\\d\\d-01 - .*"));

        f.findViewById(R.id.iv_fit_data_history_arrow).performClick();
        HistoryDetailActivity h = Robolectric.buildActivity(HistoryDetailActivity.class, nextStarted(f)).setup().get();
        waitFor("the history detail", () -> screenText(h).contains("累计运动3次，去过2家场馆"));
        assertEquals("张伟", text(h, R.id.tv_history_user_name));

        f.findViewById(R.id.fit_data_iv_share).performClick();
        // Gives the share dialog time to be created before the latest dialog is read.
        settle(100);
        // getLatestDialog returns the most recently created dialog, so it must be read before
        // anything else opens one.
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        assertTrue(screenText(share.getWindow().getDecorView()).contains("分享我的排名"));
        share.findViewById(R.id.iv_weibo).performClick();
        // started() skips past other screens started in between, such as ads.
        assertTrue("the image goes to the Weibo share screen", started(f, ShareResponseActivity.class));
    }

    @Test
    public void leavingBeforeTheWeekArrivesIsHarmless() throws Exception {
        login(USER_ZHANG);
        ActivityController<FitDataActivity> c = Robolectric.buildActivity(FitDataActivity.class).setup();
        // Lets the first loads begin before the week fragment is rebuilt.
        settle(500);
        // the week page's view is built again, as a pager does, which fetches the week again
        FragmentManager fm = c.get().getSupportFragmentManager();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // position 1 is the week page.
        Fragment week = fm.findFragmentByTag("android:switcher:" + R.id.fit_data_viewpager + ":1");
        // Detaching and then reattaching with commitNow destroys and rebuilds the fragment's view
        // at once, which issues the week request again.
        fm.beginTransaction().detach(week).commitNow();
        fm.beginTransaction().attach(week).commitNow();
        // The activity is torn down while that repeated request may still be in flight.
        c.pause().stop().destroy();
        // Lets late responses arrive after destruction; the test fails only if handling them
        // throws.
        settle(1000);
    }
}
