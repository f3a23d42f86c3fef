package com.dorbeza.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.CardApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * UI helper: view lookup, the main-thread Handler that every view change from a background
 * callback goes through, design-pixel scaling, resource strings, toasts and a few drawing helpers.
 * Its state (application context and main Handler) is set by initialize() at start-up; before
 * that, it falls back to the application object.
 */
public class ViewUtils {

    /** Width in pixels of the design that rp() scales from. */
    private static final int DESIGN_WIDTH = 360;

    private static Context sContext;
    private static Handler sMainHandler;

    private ViewUtils() {
    }

    /** Sets up the main Handler and takes the context from the application. */
    public static void initialize() {
        initialize(CardApplication.getApplication());
    }

    /** Stores the application context of the given context and creates the main Handler. */
    public static void initialize(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            sContext = app != null ? app : context;
        }
        sMainHandler = new Handler(Looper.getMainLooper());
    }

    /** The stored application context, or the application object when none was stored. */
    static Context getContext() {
        if (sContext == null) {
            Context app = CardApplication.getApplication();
            if (app != null) {
                Context appContext = app.getApplicationContext();
                sContext = appContext != null ? appContext : app;
            }
        }
        return sContext;
    }

    private static Handler getHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    // ---------------------------------------------------------------- view lookup

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View parent, int id) {
        return parent == null ? null : (T) parent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, int id) {
        return activity == null ? null : (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Window window, int id) {
        return window == null ? null : (T) window.findViewById(id);
    }

    // ---------------------------------------------------------------- threading

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs the task on the main thread: at once when already there, otherwise posted. */
    public static void runInHandlerThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (isMainThread()) {
            runnable.run();
        } else {
            getHandler().post(runnable);
        }
    }

    /** Posts the task to the main thread, to run after what is already queued. */
    public static void post(Runnable runnable) {
        if (runnable != null) {
            getHandler().post(runnable);
        }
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        if (runnable != null) {
            getHandler().postDelayed(runnable, delayMillis);
        }
    }

    /** Drops pending posts of the task. */
    public static void removeRunnable(Runnable runnable) {
        if (runnable != null) {
            getHandler().removeCallbacks(runnable);
        }
    }

    // ---------------------------------------------------------------- sizes

    private static int screenWidth() {
        if (SysUtils.WIDTH > 0) {
            return SysUtils.WIDTH;
        }
        Context context = getContext();
        if (context != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            if (dm.widthPixels > 0) {
                return dm.widthPixels;
            }
        }
        return DESIGN_WIDTH;
    }

    /** Converts a size of the 360-wide design to pixels of this screen. */
    public static int rp(int designPx) {
        return designPx * screenWidth() / DESIGN_WIDTH;
    }

    /** Converts pixels to a text size in sp, for TextView.setTextSize(float). */
    public static float pr(Context context, float px) {
        Context c = context != null ? context : getContext();
        if (c == null) {
            return px;
        }
        float scaled = c.getResources().getDisplayMetrics().scaledDensity;
        return scaled > 0 ? px / scaled : px;
    }

    // ---------------------------------------------------------------- resources

    public static String getString(int resId) {
        Context context = getContext();
        return context == null ? "" : context.getString(resId);
    }

    public static String[] getStringArray(int resId) {
        Context context = getContext();
        return context == null ? new String[0] : context.getResources().getStringArray(resId);
    }

    // ---------------------------------------------------------------- toasts

    /** Shows a toast; safe from any thread. An empty message shows nothing. */
    public static void showToast(final String message, final int duration) {
        if (LangUtils.isEmpty(message)) {
            return;
        }
        runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, message, duration).show();
                }
            }
        });
    }

    /** A toast in the middle of the screen, in a dark rounded box; safe from any thread. */
    public static void showSquareToast(final String message, final int duration) {
        if (LangUtils.isEmpty(message)) {
            return;
        }
        runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                TextView tv = new TextView(context);
                tv.setText(message);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tv.setGravity(Gravity.CENTER);
                int padding = rp(20);
                tv.setPadding(padding, padding, padding, padding);
                tv.setMinWidth(rp(120));
                tv.setMinHeight(rp(120));
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xCC000000);
                bg.setCornerRadius(rp(8));
                tv.setBackground(bg);
                Toast toast = new Toast(context);
                toast.setView(tv);
                toast.setDuration(duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    // ---------------------------------------------------------------- images

    /** Decodes a drawable resource at RGB_565 to save memory. */
    public static Bitmap readBitmap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void setImageResource(ImageView imageView, int resId) {
        setImageResource(imageView == null ? null : imageView.getContext(), imageView, resId);
    }

    /**
     * Sets a drawable resource on the view; when that runs out of memory, it decodes the
     * resource at a lower colour depth instead.
     */
    public static void setImageResource(Context context, ImageView imageView, int resId) {
        if (imageView == null) {
            return;
        }
        try {
            imageView.setImageResource(resId);
        } catch (OutOfMemoryError e) {
            Context c = context != null ? context : imageView.getContext();
            try {
                imageView.setImageBitmap(readBitmap(c, resId));
            } catch (OutOfMemoryError e2) {
                LogUtils.e("setImageResource out of memory: %s", resId);
            }
        }
    }

    /** Draws the view, as laid out now, into a new bitmap; null when it has no size. */
    public static Bitmap doScreenShot(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Copies the bitmap with rounded corners and a border of the given width and colour drawn
     * inside its edge.
     */
    public static Bitmap borderRoundedBitmap(Bitmap bitmap, int cornerRadius, int borderWidth, int borderColor) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, w, h);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);
        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(borderWidth);
            border.setColor(borderColor);
            float half = borderWidth / 2f;
            RectF borderRect = new RectF(half, half, w - half, h - half);
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, border);
        }
        return output;
    }

    /**
     * Creates a new empty PNG file for a screenshot in the app's picture folder (its cache folder
     * when there is no external storage) and returns its path.
     */
    public static String createImageFile() throws IOException {
        Context context = getContext();
        File dir = null;
        if (context != null) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) {
                dir = context.getCacheDir();
            }
        }
        if (dir == null) {
            throw new IOException("no folder for images");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        File file = File.createTempFile(name, ".png", dir);
        return file.getAbsolutePath();
    }

    // ---------------------------------------------------------------- backgrounds and bars

    /**
     * A view to put under a translucent status bar, as tall as the bar is meant to be by the
     * caller. null when the window does not draw under the status bar.
     */
    public static View generateStatusBar(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null;
        }
        int flags = activity.getWindow().getAttributes().flags;
        if ((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0) {
            return null;
        }
        View statusBar = new View(activity);
        statusBar.setBackgroundColor(Color.TRANSPARENT);
        return statusBar;
    }

    /** A white text button for the right side of the title bar; the caller hands it to setTitle. */
    public static TextView createTitleBarRightTextView(Activity activity, String text) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setGravity(Gravity.CENTER);
        int padding = rp(12);
        tv.setPadding(padding, 0, padding, 0);
        return tv;
    }

    /** A gradient background through the given colours. */
    public static void setViewProgressiveBackground(ViewGroup view, int[] colors, GradientDrawable.Orientation orientation) {
        if (view == null || colors == null) {
            return;
        }
        GradientDrawable drawable = new GradientDrawable(orientation, colors);
        view.setBackground(drawable);
    }

    /** A filled background with rounded corners. */
    public static void setBackgroundRoundCornerColor(View view, int color, int cornerRadius) {
        if (view == null) {
            return;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        view.setBackground(drawable);
    }

    /** A background with a stroke (none when its width is 0), a fill and rounded corners. */
    public static void setViewBackgroundStyle(View view, int strokeColor, int fillColor, int strokeWidth, int cornerRadius) {
        if (view == null) {
            return;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        drawable.setCornerRadius(cornerRadius);
        view.setBackground(drawable);
    }
}
