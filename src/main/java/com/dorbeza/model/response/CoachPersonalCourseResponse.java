/*
 * Binds a plan detail through fastjson. The outer data field holds one nested
 * CoachPersonalCourseData, whose snake_case keys map through JSONField names and whose other
 * fields bind by their own names. price is an int here, unlike the text prices of
 * PersonalCoachPlan.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;

import java.util.List;

/**
 * 私教套餐详情（XService.CoachPersonalCourse）的响应：data 里是套餐、场馆和教练信息，由 fastjson 绑定。
 */
public class CoachPersonalCourseResponse extends BaseResult {

    private static final long serialVersionUID = 42L;

    /**
     * 套餐详情。
     */
    public static class CoachPersonalCourseData extends BaseResponseData {
        public int id;
        public String name;
        /**
         * Price in cents.
         */
        public int price;
        /**
         * Number of lessons in the plan.
         */
        public int quantity;
        /**
         * Null when the key is absent, since fastjson leaves reference fields it does not bind
         * unset.
         */
        public List<String> highlights;
        public String introduce;
        public String arrangement;
        /**
         * How the plan is redeemed.
         */
        public String process;
        @JSONField(name = "max_students_count")
        public int maxStudentsCount;
        @JSONField(name = "personal_course_desc")
        public String personalCourseDesc;
        @JSONField(name = "gym_name")
        public String gymName;
        @JSONField(name = "coach_id")
        public long coachId;
        @JSONField(name = "coach_name")
        public String coachName;
        /**
         * 1 male, 2 female.
         */
        @JSONField(name = "coach_sex")
        public int coachSex;
        @JSONField(name = "coach_age")
        public int coachAge;
    }

    /**
     * Null when the response has no data object, so check it before reading the plan.
     */
    public CoachPersonalCourseData data;
}
