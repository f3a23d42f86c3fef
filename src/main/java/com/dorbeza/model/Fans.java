/*
 * Reads one row of a follower or following list from JSON, defaulting missing text to empty, the
 * id to 0 and the follow flag to false. Only the follow flag can change after parsing.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

/**
 * 粉丝/关注列表中的一个用户：ID、昵称、头像、签名，以及我是否已关注他。
 */
public class Fans {

    /**
     * Defaults to 0 when the id key is missing, which cannot be told apart from a real id of 0.
     */
    private int id;
    private String name;
    private String avatar;
    private String intro;
    private boolean followed;

    /**
     * Reads one user; null gives null. Keys: id, name, avatar, intro, is_followed.
     */
    public static Fans fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Fans fans = new Fans();
        fans.id = WebUtils.getJsonInt(json, "id", 0);
        fans.name = WebUtils.getJsonString(json, "name", "");
        fans.avatar = WebUtils.getJsonString(json, "avatar", "");
        fans.intro = WebUtils.getJsonString(json, "intro", "");
        fans.followed = WebUtils.getJsonBoolean(json, "is_followed", false);
        return fans;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getIntro() {
        return intro;
    }

    public boolean isFollowed() {
        return followed;
    }

    /**
     * Updates only this in-memory row, so a list can show a follow or unfollow without being
     * refetched.
     */
    public void setFollowed(boolean followed) {
        this.followed = followed;
    }
}
