package com.dorbeza.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Null-safe accessors over fastjson JSONObject/JSONArray: a null container, a missing key, a JSON
 * null or a value of the wrong type gives the default (0, false, "" or null) instead of throwing.
 * Also parses JSON text, checks phone numbers and reports whether the device is online.
 */
public class WebUtils {

    /** Mainland mobile number: 11 digits starting with 1. */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1\\d{10}$");

    private WebUtils() {
    }

    // ---------------------------------------------------------------- parsing

    /** Parses an object; null for empty text, bad JSON or JSON that is not an object. */
    public static JSONObject parseJsonObject(String text) {
        if (LangUtils.isEmpty(text)) {
            return null;
        }
        try {
            Object value = JSON.parse(text);
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Parses an array; null for empty text, bad JSON or JSON that is not an array. */
    public static JSONArray parseJsonArray(String text) {
        if (LangUtils.isEmpty(text)) {
            return null;
        }
        try {
            Object value = JSON.parse(text);
            return value instanceof JSONArray ? (JSONArray) value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- objects

    public static String getJsonString(JSONObject json, String key) {
        return getJsonString(json, key, "");
    }

    /** The value as text (numbers and nested JSON as their text); default when absent or null. */
    public static String getJsonString(JSONObject json, String key, String defaultValue) {
        if (json == null || key == null) {
            return defaultValue;
        }
        Object value = json.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            return (String) value;
        }
        return value instanceof JSON ? ((JSON) value).toJSONString() : String.valueOf(value);
    }

    public static int getJsonInt(JSONObject json, String key) {
        return getJsonInt(json, key, 0);
    }

    public static int getJsonInt(JSONObject json, String key, int defaultValue) {
        Number n = number(json == null || key == null ? null : json.get(key));
        return n == null ? defaultValue : n.intValue();
    }

    /** The element at the index as an int; 0 when out of range or not a number. */
    public static int getJsonInt(JSONArray array, int index) {
        if (array == null || index < 0 || index >= array.size()) {
            return 0;
        }
        Number n = number(array.get(index));
        return n == null ? 0 : n.intValue();
    }

    public static long getJsonLong(JSONObject json, String key) {
        return getJsonLong(json, key, 0L);
    }

    public static long getJsonLong(JSONObject json, String key, long defaultValue) {
        Number n = number(json == null || key == null ? null : json.get(key));
        return n == null ? defaultValue : n.longValue();
    }

    public static double getJsonDouble(JSONObject json, String key, double defaultValue) {
        Number n = number(json == null || key == null ? null : json.get(key));
        return n == null ? defaultValue : n.doubleValue();
    }

    public static float getJsonFloat(JSONObject json, String key, float defaultValue) {
        Number n = number(json == null || key == null ? null : json.get(key));
        return n == null ? defaultValue : n.floatValue();
    }

    public static boolean getJsonBoolean(JSONObject json, String key) {
        return getJsonBoolean(json, key, false);
    }

    /** true/false, the texts "true"/"false", or a number (non-zero is true). */
    public static boolean getJsonBoolean(JSONObject json, String key, boolean defaultValue) {
        Object value = json == null || key == null ? null : json.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
                return false;
            }
        }
        return defaultValue;
    }

    /** The nested object; null when absent or not an object. */
    public static JSONObject getJsonObject(JSONObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        Object value = json.get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** The object at the index; null when out of range or not an object. */
    public static JSONObject getJsonObject(JSONArray array, int index) {
        if (array == null || index < 0 || index >= array.size()) {
            return null;
        }
        Object value = array.get(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** The nested array; null when absent or not an array. */
    public static JSONArray getJsonArray(JSONObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        Object value = json.get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    // ---------------------------------------------------------------- conversions

    /** The elements of the array as texts; an empty list for null. */
    public static ArrayList<String> jsonToArrayString(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.size(); i++) {
            Object value = array.get(i);
            if (value != null) {
                list.add(value instanceof String ? (String) value : JSON.toJSONString(value));
            }
        }
        return list;
    }

    /** The texts as a JSON array, whose toString() is e.g. ["12","15"]. */
    public static JSONArray java2jsonValue(List<String> values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            array.addAll(values);
        }
        return array;
    }

    // ---------------------------------------------------------------- checks

    /** True for 11 digits starting with 1, e.g. "13800138000". */
    public static boolean isMobileNO(String phone) {
        return phone != null && MOBILE_PATTERN.matcher(phone.trim()).matches();
    }

    /** True when a network is connected; false also when the state cannot be read. */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** A Number as it is, a numeric text parsed; null otherwise. */
    private static Number number(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.length() == 0) {
                return null;
            }
            try {
                if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
                    return Double.parseDouble(s);
                }
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
