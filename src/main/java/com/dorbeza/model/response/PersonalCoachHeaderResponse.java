/*
 * Result model whose data carries a status, a nested CoachEntity and counts for one individual
 * course; the snake_case fields match their JSON keys by name, as no JSONField renames are used.
 */
package com.dorbeza.model.response;

import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;

import java.io.Serializable;

/**
 * 个人课信息的返回
 */
public class PersonalCoachHeaderResponse extends BaseResult {
    private static final long serialVersionUID = 8790527746626547822L;

    public PersonalCoachHeaderResponseData data;

    public static class PersonalCoachHeaderResponseData extends BaseResponseData {
        private static final long serialVersionUID = 5102889681703433051L;

        public int status;

        public CoachEntity coach;

        public long id;

        /**
         * remaining and quantity start at -1, so a response that omits them leaves -1, which
         * differs from a count of 0.
         */
        public int remaining = -1;
        public int quantity = -1;

        public String individual_course_name;

        public int individual_course_id;

    }

    public static class CoachEntity implements Serializable {
        private static final long serialVersionUID = 8385590560548596193L;
        public long id;

        public String name;

        public String img_url;

    }
}
