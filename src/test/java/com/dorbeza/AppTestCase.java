package com.dorbeza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.web.RequestQueueManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the API stand-in runs on 127.0.0.1 in its seeded state, the app starts logged
 * out, and helpers wait for the app's background requests while running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {

    /** Seeded users of the API stand-in (stubs/server/data/users.json). */
    protected static final String USER_ZHANG = "13800000001";
    protected static final String USER_LI = "13800000002";
    protected static final String USER_WANG = "13800000003";

    /** App singletons and activity lists that outlive a test inside one sandbox; cleared so each test starts fresh. */
    private static final String[] SINGLETONS = {
            "com.dorbeza.manager.CardSessionManager", "com.dorbeza.manager.CardLocationManager",
            "com.dorbeza.manager.CardCommentPostManager", "com.dorbeza.manager.CardMessagePostManager",
            "com.dorbeza.base.utils.XLocationHelper", "com.dorbeza.manager.CardActivityManager",
            "com.dorbeza.web.RequestQueueManager", "com.dorbeza.fragment.home.FragmentHomeCardMerchant",
            "com.amap.api.location.LocationManagerProxy", "com.dorbeza.manager.CardCityPriceManager", "com.dorbeza.manager.TreadmillPollManager"};

    /**
     * The phone's shared storage is mounted, as on a phone (the app saves downloaded pictures there). The app
     * read the state at its start, before a test could set it, so it is told what it would have read.
     */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SysUtils.EXTERNAL_STORAGE_WRITABLE = true;
    }

    @Before
    public void startServer() throws Exception {
        ApiServer.ensureStarted();
        ApiServer.get().reset();
        mountStorage();
        // Screens of earlier tests stay subscribed to the default bus: a new bus leaves them behind.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                if (f.get(null) instanceof java.util.concurrent.ExecutorService && c == RequestQueueManager.class) {
                    // requests of earlier tests (polls) must not hold the new test's threads; a new pool is made
                    ((java.util.concurrent.ExecutorService) f.get(null)).shutdownNow();
                    f.set(null, null);
                } else if (f.getType() == c || f.getType() == java.lang.ref.WeakReference.class) {
                    f.set(null, null);
                } else if (f.get(null) instanceof java.util.Collection) {
                    ((java.util.Collection<?>) f.get(null)).clear();
                } else if (f.get(null) instanceof java.util.Map) {
                    ((java.util.Map<?, ?>) f.get(null)).clear();
                }
            }
        }
    }

    /**
     * Requests still running when a test ends answer before its main looper is reset (for up to 5 s), so
     * that what they post does not run at the start of the next test.
     */
    @After
    public void letRequestsAnswer() throws Exception {
        Field f = RequestQueueManager.class.getDeclaredField("sExecutor");
        f.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) f.get(null);
        long end = System.currentTimeMillis() + 5000;
        while (pool != null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** The app's clock moves on as the real one does, so that what it posts with a delay happens. */
    private static final Duration TICK = Duration.ofMillis(10);

    /** Runs the main looper for a while, letting background requests come back. */
    protected static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(TICK);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds (fails after 20 s). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(TICK);
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /**
     * Logs in through the app's own session code, with the SMS code the stand-in sent. The session exists
     * before, as in the app, so that it sees the change to logged in.
     */
    protected static void login(String phone) throws Exception {
        final boolean[] done = new boolean[2];
        CardSessionManager.getSessionManager();
        CardSessionManager.sendVerifyMessage(phone, null);
        CardSessionManager.login(phone, ApiServer.get().lastSmsCode(phone), new CardDataManager.DataResultListener() {
            @Override
            public void onFinish(boolean ok, Object... data) {
                done[0] = true;
                done[1] = ok;
            }
        });
        waitFor("log-in", () -> done[0]);
        assertTrue("log-in refused", done[1]);
        settle(200);
    }

    /** Starts an activity through its whole start-up and lets its first requests come back. */
    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        T a = c.setup().get();
        settle(500);
        return a;
    }

    /**
     * The next activity the given one started, or null; the activities screen that the home tab opens by
     * itself while the stand-in has activities this new install hasn't seen is passed over.
     */
    protected static Intent nextStarted(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        while (i != null && i.getComponent() != null
                && i.getComponent().getClassName().equals("com.dorbeza.activity.AdvertisementActivity")) {
            i = shadowOf(from).getNextStartedActivity();
        }
        return i;
    }

    /** The text of the view with this id, or null when it is absent. */
    protected static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** Every visible text under a view, one a line. */
    protected static String screenText(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    protected static String screenText(Activity a) {
        return screenText(a.getWindow().getDecorView());
    }

    /** The text of the dialog on top, or "" when none shows. */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.getWindow() != null ? screenText(d.getWindow().getDecorView()) : "";
    }

    protected static String lastToast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? "" : t.toString();
    }

    /** The QR code that this image view shows, read whole as a device's scanner reads a screen. */
    public static String shownQrCode(ImageView pic) throws Exception {
        Bitmap b = ((BitmapDrawable) pic.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** A device (door, shower, treadmill) posts the QR code it read to the API stand-in; returns the answer. */
    public static String device(String path, String qrcode) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiServer.get().baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("qrcode=" + URLEncoder.encode(qrcode, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
