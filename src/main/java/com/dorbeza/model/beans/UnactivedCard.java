/*
 * Small id-and-name card holder that converts to and from a fastjson object.
 */
package com.dorbeza.model.beans;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.WebUtils;

import java.io.Serializable;

public class UnactivedCard implements Serializable {
    public long id;
    public String name;

    /**
     * A null input gives null. Missing keys fall back to id 0 and an empty name, so an empty
     * object yields a card with id 0 and name "".
     */
    public static UnactivedCard fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        UnactivedCard card = new UnactivedCard();
        long id = WebUtils.getJsonLong(jsonObject, "id", 0L);
        String name = WebUtils.getJsonString(jsonObject, "name", "");
        card.id = id;
        card.name = name;
        return card;
    }

    /**
     * Writes name and id. Any exception during building is logged and turns the result into null,
     * so callers must handle a null return.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("name", name);
            jsonObject.put("id", id);
        } catch (Exception e){
            LogUtils.e(e, "parse PersonalCoach failed");
            jsonObject = null;
        }
        return jsonObject;
    }
}
