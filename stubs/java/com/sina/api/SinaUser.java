// Stand-in for the Sina Weibo OpenAPI wrappers so the app builds and runs here, not the vendor's code.
package com.sina.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A Weibo user as the friend list shows it: id, names and large avatar URL.
 */
public class SinaUser {

    public String idstr;
    public String screen_name;
    public String name;
    public String avatar_large;

    /** Parses a user from JSON text; null when the text is not a user object. */
    public static SinaUser parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return parse(JSON.parseObject(json));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Parses a user; null when the object has no id. */
    public static SinaUser parse(JSONObject o) {
        if (o == null) {
            return null;
        }
        String id = o.getString("idstr");
        if (TextUtils.isEmpty(id)) {
            id = o.getString("id");
        }
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        SinaUser u = new SinaUser();
        u.idstr = id;
        u.screen_name = o.getString("screen_name");
        u.name = o.getString("name");
        u.avatar_large = o.getString("avatar_large");
        return u;
    }
}
