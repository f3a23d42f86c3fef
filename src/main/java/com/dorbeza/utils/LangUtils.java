package com.dorbeza.utils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Null-safe helpers for strings, collections, numbers and dates. Parsing never throws: a value
 * that does not parse gives the default (0 when none is passed), a date that does not parse gives
 * null.
 */
public class LangUtils {

    /** Server date pattern for a whole day, e.g. "2016-03-08". */
    private static final String FORMAT_ALL_DAY = "yyyy-MM-dd";

    /** Server date pattern with the time of day, e.g. "2016-03-08 19:30:00". */
    private static final String FORMAT_NORMAL_TIME = "yyyy-MM-dd HH:mm:ss";

    private static final String RANDOM_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long MILLIS_PER_MINUTE = 60L * MILLIS_PER_SECOND;
    private static final long MILLIS_PER_HOUR = 60L * MILLIS_PER_MINUTE;

    private LangUtils() {
    }

    // ---------------------------------------------------------------- emptiness

    /** True for null or a zero-length text. */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** True for null or a collection without elements. */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    // ---------------------------------------------------------------- numbers

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    public static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A number that already is numeric (e.g. an id field declared long) is narrowed to int. */
    public static int parseInt(long value, int defaultValue) {
        return (int) value;
    }

    public static long parseLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A number given as long is returned as it is. */
    public static long parseLong(long value, long defaultValue) {
        return value;
    }

