/*
 * Models a paged shower-usage history: the outer result holds a data object whose records list and
 * next-page link are bound from the JSON keys "items" and "more_url". Each record carries
 * remaining amount, shower time, change, id, description, type and insert time.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;

import java.io.Serializable;
import java.util.ArrayList;

public class ShowerHistory extends BaseResult {
    private static final long serialVersionUID = -6679703831346839313L;
    public ShowerHistoryData data;

    public static class ShowerHistoryData extends BaseResponseData {
        @JSONField(name="items")
        public ArrayList<ShowerDataItems> records;
        /**
         * Link for fetching the following page; this response carries no separate has-more flag.
         */
        @JSONField(name="more_url")
        public String nextPageUrl;
    }

    public static class ShowerDataItems implements Serializable{
        public int remain;
        @JSONField(name="shower")
        public int showerTime;
        public int change;
        public long id;
        public String desc;
        public String type;
        @JSONField(name="insert_time")
        public String insertTime;
    }

}
