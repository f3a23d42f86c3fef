/*
 * Checks the home card's today view by driving the real request path and the real views. Helpers
 * post a door scan to the server to start a workout, find a gym's home card by its leading text,
 * and find or click views and dialogs by the text they show. The first test enters gym 1 and
 * finishes the workout through the confirm dialog. It then expects the share dialog, a finished
 * fit_records row and the card's check-in count, and shares to Weibo. The second test zeroes the
 * user's height and weight on the server and expects the improve-info warning.
 */
package com.dorbeza.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.ShareResponseActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 31: today's workout on the home card: the timer's finish button, finishing, sharing the result. */
public class FitDataTodayViewTest extends AppTestCase {

    /** The user passes the door of gym 1 (东城健身中心), as its door device reports it: a workout starts. */
    public static void enterGym1() throws Exception {
        passDoorOfGym1(1);
    }

    /** The user passes the door of gym 1: action 1 in (a workout starts), 2 out (it ends). */
    public static void passDoorOfGym1(int action) throws Exception {
        // A one-slot array, because the anonymous delegate can only write through an effectively
        // final local; the delegate sets the slot and waitFor polls it.
        final boolean[] done = new boolean[1];
        UrlRequest r = new UrlRequest("client/gym/1/scan-qrcode");
        r.addPostParam("qrcode", "DOOR-1");
        // The door action goes as a post parameter beside the door's QR code, both to gym 1's scan
        // endpoint.
        r.addPostParam("action", action);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                done[0] = true;
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                // Throws instead of setting done, so a refused door is never taken as a completed
                // scan.
                throw new AssertionError("door refused: " + errorString);
            }
        });
        r.start();
        waitFor("entering the gym", () -> done[0]);
    }

    /** The today view on the home card of the gym with this name. */
    public static FitDataTodayView todayViewOf(MainActivity m, String gymName) {
        ViewGroup pager = m.findViewById(R.id.merchant_home_card_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages match on the start of their screen text, so the gym's name must lead its
            // card's text. A name that is a prefix of another gym's name matches whichever page
            // comes first.
            if (screenText(page).startsWith(gymName)) {
                return (FitDataTodayView) page.findViewById(R.id.fragment_home_card_fit_data_layout);
            }
        }
        // Fails loudly when no page matches, so callers never receive null.
        throw new AssertionError("no home card of " + gymName);
    }

    /** Clicks the visible view showing exactly this text under root. */
    public static void clickText(View root, String text) {
        View v = byText(root, text);
        assertNotNull("no " + text, v);
        v.performClick();
    }

    private static View byText(View v, String text) {
        // Views that are not VISIBLE are skipped together with their whole subtree, so hidden text
        // is never matched.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the whole text exactly, also when getText returns a styled
        // CharSequence rather than a String.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            // Depth-first in child order, so the first match found wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = byText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    public static Dialog showingDialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The list holds dialogs that have been shown, so each one must still be showing and
            // have a window whose text contains the phrase.
            if (d.isShowing() && d.getWindow() != null && screenText(d.getWindow().getDecorView()).contains(text)) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void finishingTheWorkoutOffersToShareIt() throws Exception {
        login(USER_ZHANG);
        // The door scan comes before MainActivity starts, so the home card's first load already
        // sees the running workout.
        enterGym1();
        MainActivity m = start(MainActivity.class, null);
        // Lets the home card's requests and layout finish before the view is looked up.
        settle(1000);
        FitDataTodayView today = todayViewOf(m, "东城健身中心");
        View finish = today.findViewById(R.id.fit_data_btn_today);
        assertTrue("the timer shows its finish button", finish.isShown());

        finish.performClick();
        Dialog confirm = showingDialogWith("确定结束本次健身吗");
        assertNotNull(confirm);
        clickText(confirm.getWindow().getDecorView(), "结束");
        // the view refreshes one second after the server has taken the finish
        waitFor("the share dialog", () -> {
            // Each poll advances the main looper by 100 ms, so the refresh delayed by one second
            // can run while waitFor keeps checking.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The workout has only just started, so the share dialog reports 0 minutes.
            return showingDialogWith("运动了0分钟") != null;
        });
        assertTrue(ApiServer.get().rows("fit_records").stream()
                .anyMatch(r -> r.getLongValue("uid") == 1 && r.getLongValue("gid") == 1 && r.getBooleanValue("finished")));
        // After the refresh the card shows one check-in and no longer shows the finish button.
        waitFor("the card shows today's check-in", () -> screenText(today).contains("1次") && !finish.isShown());

        Dialog share = showingDialogWith("运动了0分钟");
        share.findViewById(R.id.iv_weibo).performClick();
        // Choosing Weibo dismisses the share dialog.
        assertTrue(!share.isShowing());
        boolean sent = false;
        // Drains started intents until ShareResponseActivity appears or none remain.
        for (Intent i = nextStarted(m); i != null && !sent; i = nextStarted(m)) {
            sent = ShareResponseActivity.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue("the result goes to the Weibo share screen", sent);
    }

    @Test
    public void aUserWithoutHeightAndWeightIsAskedToCompleteThem() throws Exception {
        // never entered: the server sends 0 for both
        ApiServer.get().store().user(1).put("height", 0);
        // Both values are stored before login, so the user info the app loads already has 0 for
        // each.
        ApiServer.get().store().user(1).put("weight", 0);
        login(USER_ZHANG);
        MainActivity m = start(MainActivity.class, null);
        settle(1000);
        FitDataTodayView today = todayViewOf(m, "东城健身中心");
        View warning = today.findViewById(R.id.fit_data_today_user_info_improve_warn_layout);
        assertTrue("the improve-your-info warning", warning.getVisibility() == View.VISIBLE);
    }
}
