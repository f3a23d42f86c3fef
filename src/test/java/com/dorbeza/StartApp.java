package com.dorbeza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbeza.stubserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README, "Start"): the replacement server and the app at its launcher activity, then the
 * steps of the file named by -Dsteps, one a line: {@code tap ID} (an id name, a visible text, or the text
 * of a link within a text, such as a topic in a post, or on a web page),
 * {@code type ID TEXT} ($SMS stands for the last SMS code the API stand-in sent), {@code swipe ID}
 * (a pager to its next page; {@code swipe ID back} to the one before), {@code back},
 * {@code wait MS}, {@code door} (the gym's door device reads the open-door QR code the screen shows),
 * {@code treadmill CODE} (the treadmill with this QR code stops the run on it, as its stop key does),
 * {@code push JSON} (a push notification that the user taps; {@code push message JSON}: a pass-through message).
 * After each step it prints the visible screen's text and saves target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** For each screen on the stack: the intent that started it for a result, or null. */
    private final List<Intent> forResult = new ArrayList<>();
    /** The last toast printed, so each toast is printed once, after the step that showed it. */
    private android.widget.Toast lastToast;

    @Test
    public void run() throws Exception {
        ApiServer.ensureStarted();
        AppTestCase.mountStorage();
        if (System.getProperty("card.contacts") != null) {
            Robolectric.setupContentProvider(PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        open(launch, false);
        show(0, "start");
        String file = System.getProperty("steps", "");
        List<String> steps = file.isEmpty() ? new ArrayList<String>()
                : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
        int n = 0;
        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            n++;
            try {
                step(line);
            } catch (RuntimeException e) {
                System.out.println("!! " + line + ": " + e);
            }
            show(n, line);
            if (stack.isEmpty()) {
                System.out.println("== the app has closed");
                break;
            }
        }
    }

    private void step(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        switch (parts[0]) {
            case "tap":
                String what = line.substring(parts[0].length()).trim();
                View target;
                try {
                    target = find(what);
                } catch (IllegalArgumentException e) {
                    // or a link inside a text (a topic in a post), tapped where it stands
                    View d = topDialog() != null ? topDialog().getWindow().getDecorView() : top().getWindow().getDecorView();
                    if (tapLink(d, what) || tapWebLink(d, what)) {
                        break;
                    }
                    throw e;
                }
                tap(target);
                break;
            case "type":
                String text = parts.length > 2 ? parts[2] : "";
                ((EditText) find(parts[1])).setText(text.replace("$SMS", String.valueOf(ApiServer.get().lastSmsCode())));
                break;
            case "swipe":
                ViewPager pager = (ViewPager) find(parts[1]);
                pager.setCurrentItem(pager.getCurrentItem() + (parts.length > 2 && parts[2].equals("back") ? -1 : 1));
                break;
            case "back":
                Dialog d = topDialog();
                if (d != null && d.isShowing()) {
                    d.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "wait":
                settle(Long.parseLong(parts[1]));
                break;
            case "door":
                door();
                break;
            case "treadmill":
                treadmillStops(parts[1]);
                break;
            case "push":
                push(line.substring(parts[0].length()).trim());
                break;
            default:
                throw new IllegalArgumentException("unknown step");
        }
        settle(600);
    }

    /**
     * The gym's door device (the API stand-in's client/device/scan) reads the QR code that the screen
     * shows, as the door's scanner would, and prints the server's answer.
     */
    private void door() throws Exception {
        android.widget.ImageView pic = (android.widget.ImageView) find("open_door_merchant_qr");
        if (!(pic.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) {
            throw new IllegalStateException("the screen shows no door code yet");
        }
        String code = AppTestCase.shownQrCode(pic);
        System.out.println("door device read " + code + ": " + AppTestCase.device("client/device/scan", code));
    }

    /** The treadmill with this QR code stops the run on it (the API stand-in's client/treadmill/stop-running). */
    private static void treadmillStops(String qrcode) throws Exception {
        System.out.println("treadmill " + qrcode + " stopped: " + AppTestCase.device("client/treadmill/stop-running", qrcode));
    }


    /**
     * The server pushes this message to the device the app registered with the API stand-in
     * (notification/update-device), through the Baidu push stand-in: {@code {"title","description","custom_content"}}
     * is a notification that the user taps; {@code message {...}} is a pass-through message, and the notification
     * the app makes of it is tapped.
     */
    private void push(String json) throws Exception {
        List<com.alibaba.fastjson.JSONObject> devices = ApiServer.get().rows("push_devices");
        if (devices.isEmpty()) {
            throw new IllegalStateException("no device registered with the API stand-in");
        }
        System.out.println("push to device " + devices.get(devices.size() - 1).getString("token") + ": " + json);
        Context c = RuntimeEnvironment.getApplication();
        if (json.startsWith("message")) {
            com.baidu.android.pushservice.PushManager.deliverMessage(c, json.substring(7).trim(), null);
            settle(200);
            android.app.NotificationManager nm = (android.app.NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            List<android.app.Notification> shown = shadowOf(nm).getAllNotifications();
            if (shown.isEmpty()) {
                throw new IllegalStateException("the app shows no notification");
            }
            System.out.println("notification: " + shadowOf(shown.get(shown.size() - 1)).getContentTitle());
            shown.get(shown.size() - 1).contentIntent.send();
            return;
        }
        com.alibaba.fastjson.JSONObject m = com.alibaba.fastjson.JSON.parseObject(json);
        com.alibaba.fastjson.JSONObject custom = m.getJSONObject("custom_content");
        com.baidu.android.pushservice.PushManager.deliverNotificationClick(c, m.getString("title"),
                m.getString("description"), custom == null ? null : custom.toJSONString());
    }

    /** A view by its id name, or else the visible view that shows this text. */
    private View find(String idName) {
        Context c = RuntimeEnvironment.getApplication();
        // a number is a text (getIdentifier would take it for a resource number)
        int id = idName.matches("\\d+") ? 0 : c.getResources().getIdentifier(idName, "id", c.getPackageName());
        Dialog d = topDialog();
        View shownPopup = popup();
        if (shownPopup != null) {
            View v = id == 0 ? byText(shownPopup, idName) : shownById(shownPopup, id);
            if (v != null) {
                return v;
            }
        }
        if (id == 0) {
            View root = d != null && d.isShowing() && d.getWindow() != null ? d.getWindow().getDecorView()
                    : top().getWindow().getDecorView();
            View v = byText(root, idName);
            if (v == null) {
                throw new IllegalArgumentException("no id or text " + idName);
            }
            return v;
        }
        if (d != null && d.isShowing() && d.getWindow() != null) {
            View v = shownById(d.getWindow().getDecorView(), id);
            if (v != null) {
                return v;
            }
        }
        View v = shownById(top().getWindow().getDecorView(), id);
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " shown on this screen");
        }
        return v;
    }

    /** The content of the popup window shown over the screen, or null. */
    private static View popup() {
        android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() && p.getContentView() != null && p.getContentView().isShown() ? p.getContentView() : null;
    }

    /** The first view with this id that is shown on the screen. */
    private static View shownById(View v, int id) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = shownById(((ViewGroup) v).getChildAt(i), id);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** A click as a finger gives it: an item of a list or grid is clicked as that item, a view that takes no clicks passes it to its parent. */
    private static void tap(View v) {
        View child = v;
        for (; child.getParent() instanceof View; child = (View) child.getParent()) {
            // a cell that takes its own clicks (a listener of its own) is clicked itself, as a finger would
            if (child.getParent() instanceof AdapterView && !(child.isClickable() && (child != v || child.hasOnClickListeners()))) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int pos = list.getPositionForView(child);
                if (pos != AdapterView.INVALID_POSITION) {
                    list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
                    return;
                }
            }
            if (child.isClickable()) {
                break;
            }
        }
        v = child.isClickable() ? child : v;
        if (!v.performClick()) {
            v.callOnClick();
        }
    }

    /** Clicks the link (a clickable span) that covers exactly this text in a shown text view. */
    private static boolean tapLink(View v, String text) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText() instanceof android.text.Spanned) {
            android.text.Spanned t = (android.text.Spanned) ((TextView) v).getText();
            for (android.text.style.ClickableSpan span : t.getSpans(0, t.length(), android.text.style.ClickableSpan.class)) {
                if (text.equals(t.subSequence(t.getSpanStart(span), t.getSpanEnd(span)).toString().trim())) {
                    span.onClick(v);
                    return true;
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tapLink(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The HTML of a shown web page: the data it loaded, or the stand-in's page at its URL (null for another host's page). */
    private static String page(android.webkit.WebView w) throws java.io.IOException {
        org.robolectric.shadows.ShadowWebView s = shadowOf(w);
        if (s.getLastLoadData() != null) {
            return s.getLastLoadData().data;
        } else if (s.getLastLoadDataWithBaseURL() != null) {
            return s.getLastLoadDataWithBaseURL().data;
        }
        String url = s.getLastLoadedUrl();
        if (url == null || !url.startsWith("http://127.0.0.1")) {
            return null;
        }
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A WebView on the screen (Robolectric lays it out at 0x0, so its parent's place is looked at). */
    private static boolean webShown(View v) {
        return v instanceof android.webkit.WebView && v.isShown() && ((View) v.getParent()).getGlobalVisibleRect(new Rect());
    }

    /** A link of a shown web page with this text is tapped: the page's WebViewClient gets its href, as on a device. */
    private static boolean tapWebLink(View v, String text) throws java.io.IOException {
        String html = webShown(v) ? page((android.webkit.WebView) v) : null;
        if (html == null && (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))) {
            return false;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(html == null ? "" : html);
        while (m.find()) {
            if (text.equals(m.group(2).replaceAll("<[^>]*>", "").trim())) {
                android.webkit.WebView w = (android.webkit.WebView) v;
                android.webkit.WebViewClient client = shadowOf(w).getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(w, m.group(1))) {
                    w.loadUrl(m.group(1));
                }
                return true;
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tapWebLink(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static View byText(View v, String text) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        // a line break of the text reads as a space
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim().replace('\n', ' '))) {
            View p = v;
            while (p != null && !p.isClickable() && p.getParent() instanceof View
                    && !(p.getParent() instanceof AdapterView)) {
                p = (View) p.getParent();
            }
            return p != null && p.isClickable() ? p : v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = byText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The dialog that shows over the screen on top, or null. */
    private Dialog topDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d.getWindow() == null || stack.isEmpty()) {
            return null;
        }
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c == top() ? d : null;
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent, boolean withResult) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        int launchMode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        for (int i = stack.size() - 1; i >= 0 && launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK; i--) {
            if (stack.get(i).get().getClass() == cls) {
                // a singleTask screen already open: the screens above it close, and it gets the intent (onNewIntent)
                while (stack.size() > i + 1) {
                    forResult.remove(stack.size() - 1);
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                }
                stack.get(i).newIntent(intent).restart().resume();
                settle(600);
                return;
            }
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        forResult.add(withResult ? intent : null);
        ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent);
        if (withResult && !stack.isEmpty()) {
            // started for a result: it knows its caller (getCallingActivity), as on a device
            shadowOf(started.get()).setCallingActivity(top().getComponentName());
        }
        stack.add(started.setup());
        settle(600);
    }

    /** A frame is drawn, as a device draws it: what moves from frame to frame (a pager's scroll) moves on. */
    private void frame() {
        Dialog d = topDialog();
        for (View root : new View[]{stack.isEmpty() ? null : top().getWindow().getDecorView(),
                d == null || d.getWindow() == null ? null : d.getWindow().getDecorView()}) {
            if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** Runs the main looper while the app's background requests come back, then follows started screens. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        do {
            Thread.sleep(20);
            // The app's clock runs with the real one (drawing frames included), so that what it posts with a delay happens.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            frame();
        } while (System.currentTimeMillis() < end);
        boolean handed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity gone = stack.get(i).get();
            if (gone.isFinishing()) {
                Intent request = forResult.remove(i);
                stack.remove(i).pause().stop().destroy();
                if (i > 0 && request != null) {
                    shadowOf(stack.get(i - 1).get()).receiveResult(request, shadowOf(gone).getResultCode(),
                            shadowOf(gone).getResultIntent());
                    handed = true;
                }
                if (i > 0 && i == stack.size()) {
                    stack.get(i - 1).restart().resume();
                }
            }
        }
        if (handed) {
            // the screen that took the result acts on it (shows it, asks the server) before it is shown
            settle(600);
            return;
        }
        ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
        Intent plain = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // A start for a result is kept in the plain list of started screens too: take it once.
        plain = next == null || (plain != null && plain.filterEquals(next.intent))
                ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : null;
        Intent started = next != null ? next.intent : plain;
        if (started != null && (started.getComponent() == null
                || !started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))) {
            // another app's screen (or an action no screen of the app takes): the run stays on the app's screen
            System.out.println("outside the app: " + (started.getComponent() != null ? started.getComponent().flattenToShortString()
                    : started.getAction() + (started.getData() != null ? " " + started.getData() : "")));
        } else if (next != null) {
            open(next.intent, next.requestCode >= 0);
        } else if (plain != null) {
            open(plain, false);
        }
    }

    private void show(int n, String step) throws Exception {
        if (stack.isEmpty()) {
            return;
        }
        View root = top().getWindow().getDecorView();
        Dialog d = topDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) {
            root = d.getWindow().getDecorView();
        }
        StringBuilder text = new StringBuilder();
        collect(root, text);
        if (popup() != null) {
            text.append("(popup)\n");
            collect(popup(), text);
        }
        System.out.println("== " + n + " [" + step + "] " + top().getClass().getSimpleName()
                + (root != top().getWindow().getDecorView() ? " (dialog)" : ""));
        System.out.println(text.toString().trim());
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            // a toast made with its own view (ViewUtils.showSquareToast) has its text in that view
            System.out.println("toast: " + (ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast()
                    : lastToast.getView() instanceof TextView ? ((TextView) lastToast.getView()).getText() : ""));
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            File png = new File(dir, String.format("%02d.png", n));
            try (FileOutputStream out = new FileOutputStream(png)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(saved " + png.getPath() + ")");
        }
    }

    private static void collect(View v, StringBuilder out) throws java.io.IOException {
        if (webShown(v)) {
            // the page's text, each run between tags on a line (the URL alone for a page of another host)
            String html = page((android.webkit.WebView) v);
            String url = shadowOf((android.webkit.WebView) v).getLastLoadedUrl();
            out.append(html == null ? (url == null ? "" : url) : html
                    .replaceAll("(?is)<(head|script|style)[^>]*>.*?</\\1>", "").replaceAll("<[^>]*>", "\n")
                    .replaceAll("\\s*\n\\s*", "\n").trim()).append('\n');
        }
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            String s = t == null ? "" : t.toString().trim();
            if (s.isEmpty() && v instanceof EditText && ((EditText) v).getHint() != null) {
                s = "[" + ((EditText) v).getHint() + "]";
            }
            if (!s.isEmpty()) {
                String id = v.getId() > 0 ? idName(v) : "";
                out.append(id.isEmpty() ? "" : id + ": ").append(s.replace('\n', ' ')).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