    public static double parseDouble(String s, double defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A coordinate that already is numeric is returned as it is. */
    public static double parseDouble(double value, double defaultValue) {
        return value;
    }

    /** Parses a Number as it is, and anything else through its text. */
    public static float parseFloat(Object value, float defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return Float.parseFloat(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String parseString(int value) {
        return String.valueOf(value);
    }

    public static String parseString(long value) {
        return String.valueOf(value);
    }

    /** null gives "". */
    public static String parseString(String value) {
        return value == null ? "" : value;
    }

    /** The text of any value; null gives "". */
    public static String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** String.format with the default locale. */
    public static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        return String.format(format, args);
    }

    /**
     * Formats a price given in cents as yuan, e.g. 9900 gives "¥99" and 9950 gives "¥99.5". A price
     * of 0 or less gives "", which callers use to hide the price.
     */
    public static String formatPrice(int priceInCents) {
        if (priceInCents <= 0) {
            return "";
        }
        return "¥" + new DecimalFormat("0.##").format(priceInCents / 100.0d);
    }

    /**
     * Formats a distance in metres. 1e-6 or less gives "" (no distance known), below 1000 gives
     * "<1km", below 10000 one decimal (3456 gives "3.5km") and above that whole kilometres,
     * truncated (12800 gives "12km").
     */
    public static String formatDistance(double distance) {
        if (distance <= 1.0E-6d) {
            return "";
        } else if (distance < 1000.0d) {
            return "<1km";
        } else if (distance < 10000.0d) {
            return new DecimalFormat("0.0").format(distance / 1000) + "km";
        } else {
            return String.format(Locale.US, "%dkm", (int) (distance / 1000));
        }
    }

    /**
     * Splits a text holding one or more phone numbers (separated by commas, semicolons, slashes,
     * spaces or line breaks, in ASCII or full width) into its entries. Entries may be blank;
     * callers skip those. null gives an empty array.
     */
    public static String[] getPhone(String phoneString) {
        if (phoneString == null) {
            return new String[0];
        }
        return phoneString.trim().split("[,，;；/、\\s]+");
    }

    /** Keeps only the digits, e.g. "+86 138-0013-8000" gives "8613800138000". null gives "". */
    public static String filterUnNumber(String s) {
        if (s == null) {
            return "";
        }
        return s.replaceAll("[^0-9]", "");
    }

    /**
     * Seconds as a clock text. With hours shown: "01:02:05" for 3725; without: "62:05" (minutes
     * are not wrapped). Negative values count as 0.
     */
    public static String secondToTimeString(int seconds, boolean showHour) {
        if (seconds < 0) {
            seconds = 0;
        }
        if (showHour) {
            int hours = seconds / 3600;
            int minutes = (seconds % 3600) / 60;
            int secs = seconds % 60;
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** A random text of letters and digits of the given length. */
    public static String getRandomString(int length) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- dates

    /** Formats a date with the pattern; a null date or pattern gives "". */
    public static String formatDate(Date date, String pattern) {
        if (date == null || pattern == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** Parses a date with the pattern; null or a text that does not match gives null. */
    public static Date formatDate(String dateString, String pattern) {
        if (isEmpty(dateString) || pattern == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    /** formatDate with the pattern first. */
    public static String date2String(String pattern, Date date) {
        return formatDate(date, pattern);
    }

    /** The day of the date as "yyyy-MM-dd"; null gives "". */
    public static String formatAlldayTime(Date date) {
        return formatDate(date, FORMAT_ALL_DAY);
    }

    /** Parses "yyyy-MM-dd"; longer texts such as "2016-03-08 19:30" are read up to the day. */
    public static Date formatAllDayDate(String dateString) {
        return formatDate(dateString, FORMAT_ALL_DAY);
    }

    /** The date as "yyyy-MM-dd HH:mm:ss"; null gives "". */
    public static String formatTypeNormalTime(Date date) {
        return formatDate(date, FORMAT_NORMAL_TIME);
    }

    /** Parses "yyyy-MM-dd HH:mm:ss", and a bare day "yyyy-MM-dd" as its start. */
    public static Date formatTypeNormalDate(String dateString) {
        Date date = formatDate(dateString, FORMAT_NORMAL_TIME);
        if (date == null) {
            date = formatDate(dateString, FORMAT_ALL_DAY);
        }
        return date;
    }

    /** The date moved by the given number of days (negative goes back); null gives null. */
    public static Date dateByAddingTimeDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** 00:00:00.000 of the date's day; null gives null. */
    public static Date cc_dateByMovingToBeginningOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 23:59:59.999 of the date's day; null gives null. */
    public static Date cc_dateByMovingToEndOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /** Same year and day of year; false when either is null. */
    public static boolean isSameDay(Date d1, Date d2) {
        return sameFields(d1, d2, Calendar.YEAR, Calendar.DAY_OF_YEAR);
    }

    /** Same year and month; false when either is null. */
    public static boolean isSameMonth(Date d1, Date d2) {
        return sameFields(d1, d2, Calendar.YEAR, Calendar.MONTH);
    }

    /** Same year; false when either is null. */
    public static boolean isSameYear(Date d1, Date d2) {
        return sameFields(d1, d2, Calendar.YEAR);
    }

    private static boolean sameFields(Date d1, Date d2, int... fields) {
        if (d1 == null || d2 == null) {
            return false;
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        for (int field : fields) {
            if (c1.get(field) != c2.get(field)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calendar days from the first date to the second (negative when the second is earlier),
     * e.g. 23:00 one day and 01:00 the next day are 1 day apart. 0 when either is null.
     */
    public static int daysBetweenDate(Date from, Date to) {
        if (from == null || to == null) {
            return 0;
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(cc_dateByMovingToBeginningOfDay(from));
        Calendar c2 = Calendar.getInstance();
        c2.setTime(cc_dateByMovingToBeginningOfDay(to));
        // Adding the zone offsets keeps a daylight-saving change from losing a day.
        long t1 = c1.getTimeInMillis() + c1.get(Calendar.ZONE_OFFSET) + c1.get(Calendar.DST_OFFSET);
        long t2 = c2.getTimeInMillis() + c2.get(Calendar.ZONE_OFFSET) + c2.get(Calendar.DST_OFFSET);
        return (int) Math.round((t2 - t1) / (24.0d * MILLIS_PER_HOUR));
    }

    /** Whole hours from the first date to the second; 0 when either is null. */
    public static int hoursBetweenDate(Date from, Date to) {
        if (from == null || to == null) {
            return 0;
        }
        return (int) ((to.getTime() - from.getTime()) / MILLIS_PER_HOUR);
    }

    /** Whole minutes from the first date to the second; 0 when either is null. */
    public static int minutesBetweenDate(Date from, Date to) {
        if (from == null || to == null) {
            return 0;
        }
        return (int) ((to.getTime() - from.getTime()) / MILLIS_PER_MINUTE);
    }

    /** Whole seconds from the first date to the second; 0 when either is null. */
    public static int secondsBetweenDate(Date from, Date to) {
        if (from == null || to == null) {
            return 0;
        }
        return (int) ((to.getTime() - from.getTime()) / MILLIS_PER_SECOND);
    }
}
