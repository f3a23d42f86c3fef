package com.dorbeza.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.dorbeza.AppTestCase;
import com.dorbeza.LooperClock;
import com.dorbeza.activity.circle.MessagePostEmptyActivity;
import com.dorbeza.activity.gym.MerchantOpenDoorActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.view.FitDataTodayView;
import com.dorbeza.view.FitDataTodayViewTest;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 31, the rules it rests on: the end-of-visit dialog at the app's start ends a running workout, a
 * finished workout is offered for sharing once, the door page's end of a visit comes back to the open home
 * screen with its dialog, and a finish the server refuses is told.
 */
public class MainActivity31Test extends AppTestCase {

    @Test
    public void startEndsTheRunningWorkoutAndOffersItsShareOnce() throws Exception {
        login(USER_ZHANG);
        FitDataTodayViewTest.enterGym1();
        start(MainActivity.class, null);
        Dialog timing = FitDataTodayViewTest.showingDialogWith("您正在健身");
        assertNotNull("the end-of-visit dialog", timing);
        FitDataTodayViewTest.clickText(timing.getWindow().getDecorView(), "结束健身");
        waitFor("the share dialog", () -> FitDataTodayViewTest.showingDialogWith("我在东城健身中心运动了0分钟") != null);
        assertEquals(0, ApiServer.get().rows("fit_records").stream()
                .filter(r -> r.getLongValue("uid") == 1 && !r.getBooleanValue("finished")).count());

        // the same record is not offered again on the next start
        ShadowDialog.reset();
        start(MainActivity.class, null);
        settle(500);
        assertNull(FitDataTodayViewTest.showingDialogWith("运动了"));
        assertNull(FitDataTodayViewTest.showingDialogWith("您正在健身"));
    }

    @Test
    public void theDoorsEndOfVisitComesBackToTheOpenHomeScreen() throws Exception {
        login(USER_ZHANG);
        FitDataTodayViewTest.enterGym1();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle(500);
        // the card's door button on the way out: the page shows the leaving code and asks the server
        Intent out = new Intent(main.get(), MerchantOpenDoorActivity.class)
                .putExtra("merchant_open_door_merchant_id", 1L).putExtra("bundle_jump_to_open_door_action", 1);
        final MerchantOpenDoorActivity door = start(MerchantOpenDoorActivity.class, out);
        FitDataTodayViewTest.passDoorOfGym1(2);
        final Intent[] home = new Intent[1];
        waitFor("the door page's way home", () -> {
            LooperClock.tick();
            Intent i = nextStarted(door);
            home[0] = i != null && i.getComponent().getClassName().equals(MainActivity.class.getName()) ? i : home[0];
            return home[0] != null;
        });
        // the home screen is the task's root (singleTask): the open one takes the intent
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                door.getPackageManager().getActivityInfo(home[0].getComponent(), 0).launchMode);
        main.newIntent(home[0]);
        Dialog end = FitDataTodayViewTest.showingDialogWith("本次健身已结束");
        assertNotNull("the end-of-visit dialog", end);
        end.findViewById(R.id.dlg_end_merchant_btn).performClick();
        Intent post = nextStarted(main.get());
        while (post != null && !post.getComponent().getClassName().equals(MessagePostEmptyActivity.class.getName())) {
            post = nextStarted(main.get());
        }
        assertNotNull("the check-in post screen", post);
    }

    @Test
    public void aFinishTheServerRefusesIsTold() throws Exception {
        login(USER_ZHANG);
        FitDataTodayViewTest.enterGym1();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(800);
        FitDataTodayView today = FitDataTodayViewTest.todayViewOf(m, "东城健身中心");
        // the workout ends elsewhere (the door device) while the card still shows the timer
        long running = ApiServer.get().rows("fit_records").stream()
                .filter(r -> r.getLongValue("uid") == 1 && !r.getBooleanValue("finished"))
                .findFirst().get().getLongValue("id");
        ApiServer.get().store().find("fit_records", "id", running).put("finished", true);

        today.findViewById(R.id.fit_data_btn_today).performClick();
        Dialog confirm = FitDataTodayViewTest.showingDialogWith("确定结束本次健身吗");
        FitDataTodayViewTest.clickText(confirm.getWindow().getDecorView(), "结束");
        waitFor("the refusal", () -> lastToast().equals("健身数据上传失败，请稍后重试"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(FitDataTodayViewTest.showingDialogWith("运动了0分钟") != null);
        assertTrue(today.findViewById(R.id.fit_data_btn_today).isShown());
    }
}
