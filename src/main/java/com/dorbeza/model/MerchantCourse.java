/*
 * Parses one timetable entry from JSON into a course with text fields, a type code, a disabled
 * flag and an optional coach. fromJson is the only writer, so the course is read-only afterwards;
 * the nested Coach is built only when a coach object is present and has final fields.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

/**
 * 场馆课程表中的一节课：ID、名称、时间段、说明、课程类型、是否已不可约，以及上课教练。
 */
public class MerchantCourse {

    private String id;
    private String name;
    private String time;
    private String desc;
    private int course_type;
    private boolean is_disabled;
    private Coach coach;

    /**
     * Reads one course; null gives null. Keys: id, name, time (e.g. "09:00-10:00"), desc,
     * course_type, is_disabled, coach{name, img} (absent for classes without a coach).
     */
    public static MerchantCourse fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        MerchantCourse course = new MerchantCourse();
        course.id = WebUtils.getJsonString(json, "id", "");
        course.name = WebUtils.getJsonString(json, "name", "");
        course.time = WebUtils.getJsonString(json, "time", "");
        course.desc = WebUtils.getJsonString(json, "desc", "");
        course.course_type = WebUtils.getJsonInt(json, "course_type", 0);
        // A missing flag reads as false; course_type likewise reads 0 when absent.
        course.is_disabled = WebUtils.getJsonBoolean(json, "is_disabled", false);
        JSONObject jCoach = WebUtils.getJsonObject(json, "coach");
        // An absent coach object leaves coach null rather than an empty Coach, so callers must
        // check before reading name or img; a present one with missing keys gives empty strings.
        if (jCoach != null) {
            course.coach = new Coach(WebUtils.getJsonString(jCoach, "name", ""),
                    WebUtils.getJsonString(jCoach, "img", ""));
        }
        return course;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getDesc() {
        return desc;
    }

    public int getCourse_type() {
        return course_type;
    }

    public boolean isIs_disabled() {
        return is_disabled;
    }

    /**
     * The coach, or null when the class has none.
     */
    public Coach getCoach() {
        return coach;
    }

    /**
     * 上课教练：姓名和头像。
     */
    public static class Coach {
        /**
         * Final and set only by the constructor, so a Coach never changes after it is made.
         */
        private final String name;
        private final String img;

        public Coach(String name, String img) {
            this.name = name;
            this.img = img;
        }

        public String getName() {
            return name;
        }

        public String getImg() {
            return img;
        }
    }
}
