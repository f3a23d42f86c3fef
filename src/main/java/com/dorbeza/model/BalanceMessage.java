package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

/**
 * 余额明细的一条（"/client/user/balance-detail" 的 items 数组一项）；remain 是这条记录之后的余额。
 */
public class BalanceMessage {

    private String remain;

    /**
     * Reads one entry; null gives null. Key: remain (balance in yuan, as text).
     */
    public static BalanceMessage fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        BalanceMessage msg = new BalanceMessage();
        msg.remain = WebUtils.getJsonString(json, "remain", "0");
        return msg;
    }

    public String getRemain() {
        return remain;
    }
}
