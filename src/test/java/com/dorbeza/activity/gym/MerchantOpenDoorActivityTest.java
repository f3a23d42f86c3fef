/*
 * Tests the door screen both ways. In one, the screen shows a QR code that a device call posts to
 * the server's scan endpoint. In the other, the screen's scan tab reads a door code from a camera
 * image named by a system property. Each time, the test ticks LooperClock and drains started
 * intents until the time count screen appears, then checks that the first visit row has status 1.
 * Native graphics mode lets the shown code be a real bitmap that can be read back. A user without
 * the gym's card must get a refusal toast.
 */
package com.dorbeza.activity.gym;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.AppTestCase;
import com.dorbeza.LooperClock;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.QRCodeScanningActivityTest;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;
import com.dorbeza.zxing.camera.CameraManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static com.dorbeza.GymCardEntry.GYM_DONGCHENG;
import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 25: open the gym door by QR code and time the visit. The door device (the API stand-in's
 * client/device/scan) reads the code the screen shows; the screen sees the user inside and starts the
 * time count.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MerchantOpenDoorActivityTest extends AppTestCase {

    /** What the door device reads off the screen. */
    private static String shownCode(MerchantOpenDoorActivity a) throws Exception {
        ImageView pic = (ImageView) a.findViewById(R.id.open_door_merchant_qr);
        // LooperClock.tick runs inside the condition so that each poll moves time forward; the
        // drawable is checked only when tick returns true.
        waitFor("the door code", () -> LooperClock.tick() && pic.getDrawable() instanceof BitmapDrawable);
        return shownQrCode(pic);
    }

    /** The text of the latest square (custom view) toast. */
    static String squareToast() {
        Toast t = ShadowToast.getLatestToast();
        // Gives an empty string when no toast has been shown or the latest toast's view is not a
        // TextView, so callers can use contains without a null check.
        return t != null && t.getView() instanceof TextView ? ((TextView) t.getView()).getText().toString() : "";
    }

    private static MerchantOpenDoorActivity openDoor(long gym) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MerchantOpenDoorActivity.class);
        i.putExtra("merchant_open_door_merchant_id", gym);
        i.putExtra("bundle_jump_to_open_door_action", 0);
        return start(MerchantOpenDoorActivity.class, i);
    }

    @Test
    public void theDoorReadsTheCodeAndTheVisitIsTimed() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        View door = card(main, GYM_DONGCHENG).findViewById(R.id.open_door_floating_btn);
        waitFor("the door button", () -> LooperClock.tick() && door.isShown());
        door.performClick();
        MerchantOpenDoorActivity a = follow(main, MerchantOpenDoorActivity.class);
        // The device sends the code it read off the screen, and the answer must carry "code":0.
        assertTrue(device("client/device/scan", shownCode(a)).contains("\"code\":0"));
        // the screen asks the server every few seconds
        final Intent[] next = new Intent[1];
        waitFor("the time count", () -> {
            LooperClock.tick();
            Intent i;
            // Every started intent is drained on each poll, because the screen may start others
            // too; once a time count intent is seen, it is kept.
            while ((i = nextStarted(a)) != null) {
                if (i.getComponent().getClassName().equals(MerchantTimeCountActivity.class.getName())) {
                    next[0] = i;
                }
            }
            return next[0] != null;
        });
        // Status 1 on the first visit row records the user as inside.
        assertEquals(1, ApiServer.get().store().table("visits").getJSONObject(0).getIntValue("status"));

        MerchantTimeCountActivity count = start(MerchantTimeCountActivity.class, next[0]);
        // A freshly started count shows 00:00 first.
        assertTrue(((TextView) count.findViewById(R.id.tv_merchant_time_count)).getText().toString().startsWith("00:00"));
    }

    @Test
    public void aGymWithoutTheCardShowsTheRefusal() throws Exception {
        login(USER_WANG);
        openDoor(1);
        waitFor("refusal", () -> LooperClock.tick() && squareToast().contains("请先绑定"));
    }

    @Test
    public void theScanTabReadsTheDoorsCode() throws Exception {
        login(USER_ZHANG);
        MerchantOpenDoorActivity a = openDoor(GYM_DONGCHENG);
        a.findViewById(R.id.qr_code_scan).performClick();
        try {
            QRCodeScanningActivityTest.cameraSees("DOOR-1");
            waitFor("the time count", () -> {
                LooperClock.tick();
                // Unlike the first test, each poll takes only the next started intent and checks
                // it.
                Intent i = nextStarted(a);
                return i != null && i.getComponent().getClassName().equals(MerchantTimeCountActivity.class.getName());
            });
        } finally {
            // The property is cleared in finally, so a later test's camera does not read this
            // image even when the wait fails.
            System.clearProperty(CameraManager.PROP_IMAGE);
        }
        assertEquals(1, ApiServer.get().store().table("visits").getJSONObject(0).getIntValue("status"));
    }
}
