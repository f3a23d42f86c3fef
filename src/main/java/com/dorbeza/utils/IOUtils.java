package com.dorbeza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Storage helpers. Preferences are String values in one SharedPreferences file, "card_prefs", of
 * the application context that ViewUtils holds. Also Java serialization to and from bytes, and
 * writing a bitmap to a file.
 */
public class IOUtils {

    public static final String PREFERENCE_NAME = "card_prefs";

    private IOUtils() {
    }

    private static SharedPreferences getPreferences() {
        Context context = ViewUtils.getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when the key is not stored. */
    public static String getPreferenceValue(String key) {
        SharedPreferences sp = getPreferences();
        if (sp == null || key == null) {
            return "";
        }
        try {
            String value = sp.getString(key, "");
            return value == null ? "" : value;
        } catch (ClassCastException e) {
            return "";
        }
    }

    public static void savePreferenceValue(String key, String value) {
        SharedPreferences sp = getPreferences();
        if (sp == null || key == null) {
            return;
        }
        sp.edit().putString(key, value == null ? "" : value).apply();
    }

    public static void removePreferenceValue(String key) {
        SharedPreferences sp = getPreferences();
        if (sp == null || key == null) {
            return;
        }
        sp.edit().remove(key).apply();
    }

    /** Removes every stored preference except the listed keys (matched exactly). */
    public static void clearPreference(ArrayList<String> keysToKeep) {
        SharedPreferences sp = getPreferences();
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            if (keysToKeep == null || !keysToKeep.contains(entry.getKey())) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    /** Java-serializes the object; null when it (or something it holds) is not Serializable. */
    public static byte[] serialize(Object object) {
        if (object == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            oos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            LogUtils.e(e, "serialize failed");
            return null;
        }
    }

    /** Reads back what serialize wrote; null for null or unreadable bytes. */
    public static Object deserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return ois.readObject();
            } finally {
                ois.close();
            }
        } catch (IOException e) {
            LogUtils.e(e, "deserialize failed");
            return null;
        } catch (ClassNotFoundException e) {
            LogUtils.e(e, "deserialize failed");
            return null;
        }
    }

    /**
     * Writes the bitmap to the file in the format and quality given, creating the folder first.
     * Returns false when the bitmap is null or the file cannot be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || file == null) {
            return false;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            boolean ok = bitmap.compress(format, quality, fos);
            fos.flush();
            return ok;
        } catch (IOException e) {
            LogUtils.e(e, "saveBitmap failed: %s", file);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
