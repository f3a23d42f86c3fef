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
 * steps of the file named by -Dsteps, one a line: {@code tap ID} (an id name, or a visible text),
 * {@code type ID TEXT} ($SMS stands for the last SMS code the API stand-in sent), {@code swipe ID}
 * (a pager to its next page; {@code swipe ID back} to the one before), {@code back},
 * {@code wait MS}. After each step it prints the visible screen's text and saves target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** For each screen on the stack: the intent that started it for a result, or null. */
    private final List<Intent> forResult = new ArrayList<>();

    @Test
    public void run() throws Exception {
        ApiServer.ensureStarted();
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
                tap(find(parts[1]));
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
            default:
                throw new IllegalArgumentException("unknown step");
        }
        settle(600);
    }

    /** A view by its id name, or else the visible view that shows this text. */
    private View find(String idName) {
        Context c = RuntimeEnvironment.getApplication();
        int id = c.getResources().getIdentifier(idName, "id", c.getPackageName());
        Dialog d = topDialog();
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

    /** A click as a finger gives it: an item of a list or grid is clicked as that item. */
    private static void tap(View v) {
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView && !(child.isClickable() && child != v)) {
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
        if (!v.performClick()) {
            v.callOnClick();
        }
    }

    private static View byText(View v, String text) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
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
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        forResult.add(withResult ? intent : null);
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        settle(600);
    }

    /** Runs the main looper while the app's background requests come back, then follows started screens. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            // The app's clock runs with the real one, so that what it posts with a delay happens.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity gone = stack.get(i).get();
            if (gone.isFinishing()) {
                Intent request = forResult.remove(i);
                stack.remove(i).pause().stop().destroy();
                if (i > 0 && request != null) {
                    shadowOf(stack.get(i - 1).get()).receiveResult(request, shadowOf(gone).getResultCode(),
                            shadowOf(gone).getResultIntent());
                }
                if (i > 0 && i == stack.size()) {
                    stack.get(i - 1).restart().resume();
                }
            }
        }
        ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
        Intent plain = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // A start for a result is kept in the plain list of started screens too: take it once.
        plain = next == null || (plain != null && plain.filterEquals(next.intent))
                ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : null;
        if (next != null && next.intent.getComponent() != null) {
            open(next.intent, next.requestCode >= 0);
        } else if (plain != null && plain.getComponent() != null) {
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
        System.out.println("== " + n + " [" + step + "] " + top().getClass().getSimpleName()
                + (root != top().getWindow().getDecorView() ? " (dialog)" : ""));
        System.out.println(text.toString().trim());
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

    private static void collect(View v, StringBuilder out) {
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
