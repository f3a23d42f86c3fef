/*
 * Binds a shower balance reply through fastjson: data carries the minutes left and the free
 * minutes under snake_case keys, plus the gym whose unitPrice gives the cost per minute.
 */
package com.dorbeza.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;

/**
 * 淋浴余额（XService.ShowerBalance）的响应：剩余分钟（负数表示已欠费）、今日免费分钟和场馆单价，由 fastjson 绑定。
 */
public class ShowerBalanceResponse extends BaseResult {

    private static final long serialVersionUID = 42L;

    /**
     * 余额数据。
     */
    public static class ShowerBalanceData extends BaseResponseData {
        @JSONField(name = "time_left")
        public long timeLeft;
        @JSONField(name = "free_time")
        public long freeTime;
        /**
         * Has no annotation, so it binds from the "gym" key by its field name.
         */
        public ShowerGym gym;
    }

    /**
     * 淋浴计费的场馆信息。
     */
    public static class ShowerGym extends BaseResponseData {
        /**
         * Price of one minute in cents.
         */
        @JSONField(name = "unit_price")
        public long unitPrice;
    }

    public ShowerBalanceData data;
}
