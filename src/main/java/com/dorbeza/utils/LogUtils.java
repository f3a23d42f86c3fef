package com.dorbeza.utils;

import android.util.Log;

/**
 * Thin android.util.Log wrapper with printf-style messages: the first argument is a format
 * string, filled with String.format when arguments follow. A format that does not match its
 * arguments is logged as it stands, with the arguments appended.
 */
public class LogUtils {

    private static final String TAG = "XXCard";

    private LogUtils() {
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, build(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, build(format, args));
    }

    public static void w(Throwable t, String format, Object... args) {
        Log.w(TAG, build(format, args), t);
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, build(format, args));
    }

    public static void e(Throwable t, String format, Object... args) {
        Log.e(TAG, build(format, args), t);
    }

    private static String build(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            StringBuilder sb = new StringBuilder(format);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }
}
