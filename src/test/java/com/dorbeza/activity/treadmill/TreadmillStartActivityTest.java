/*
 * Walks through a first treadmill run. With treadmill_profile removed from user 1, the running
 * function opens the profile form. Its gender, birthday, height and weight are filled in and saved
 * before the start page opens. scan sets the CameraManager image property, lets the scanner
 * activity read the image, and hands the scanner's result back to the opener. The running page
 * then starts, and the test ends the run through the device endpoint. The @Before and @After hooks
 * clear the static poll manager and the camera property so that neither leaks into the next test.
 */
package com.dorbeza.activity.treadmill;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.manager.TreadmillPollManager;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;
import com.dorbeza.zxing.camera.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.dorbeza.GymCardEntry.GYM_DONGCHENG;
import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.tapFunction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 29: a treadmill run. Without a runner's profile the gym card leads to the profile form first; the
 * scanner reads the code on the treadmill (the camera stand-in sees an image file), the run starts on the
 * server, and when the treadmill stops, the polling run page turns into the run's result.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TreadmillStartActivityTest extends AppTestCase {

    /**
     * Image files that the camera reads: one holds the code of a known treadmill, the other a code
     * the server does not recognise.
     */
    private static final String TREADMILL_1 = "stubs/server/data/camera/treadmill-TM-1-001.png";
    private static final String UNKNOWN_TREADMILL = "stubs/server/data/camera/treadmill-unknown.png";

    @Before
    public void noRunYet() {
        // TreadmillPollManager.manager is static, so a run from an earlier test would otherwise
        // carry over into this one.
        TreadmillPollManager.manager = null;
    }

    @After
    public void cameraOff() {
        // Clears the property so that later tests start without an image for the camera.
        System.clearProperty(CameraManager.PROP_IMAGE);
    }

    /** Types into the first text field of the dialog on top and confirms it. */
    private static void answer(String value) {
        // The latest dialog is the height or weight input that the preceding click opened.
        Dialog d = ShadowDialog.getLatestDialog();
        // The field is found by type from the decor view rather than by id. The first EditText in
        // the tree is the one filled.
        field(d.getWindow().getDecorView()).setText(value);
        d.findViewById(R.id.dialog_positive).performClick();
    }

    private static EditText field(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        // Depth-first search: a child's whole subtree is searched before its next sibling. A view
        // that is neither an EditText nor a ViewGroup ends the loop at once and returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** The camera sees the image; the scanner the screen opened reads it and hands the code back. */
    static void scan(Activity from, String image) throws Exception {
        // The property is set before following to the scanner so the image is in place when the
        // scanner's camera reads it.
        System.setProperty(CameraManager.PROP_IMAGE, image);
        final QRRunScanningActivity scanner = follow(from, QRRunScanningActivity.class);
        // The scanner finishes itself after it has read a code, so finishing marks a completed
        // scan.
        waitFor("the scanner to read the code", scanner::isFinishing);
        // Robolectric does not pass a finished activity's result back by itself. receiveResult
        // matches the scanner's starting intent to the opener's request and delivers the result
        // code and data.
        shadowOf(from).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
    }

    @Test
    public void aFirstRunAsksForTheProfileThenEndsInItsResult() throws Exception {
        // Removing the saved profile is what makes the running function open the profile form
        // instead of the start page.
        ApiServer.get().store().user(1).remove("treadmill_profile");
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        tapFunction(card(main, GYM_DONGCHENG), R.mipmap.running_icon);

        TreadmillUserInfoActivity profile = follow(main, TreadmillUserInfoActivity.class);
        profile.findViewById(R.id.treadmill_userinfo_male_image).performClick();
        profile.findViewById(R.id.treadmill_userinfo_birthday_layout).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 1990, 4, 20 is 20 May and shows as 1990-05-20.
        date.updateDate(1990, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle gives the date callback time to update the text before it is read.
        settle(100);
        assertEquals("1990-05-20", text(profile, R.id.treadmill_userinfo_age_text));
        profile.findViewById(R.id.treadmill_userinfo_height_layout).performClick();
        answer("175");
        profile.findViewById(R.id.treadmill_userinfo_weight_layout).performClick();
        answer("68.5");
        // The typed 175 is stored as a number and shown with one decimal as 175.0cm.
        assertEquals("175.0cm", text(profile, R.id.treadmill_userinfo_height_text));
        profile.findViewById(R.id.treadmill_userinfo_ok).performClick();

        final TreadmillStartActivity start = follow(profile, TreadmillStartActivity.class);
        JSONObject saved = ApiServer.get().store().user(1).getJSONObject("treadmill_profile");
        assertEquals("1990-05-20", saved.getString("birthday"));
        // Tapping the male image saves gender 1.
        assertEquals(1, saved.getIntValue("gender"));
        assertEquals(68.5, saved.getDoubleValue("weight"), 0.001);
        // The totals come from the two existing runs: 3.00 + 5.20 = 8.20 km.
        waitFor("the run totals", () -> "2".equals(text(start, R.id.treadmill_start_count)));
        assertEquals("8.20", text(start, R.id.treadmill_start_km));

        start.findViewById(R.id.treadmill_start_text).performClick();
        scan(start, TREADMILL_1);
        final TreadmillRunningActivity running = follow(start, TreadmillRunningActivity.class);
        assertTrue(TreadmillPollManager.getManager().isRunning());
        long run = running.getIntent().getLongExtra("record_id", 0);
        // The record id the running page received exists on the server with status 1. The stop
        // call below moves it to status 2.
        assertEquals(1, ApiServer.get().store().find("treadmill_records", "id", run).getIntValue("status"));

        assertTrue(device("client/treadmill/stop-running", "TM-1-001").contains("\"status\":2"));
        waitFor("the run page to notice the end", () -> {
            // Each check idles the main looper for one second, so that delayed polling work posted
            // there gets to run and can see the stopped run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return running.isFinishing();
        });
        TreadmillDetailActivity result = follow(running, TreadmillDetailActivity.class);
        assertEquals(run, result.getIntent().getLongExtra("record_id", 0));
        waitFor("the result", () -> "东城健身中心".equals(text(result, R.id.treadmill_detail_gym_name_text)));
        // The run count is now 3, because the finished run adds to the earlier two.
        assertEquals("3", text(result, R.id.treadmill_detail_all_count_text));
    }

    @Test
    public void anUnknownTreadmillCodeOffersToScanAgain() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        tapFunction(card(main, GYM_DONGCHENG), R.mipmap.running_icon);
        TreadmillStartActivity start = follow(main, TreadmillStartActivity.class);

        start.findViewById(R.id.treadmill_start_text).performClick();
        scan(start, UNKNOWN_TREADMILL);
        // The expected refusal is the app's own start-failed string.
        waitFor("the refusal", () -> dialogText().contains(start.getString(R.string.treadmill_running_start_failed_msg)));
        // No record with status 1 exists, so the unknown code started no run.
        assertTrue(ApiServer.get().rows("treadmill_records").stream().noneMatch(r -> r.getIntValue("status") == 1));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // follow here asserts that confirming the refusal reopens the scanner.
        follow(start, QRRunScanningActivity.class);
    }
}
