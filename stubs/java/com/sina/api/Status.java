// Stand-in for the Sina Weibo OpenAPI wrappers so the app builds and runs here, not the vendor's code.
package com.sina.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * One Weibo status: id, creation time and text.
 */
public class Status {

    public String idstr;
    public String created_at;
    public String text;

    /** Parses a status from JSON text; null when the text is not an object. */
    public static Status parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return parse(JSON.parseObject(json));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Status parse(JSONObject o) {
        if (o == null) {
            return null;
        }
        Status s = new Status();
        s.idstr = o.getString("idstr");
        s.created_at = o.getString("created_at");
        s.text = o.getString("text");
        return s;
    }
}
