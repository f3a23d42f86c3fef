/*
 * Turns a booked class into a device calendar event and answers whether an order already has one.
 * writeEvents builds a per-order preference key, finds the first visible calendar, inserts the
 * event and then a 30-minute alert reminder, and finally stores the new event id under that key.
 * isEventInCal reads the id back and looks it up in the calendar provider, dropping the key once
 * the event is gone or marked deleted. Both order types share this path and differ only in the
 * key's type part and the getters used. ViewUtils must hold a context: without one, writing shows
 * a failure toast and reading trusts the stored key.
 */
package com.dorbeza.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.dorbeza.model.CardErpOrder;
import com.dorbeza.model.CardOrder;

import java.util.Date;
import java.util.TimeZone;

/**
 * Writes a booked class into the device calendar, with a reminder 30 minutes before, and
 * remembers (in preferences, per order) which orders were written so the order list can say so.
 * Without calendar permission or a calendar it only tells the user it failed.
 */
public class CalendarWriteHelper {

    private static final String PREF_PREFIX = "calendar_event_";
    /**
     * Default length of an event in milliseconds (3,600,000), used when the order has no usable
     * end time.
     */
    private static final long ONE_HOUR = 60L * 60L * 1000L;
    private static final int REMIND_MINUTES = 30;

    private CalendarWriteHelper() {
    }

    public static boolean isEventInCal(CardOrder order) {
        return order != null && isWritten(key("order", order.getOrderID()));
    }

    public static boolean isEventInCal(CardErpOrder order) {
        return order != null && isWritten(key("erp", order.getOrderId()));
    }

    public static void writeEvents(CardOrder order) {
        if (order == null) {
            return;
        }
        writeEvent(key("order", order.getOrderID()), order.getClassName(), order.getMerchantName(),
                order.getStartTime(), order.getEndTime());
    }

    public static void writeEvents(CardErpOrder order) {
        if (order == null) {
            return;
        }
        writeEvent(key("erp", order.getOrderId()), order.getClassName(), order.getMerchantName(),
                order.getStartDate(), order.getEndDate());
    }

    /**
     * The type part keeps the two order kinds apart when their ids are equal: order 42 gives
     * "calendar_event_order_42", ERP order 42 gives "calendar_event_erp_42".
     */
    private static String key(String type, long orderId) {
        return PREF_PREFIX + type + "_" + orderId;
    }

    /** True when the order was written and its event (if it can be read) is still there. */
    private static boolean isWritten(String prefKey) {
        // The value is the event id that writeEvent saved; below 0 means nothing is remembered for
        // this order.
        long eventId = LangUtils.parseLong(IOUtils.getPreferenceValue(prefKey), -1L);
        if (eventId < 0) {
            return false;
        }
        Context context = ViewUtils.getContext();
        if (context == null) {
            // The calendar cannot be checked without a context, so the remembered id counts as
            // written.
            return true;
        }
        Cursor cursor = null;
        try {
            // DELETED=0 also skips events the user removed that the provider has not yet purged.
            cursor = context.getContentResolver().query(
                    CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID},
                    CalendarContract.Events._ID + "=? AND " + CalendarContract.Events.DELETED + "=0",
                    new String[]{String.valueOf(eventId)}, null);
            if (cursor == null) {
                return true;
            }
            boolean exists = cursor.moveToFirst();
            if (!exists) {
                // Forgetting the key lets the order be written again, and later checks return
                // false without querying.
                IOUtils.removePreferenceValue(prefKey);
            }
            return exists;
        } catch (RuntimeException e) {
            // The calendar cannot be read; trust what was remembered.
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static void writeEvent(String prefKey, String title, String location, Date start, Date end) {
        Context context = ViewUtils.getContext();
        if (context == null || start == null) {
            ViewUtils.showToast("添加到日历失败", Toast.LENGTH_SHORT);
            return;
        }
        long startMillis = start.getTime();
        // The end must come after the start: a 10:00 start with a 09:30 or missing end gets 11:00.
        long endMillis = end != null && end.getTime() > startMillis ? end.getTime() : startMillis + ONE_HOUR;
        try {
            ContentResolver resolver = context.getContentResolver();
            long calendarId = firstCalendarId(resolver);
            if (calendarId < 0) {
                ViewUtils.showToast("没有找到可用的日历，添加失败", Toast.LENGTH_SHORT);
                return;
            }
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title == null ? "健身课程" : title);
            event.put(CalendarContract.Events.EVENT_LOCATION, location == null ? "" : location);
            event.put(CalendarContract.Events.DTSTART, startMillis);
            event.put(CalendarContract.Events.DTEND, endMillis);
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
            if (eventUri == null) {
                ViewUtils.showToast("添加到日历失败", Toast.LENGTH_SHORT);
                return;
            }
            // The inserted row's URI ends in the new event id, which both the reminder and the
            // preference need.
            long eventId = Long.parseLong(eventUri.getLastPathSegment());

            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
            reminder.put(CalendarContract.Reminders.MINUTES, REMIND_MINUTES);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            // The reminder points at the event id, so it can only be inserted after the event.
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);

            // The id is saved only after both inserts have returned, so the key exists only for an
            // event that was created.
            IOUtils.savePreferenceValue(prefKey, String.valueOf(eventId));
            ViewUtils.showToast("添加成功！", Toast.LENGTH_LONG);
        } catch (RuntimeException e) {
            // No calendar permission, or no calendar provider on this device.
            LogUtils.w(e, "write calendar failed");
            ViewUtils.showToast("没有日历权限，添加失败", Toast.LENGTH_SHORT);
        }
    }

    /** The first visible calendar, or -1 when there is none. */
    private static long firstCalendarId(ContentResolver resolver) {
        // Only calendars shown to the user qualify; the first row returned is used, whatever its
        // account.
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.VISIBLE + "=1", null, null);
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }
}
