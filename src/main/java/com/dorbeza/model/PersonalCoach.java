/*
 * Models one personal coach built by fromJson. It copies the scalar keys through WebUtils with
 * empty-string or zero defaults, then appends each tag string to the list. Only fromJson writes
 * the fields. getTags returns the backing list itself, not a copy, so a caller that edits it
 * changes the coach.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 私教：所属场馆、姓名、头像、性别、年龄、简介、介绍、资质和标签。fromJson 读取
 * "client/gym/{gid}/coach-with-erp" 返回的 coach 数组中的一项。
 */
public class PersonalCoach {

    private long id;
    private long gid;
    private String name;
    private String avatar;
    private int gender;
    private int age;
    private String intro;
    private String desc;
    private String credentials;
    /**
     * Starts as an empty list and is never reassigned, so getTags never returns null, even when
     * the JSON has no tags.
     */
    private List<String> tags = new ArrayList<String>();

    /**
     * Reads one coach; null gives null. Keys: id, gid, name, avatar, gender (1 male, 2 female),
     * age, intro, desc, credential, tags[].
     */
    public static PersonalCoach fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        PersonalCoach coach = new PersonalCoach();
        coach.id = WebUtils.getJsonLong(json, "id", 0);
        coach.gid = WebUtils.getJsonLong(json, "gid", 0);
        coach.name = WebUtils.getJsonString(json, "name", "");
        coach.avatar = WebUtils.getJsonString(json, "avatar", "");
        // The default passed is 0, so a coach without a gender key reads as neither of the two
        // coded values.
        coach.gender = WebUtils.getJsonInt(json, "gender", 0);
        coach.age = WebUtils.getJsonInt(json, "age", 0);
        coach.intro = WebUtils.getJsonString(json, "intro", "");
        coach.desc = WebUtils.getJsonString(json, "desc", "");
        coach.credentials = WebUtils.getJsonString(json, "credential", "");
        // A missing tags key leaves tagArray null and the list stays empty. Each element goes
        // through getString, so a number is stored as its text and a JSON null as null.
        JSONArray tagArray = WebUtils.getJsonArray(json, "tags");
        if (tagArray != null) {
            for (int i = 0; i < tagArray.size(); i++) {
                coach.tags.add(tagArray.getString(i));
            }
        }
        return coach;
    }

    public long getId() {
        return id;
    }

    /**
     * Id of the gym the coach works at.
     */
    public long getGid() {
        return gid;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getGender() {
        return gender;
    }

    public int getAge() {
        return age;
    }

    public String getIntro() {
        return intro;
    }

    public String getDesc() {
        return desc;
    }

    public String getCredentials() {
        return credentials;
    }

    public List<String> getTags() {
        return tags;
    }
}
