/*
 * Extends the upcoming-order item with an order code. fromJson reuses the parent's protected read
 * for the shared keys and then adds order_code. toJson builds on the parent's JSON the same way,
 * so the two stay symmetric.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.utils.WebUtils;

/**
 * 城市通卡的一条即将开始的预约（"client/order/coming/sanci"）：在 NearOrdersResponseItem 之外还有
 * 扫码签到用的订单码。
 */
public class XXNearOrdersResponseItem extends NearOrdersResponseItem {

    private static final long serialVersionUID = 42L;

    @JSONField(name = "order_code")
    public String orderCode;

    /**
     * Reads one item; null gives null. Keys: those of NearOrdersResponseItem plus order_code.
     */
    public static XXNearOrdersResponseItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        XXNearOrdersResponseItem item = new XXNearOrdersResponseItem();
        item.read(json);
        // The default here is null, unlike the empty-string defaults that read uses.
        item.orderCode = WebUtils.getJsonString(json, "order_code", null);
        return item;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        json.put("order_code", orderCode);
        return json;
    }
}
