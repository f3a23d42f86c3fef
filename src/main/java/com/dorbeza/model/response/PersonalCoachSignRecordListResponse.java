/*
 * Result model for a list of personal coach sign-in records: data holds a more_url string and the
 * records, each carrying its own id, the id of the arranged course, an insert time, a description
 * and several integer codes.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;

import java.util.Date;
import java.util.List;

public class PersonalCoachSignRecordListResponse extends BaseResult {
    private static final long serialVersionUID = -3164738953390811319L;
    public PersonalCoachSignRecordListResponseData data;

    public static class PersonalCoachSignRecordListResponseData extends BaseResponseData {
        private static final long serialVersionUID = -1942000800574175116L;
        public String more_url;

        public List<PersonalCoachRecordsEntity> items;

    }

    /**
     * Each record extends BaseResponseData like the outer data object.
     */
    public static class PersonalCoachRecordsEntity extends BaseResponseData {
        private static final long serialVersionUID = -3402840146034361398L;

        /**
         * 签到记录id
         */
        public long id;

        /**
         * 课程安排id
         */
        @JSONField(name="arrangement_id")
        public long arrangementId;

        /**
         * Declared as java.util.Date, so fastjson turns the JSON value into a date while parsing.
         */
        public Date insert_time;
        
        public String desc;

        public int status;

        public int progress;
        
        @JSONField(name="item_type")
        public int itemType;
    }
}
