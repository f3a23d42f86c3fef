/*
 * Holds today's workout totals and the in-progress session parsed from one JSON object. fromJson
 * is the only writer and there are no setters, so an instance is fixed once built; field names
 * match the JSON keys one for one.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

/**
 * 今日健身数据：总消耗、总时长、打卡次数，以及正在计时的一次健身（agoing_id 为 0 表示没有在计时）。
 * 键名与 getter 名相同。
 */
public class FitDataToday {

    private int agoing_id;
    /**
     * Calories are long and read with getJsonLong, while minutes and counts are int and read with
     * getJsonInt.
     */
    private long agoing_calories;
    private int agoing_minutes;
    private long total_calories;
    private int total_minutes;
    private int checkin_count;

    /**
     * Reads the today object; null gives null, missing keys read as 0.
     */
    public static FitDataToday fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        FitDataToday today = new FitDataToday();
        // The 0 default for a missing key doubles as the no-session marker, so a response without
        // agoing_id reads as nothing being timed.
        today.agoing_id = WebUtils.getJsonInt(json, "agoing_id", 0);
        today.agoing_calories = WebUtils.getJsonLong(json, "agoing_calories", 0);
        today.agoing_minutes = WebUtils.getJsonInt(json, "agoing_minutes", 0);
        today.total_calories = WebUtils.getJsonLong(json, "total_calories", 0);
        today.total_minutes = WebUtils.getJsonInt(json, "total_minutes", 0);
        today.checkin_count = WebUtils.getJsonInt(json, "checkin_count", 0);
        return today;
    }

    /**
     * Record id of the workout being timed now; 0 when none.
     */
    public int getAgoing_id() {
        return agoing_id;
    }

    public long getAgoing_calories() {
        return agoing_calories;
    }

    public int getAgoing_minutes() {
        return agoing_minutes;
    }

    public long getTotal_calories() {
        return total_calories;
    }

    public int getTotal_minutes() {
        return total_minutes;
    }

    public int getCheckin_count() {
        return checkin_count;
    }
}
