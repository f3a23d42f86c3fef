/*
 * Tests class check-in by scanning: cameraSees draws a QR code with zxing, writes it to a temp PNG
 * and points the camera at the file through a system property. theClassIsAboutToStart moves the
 * seeded class's time on the server so check-in is open. Each test opens the scanner, either
 * through the home card and order list or directly with an order holding only its code, and then
 * checks the server's order 7001: status 1 after a valid scan, still 0 after a wrong code, a scan
 * outside the time window, or no code at all. The @After method clears the camera property so no
 * later test sees the image.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.LooperClock;
import com.dorbeza.activity.pay.OrderListActivity;
import com.dorbeza.model.CardOrder;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;
import com.dorbeza.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import static com.dorbeza.GymCardEntry.GYM_DONGCHENG;
import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.tapFunction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 26: the class check-in scan, from a booked class in the order list. The camera stand-in hands the
 * scanner a QR image file, zxing decodes it, and the check-in is sent with the order's code.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeScanningActivityTest extends AppTestCase {

    /** Seeded: 张伟's booked order 7001 for today's class at gym 1, whose sign-in code is SIGN-1. */
    private static final String ORDER_CODE = "386521";

    @After
    public void putCameraAway() {
        System.clearProperty(CameraManager.PROP_IMAGE);
    }

    /** Moves the booked class (course 101) to start in ten minutes: check-in opens 30 minutes before it. */
    private static void theClassIsAboutToStart() {
        // Start is ten minutes ahead, inside the 30-minute window before the class.
        LocalDateTime start = LocalDateTime.now().plusMinutes(10);
        // End is one hour after start unless that crosses midnight; a 23:30 start gives 00:30 on
        // the next date, so the end is capped at 23:59 instead.
        LocalDateTime end = start.plusHours(1).toLocalDate().equals(start.toLocalDate()) ? start.plusHours(1)
                : start.withHour(23).withMinute(59);
        JSONObject c = ApiServer.get().store().find("courses", "id", 101L);
        c.put("date", start.toLocalDate().toString());
        c.put("time", start.format(DateTimeFormatter.ofPattern("HH:mm")));
        c.put("end", end.format(DateTimeFormatter.ofPattern("HH:mm")));
    }

    /** Points the camera at a QR code of the text, drawn by zxing. */
    public static void cameraSees(String text) throws Exception {
        // The text is encoded as a 300 by 300 module matrix.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // Set modules are drawn black (0) and clear ones white (0xFFFFFF).
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        // The file is deleted when the JVM exits, not after each test.
        File f = File.createTempFile("camera-qr", ".png");
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        // The camera reads its image from the path in this property.
        System.setProperty(CameraManager.PROP_IMAGE, f.getPath());
    }

    /**
     * The order carries only its code; the scan sends this code with the check-in.
     */
    private QRCodeScanningActivity scan() {
        CardOrder order = new CardOrder();
        order.setOrderCode(ORDER_CODE);
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), QRCodeScanningActivity.class);
        i.putExtra("qr_code_order", order);
        return start(QRCodeScanningActivity.class, i);
    }

    /** A visible view showing exactly this text, or null. */
    private static View find(View root, String text) {
        // The text must match exactly and the view must be shown, so hidden copies of the same
        // text are skipped.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    private static View clickable(View v) {
        // Climbs up parents until one is clickable, because the matched text may sit inside a
        // clickable row or tab.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void scanningTheGymsCodeChecksIn() throws Exception {
        login(USER_ZHANG);
        theClassIsAboutToStart();
        cameraSees("SIGN-1");
        MainActivity main = start(MainActivity.class, null);
        // The order-list function on the card is found by its icon.
        tapFunction(card(main, GYM_DONGCHENG), R.drawable.func_my_order);
        OrderListActivity orders = follow(main, OrderListActivity.class);
        clickable(find(orders.getWindow().getDecorView(), "健身卡")).performClick();
        // The check-in button appears only once the booked class for today has loaded.
        waitFor("today's booked class", () -> LooperClock.tick() && find(orders.getWindow().getDecorView(), "签到") != null);
        clickable(find(orders.getWindow().getDecorView(), "签到")).performClick();
        QRCodeScanningActivity a = follow(orders, QRCodeScanningActivity.class);
        waitFor("check-in", () -> LooperClock.tick() && a.isFinishing());
        Intent next = nextStarted(a);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A successful check-in returns home with this flag set to true.
        assertTrue(next.getBooleanExtra("register_succ_code", false));
        assertEquals(1, ApiServer.get().store().find("orders", "id", 7001L).getIntValue("status"));
    }

    @Test
    public void anotherCodeIsRefusedAndTheOrderStaysBooked() throws Exception {
        login(USER_ZHANG);
        theClassIsAboutToStart();
        // A readable code that is not the gym's sign-in code must be refused.
        cameraSees("DOOR-1");
        QRCodeScanningActivity a = scan();
        waitFor("refusal", () -> LooperClock.tick() && lastToast().contains("二维码无效"));
        assertFalse(a.isFinishing());
        assertEquals(0, ApiServer.get().store().find("orders", "id", 7001L).getIntValue("status"));
    }

    @Test
    public void checkInIsClosedFarFromTheClass() throws Exception {
        login(USER_ZHANG);
        JSONObject c = ApiServer.get().store().find("courses", "id", 101L);
        // Moving the class to the next day puts now outside the window of 30 minutes around it.
        c.put("date", LocalDateTime.now().plusDays(1).toLocalDate().toString());
        cameraSees("SIGN-1");
        QRCodeScanningActivity a = scan();
        waitFor("refusal", () -> LooperClock.tick() && lastToast().contains("上课前后30分钟"));
        assertFalse(a.isFinishing());
        assertEquals(0, ApiServer.get().store().find("orders", "id", 7001L).getIntValue("status"));
    }

    @Test
    public void nothingHappensWhileTheCameraSeesNoCode() throws Exception {
        login(USER_ZHANG);
        QRCodeScanningActivity a = scan();
        // The camera property was cleared after the last test, so the camera has no image and the
        // scanner must stay open.
        settle(800);
        assertFalse(a.isFinishing());
        assertEquals(0, ApiServer.get().store().find("orders", "id", 7001L).getIntValue("status"));
    }
}
