package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.WebUtils;

import java.util.Date;

/**
 * 余额明细的一条（"/client/user/balance-detail" 的 items 数组一项）：标题、说明、时间、变动金额，
 * 以及这条记录之后的余额 remain。
 */
public class BalanceMessage {

    private String title;
    private String content;
    private Date date;
    private long money;
    private String remain;

    /**
     * Reads one entry; null gives null. Keys: title, content, date ("yyyy-MM-dd HH:mm:ss"),
     * money (the change, in cents; negative when spent), remain (balance in yuan, as text).
     */
    public static BalanceMessage fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        BalanceMessage msg = new BalanceMessage();
        msg.title = WebUtils.getJsonString(json, "title", "");
        msg.content = WebUtils.getJsonString(json, "content", "");
        msg.date = LangUtils.formatDate(WebUtils.getJsonString(json, "date", null), "yyyy-MM-dd HH:mm:ss");
        msg.money = WebUtils.getJsonLong(json, "money", 0L);
        msg.remain = WebUtils.getJsonString(json, "remain", "0");
        return msg;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Date getDate() {
        return date;
    }

    public long getMoney() {
        return money;
    }

    public String getRemain() {
        return remain;
    }
}
