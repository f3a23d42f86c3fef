package com.dorbeza.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * Device facts collected once by initialize(Context) at start-up: screen size in pixels, the
 * app's version name, the device ids (all taken from Settings.Secure.ANDROID_ID, which needs no
 * permission), the maker's name and whether external storage is writable. Before initialize the
 * numbers are 0 and the texts empty.
 */
public class SysUtils {

    /** Screen width in pixels. */
    public static int WIDTH = 0;

    /** Screen height in pixels. */
    public static int HEIGHT = 0;

    /** versionName of this app, e.g. "3.5.0". */
    public static String APP_VERSION_NAME = "";

    /** Device id sent to web pages and to the server. */
    public static String TELE_DEVICE_ID = "";

    /** Device id sent when binding push; the hardware address is not readable, so it is the id. */
    public static String WIFI_MAC = "";

    /** Id of this installation on this device, sent as device_id with bookings and orders. */
    public static String mUniquePsuedoID = "";

    /** Build.MANUFACTURER, e.g. "Meizu". */
    public static String MANIFACTURE_NAME = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;

    public static boolean EXTERNAL_STORAGE_WRITABLE = false;

    private static Context sContext;

    private SysUtils() {
    }

    public static void initialize(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;

        DisplayMetrics dm = sContext.getResources().getDisplayMetrics();
        WIDTH = dm.widthPixels;
        HEIGHT = dm.heightPixels;

        try {
            PackageInfo info = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
            APP_VERSION_NAME = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            APP_VERSION_NAME = "";
        }

        String androidId = null;
        try {
            androidId = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            LogUtils.w(e, "cannot read ANDROID_ID");
        }
        if (androidId == null) {
            androidId = "";
        }
        TELE_DEVICE_ID = androidId;
        WIFI_MAC = androidId;
        mUniquePsuedoID = LangUtils.isNotEmpty(androidId) ? androidId : buildPseudoId();

        MANIFACTURE_NAME = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        EXTERNAL_STORAGE_WRITABLE = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** An id made from build fields, for devices without ANDROID_ID. */
    private static String buildPseudoId() {
        String seed = "35" + Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT;
        return Integer.toHexString(seed.hashCode());
    }

    /**
     * The ConnectivityManager type of the active network (e.g. ConnectivityManager.TYPE_WIFI), or
     * -1 when there is none or it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkType() {
        Context context = sContext != null ? sContext : ViewUtils.getContext();
        if (context == null) {
            return -1;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return -1;
            }
            return info.getType();
        } catch (SecurityException e) {
            return -1;
        }
    }
}
