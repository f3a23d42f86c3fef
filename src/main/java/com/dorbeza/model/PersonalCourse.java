/*
 * Models one private lesson on a gym's schedule, built only by fromJson. It copies strings, counts
 * and flags with empty, zero or false defaults, turns the two time strings into Date objects and
 * collects labels into typeTips. No field has a setter, so the object is fixed once fromJson
 * returns. The one exception is getTypeTips, which returns the backing list itself.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.WebUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 场馆某天的一节私教课：课程、教练、时间、剩余名额、单价（分）、是否可约/已约、类型标签。
 */
public class PersonalCourse {

    /**
     * Both time keys are parsed with this one pattern: four-digit year down to seconds, on a
     * 24-hour clock.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String courseID;
    private String name;
    private String coachName;
    private String coachImg;
    private Date startTime;
    private Date endTime;
    private int remaining;
    /**
     * Stored as a double exactly as read, with no unit conversion applied here.
     */
    private double amount;
    private boolean ordered;
    private boolean classBookable;
    /**
     * Created empty, so getTypeTips is not null when the labels key is missing.
     */
    private List<String> typeTips = new ArrayList<String>();

    /**
     * Reads one course; null gives null. Keys: id, name, coach_name, coach_img, start_time and
     * end_time ("yyyy-MM-dd HH:mm:ss"), remaining (-1 unlimited), single_price (cents),
     * is_ordered, bookable, labels[].
     */
    public static PersonalCourse fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        PersonalCourse c = new PersonalCourse();
        c.courseID = WebUtils.getJsonString(json, "id", "");
        c.name = WebUtils.getJsonString(json, "name", "");
        c.coachName = WebUtils.getJsonString(json, "coach_name", "");
        c.coachImg = WebUtils.getJsonString(json, "coach_img", "");
        String start = WebUtils.getJsonString(json, "start_time", "");
        String end = WebUtils.getJsonString(json, "end_time", "");
        // An empty time string, which is also the result of the "" default for a missing key,
        // skips parsing and leaves the field null. So getStartTime and getEndTime can return null.
        c.startTime = LangUtils.isEmpty(start) ? null : LangUtils.formatDate(start, TIME_FORMAT);
        c.endTime = LangUtils.isEmpty(end) ? null : LangUtils.formatDate(end, TIME_FORMAT);
        // With 0 as the default, a missing remaining key reads as no places left, not as
        // unlimited.
        c.remaining = WebUtils.getJsonInt(json, "remaining", 0);
        c.amount = WebUtils.getJsonDouble(json, "single_price", 0);
        c.ordered = WebUtils.getJsonBoolean(json, "is_ordered", false);
        c.classBookable = WebUtils.getJsonBoolean(json, "bookable", false);
        JSONArray labels = WebUtils.getJsonArray(json, "labels");
        if (labels != null) {
            for (int i = 0; i < labels.size(); i++) {
                c.typeTips.add(labels.getString(i));
            }
        }
        return c;
    }

    public String getCourseID() {
        return courseID;
    }

    public String getName() {
        return name;
    }

    public String getCoachName() {
        return coachName;
    }

    public String getCoachImg() {
        return coachImg;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Places left; -1 means unlimited.
     */
    public int getRemaining() {
        return remaining;
    }

    /**
     * Single-lesson price in cents.
     */
    public double getAmount() {
        return amount;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public boolean isClassBookable() {
        return classBookable;
    }

    public List<String> getTypeTips() {
        return typeTips;
    }
}
