/*
 * Models one private lesson read by fromJson, which reads key by key like the other models and
 * sends both time strings through parseTime. Unlike PersonalCourse, the price stays as text and
 * capacity defaults to 1. The fields have no setters, and getLabels returns the backing list
 * itself.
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
 * 私教单次课：课程 ID、名称、开始/结束时间、课程类型、一对几、价格（元）和标签。
 */
public class PersonalCourseList {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String id;
    private String name;
    private Date start_time;
    private Date end_time;
    private int course_type;
    private int max_capacity;
    private String amount;
    private List<String> labels = new ArrayList<String>();

    /**
     * Reads one course; null gives null. Keys: id, name, start_time and end_time
     * ("yyyy-MM-dd HH:mm:ss"), course_type, max_capacity, amount (yuan), labels[].
     */
    public static PersonalCourseList fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        PersonalCourseList course = new PersonalCourseList();
        course.id = WebUtils.getJsonString(json, "id", "");
        course.name = WebUtils.getJsonString(json, "name", "");
        course.start_time = parseTime(WebUtils.getJsonString(json, "start_time", ""));
        course.end_time = parseTime(WebUtils.getJsonString(json, "end_time", ""));
        course.course_type = WebUtils.getJsonInt(json, "course_type", 0);
        // A missing max_capacity gives 1, not 0, so a missing key never yields a zero capacity.
        course.max_capacity = WebUtils.getJsonInt(json, "max_capacity", 1);
        course.amount = WebUtils.getJsonString(json, "amount", "");
        JSONArray labelArray = WebUtils.getJsonArray(json, "labels");
        if (labelArray != null) {
            for (int i = 0; i < labelArray.size(); i++) {
                course.labels.add(labelArray.getString(i));
            }
        }
        return course;
    }

    /**
     * Returns null for an empty string instead of parsing it. Empty is also what the "" default
     * gives for a missing key, so such a course gets a null Date. Any other string is parsed with
     * TIME_FORMAT.
     */
    private static Date parseTime(String s) {
        return LangUtils.isEmpty(s) ? null : LangUtils.formatDate(s, TIME_FORMAT);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getStart_time() {
        return start_time;
    }

    public Date getEnd_time() {
        return end_time;
    }

    public int getCourse_type() {
        return course_type;
    }

    /**
     * How many students one coach takes (1 means one-to-one).
     */
    public int getMax_capacity() {
        return max_capacity;
    }

    /**
     * Price in yuan, as text.
     */
    public String getAmount() {
        return amount;
    }

    public List<String> getLabels() {
        return labels;
    }
}
