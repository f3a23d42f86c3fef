// Stand-in for the Sina Weibo OpenAPI wrappers so the app builds and runs here, not the vendor's code.
package com.sina.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of statuses ("statuses") and the total count ("total_number").
 */
public class StatusList {

    public List<Status> statusList = new ArrayList<Status>();
    public int total_number;

    /** Parses a page from JSON text; null when the text is not an object. */
    public static StatusList parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        JSONObject o;
        try {
            o = JSON.parseObject(json);
        } catch (RuntimeException e) {
            return null;
        }
        if (o == null) {
            return null;
        }
        StatusList list = new StatusList();
        list.total_number = o.getIntValue("total_number");
        JSONArray array = o.getJSONArray("statuses");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                Status s = Status.parse(array.getJSONObject(i));
                if (s != null) {
                    list.statusList.add(s);
                }
            }
        }
        return list;
    }
}
