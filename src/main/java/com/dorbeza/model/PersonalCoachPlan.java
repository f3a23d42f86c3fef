/*
 * Models one private coaching plan read by fromJson. It fills the scalar fields through WebUtils,
 * then fills labels and highlights through the shared readStrings helper. Both lists are created
 * empty and only appended to, so their getters return non-null lists, and they hand out those same
 * list objects. isErp is a public field with no getter, unlike the rest.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 私教套餐（"client/coach-combo-with-erp" 的 courses 数组一项）：名称、介绍、价格（元）、课程类型、
 * 一对几、标签和亮点。
 */
public class PersonalCoachPlan {

    private int id;
    private String name;
    private String desc;
    private String amount;
    private int course_type;
    private int max_capacity;
    private List<String> labels = new ArrayList<String>();
    private List<String> highlights = new ArrayList<String>();

    /**
     * Set from "is_erp": the plan is sold through the gym's own membership system.
     */
    public boolean isErp;

    /**
     * Reads one plan; null gives null. Keys: id, name, desc, amount (yuan), course_type,
     * max_capacity, labels[], highlights[], is_erp.
     */
    public static PersonalCoachPlan fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        PersonalCoachPlan plan = new PersonalCoachPlan();
        plan.id = WebUtils.getJsonInt(json, "id", 0);
        plan.name = WebUtils.getJsonString(json, "name", "");
        plan.desc = WebUtils.getJsonString(json, "desc", "");
        // Kept as text, not parsed. A missing key gives an empty string rather than 0, and the
        // server's formatting is kept as sent.
        plan.amount = WebUtils.getJsonString(json, "amount", "");
        plan.course_type = WebUtils.getJsonInt(json, "course_type", 0);
        // The default is 1, not 0, so a plan without max_capacity reads as a capacity of one
        // rather than zero.
        plan.max_capacity = WebUtils.getJsonInt(json, "max_capacity", 1);
        readStrings(WebUtils.getJsonArray(json, "labels"), plan.labels);
        readStrings(WebUtils.getJsonArray(json, "highlights"), plan.highlights);
        plan.isErp = WebUtils.getJsonBoolean(json, "is_erp", false);
        return plan;
    }

    /**
     * Appends each element's string form to into and leaves into untouched when array is null. It
     * adds without clearing, so calling it twice on the same list duplicates entries.
     */
    private static void readStrings(JSONArray array, List<String> into) {
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                into.add(array.getString(i));
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Price in yuan, as text.
     */
    public String getAmount() {
        return amount;
    }

    public int getCourse_type() {
        return course_type;
    }

    public int getMax_capacity() {
        return max_capacity;
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<String> getHighlights() {
        return highlights;
    }
}
