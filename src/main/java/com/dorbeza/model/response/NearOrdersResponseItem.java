package com.dorbeza.model.response;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.utils.WebUtils;

import java.io.Serializable;

/**
 * 首页卡片上的一条即将开始的预约（"client/order/coming/erp" 的 orders 数组一项）：订单、场馆、课程、
 * 课程类型和时间文字。可由 fastjson 或 fromJson 读取。
 */
public class NearOrdersResponseItem implements Serializable {

    private static final long serialVersionUID = 42L;

    public long id;
    @JSONField(name = "gym_id")
    public long merchantID;
    @JSONField(name = "gym_name")
    public String merchantName;
    @JSONField(name = "course_name")
    public String courseName;
    @JSONField(name = "course_type")
    public int classType;
    /**
     * Time text as shown, e.g. "今天 19:00".
     */
    public String time;

    /**
     * Reads one item with the same keys fastjson binds; null gives null.
     */
    public static NearOrdersResponseItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        NearOrdersResponseItem item = new NearOrdersResponseItem();
        item.read(json);
        return item;
    }

    /**
     * Writes the item with the keys fromJson reads (for the home page's preference cache).
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("gym_id", merchantID);
        json.put("gym_name", merchantName);
        json.put("course_name", courseName);
        json.put("course_type", classType);
        json.put("time", time);
        return json;
    }

    protected void read(JSONObject json) {
        id = WebUtils.getJsonLong(json, "id", 0);
        merchantID = WebUtils.getJsonLong(json, "gym_id", 0);
        merchantName = WebUtils.getJsonString(json, "gym_name", "");
        courseName = WebUtils.getJsonString(json, "course_name", "");
        classType = WebUtils.getJsonInt(json, "course_type", 0);
        time = WebUtils.getJsonString(json, "time", "");
    }
}
