/*
 * Response wrapper for a personal coach course detail, whose data field carries the course id,
 * coach, start time, order, gym, note and sign record. The nested data class is a plain getter and
 * setter bean filled from JSON by fastjson, with annotations mapping keys whose names differ from
 * the fields.
 */
package com.dorbeza.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.CardSimpleMerchant;
import com.dorbeza.model.PersonalCoachSimple;
import com.dorbeza.model.beans.XActionNote;
import com.dorbeza.model.response.PersonalCoachSignRecordListResponse;

import java.util.Date;

public class PersonalCoachCourseDetailResponse extends BaseResult {

    public static class PersonalCoachCourseDetailResponseData extends BaseResponseData {

        private long id;


        private PersonalCoachSimple coach;

        /**
         * The JSON key start_time fills this field as a Date.
         */
        @JSONField(name = "start_time")
        private Date time;

        private PersonalCoachOrderResponse order;

        /**
         * The JSON key gym fills the merchant field.
         */
        @JSONField(name = "gym")
        private CardSimpleMerchant merchant;

        private XActionNote note;

        /**
         * Reuses the record entity type nested in the sign record list response.
         */
        private PersonalCoachSignRecordListResponse.PersonalCoachRecordsEntity record;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public PersonalCoachSimple getCoach() {
            return coach;
        }

        public void setCoach(PersonalCoachSimple coach) {
            this.coach = coach;
        }

        public Date getTime() {
            return time;
        }

        public void setTime(Date time) {
            this.time = time;
        }

        public PersonalCoachOrderResponse getOrder() {
            return order;
        }

        public void setOrder(PersonalCoachOrderResponse order) {
            this.order = order;
        }

        public CardSimpleMerchant getMerchant() {
            return merchant;
        }

        public void setMerchant(CardSimpleMerchant merchant) {
            this.merchant = merchant;
        }

        public XActionNote getNote() {
            return note;
        }

        public void setNote(XActionNote note) {
            this.note = note;
        }

        public PersonalCoachSignRecordListResponse.PersonalCoachRecordsEntity getRecord() {
            return record;
        }

        public void setRecord(PersonalCoachSignRecordListResponse.PersonalCoachRecordsEntity record) {
            this.record = record;
        }
    }



    /**
     * Public field holding the parsed course detail; it stays null when the response has no data.
     */
    public PersonalCoachCourseDetailResponseData data;
}
