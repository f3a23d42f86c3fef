/*
 * Holds one gym member read from a JSON object. fromJson fills every field in a single pass, and
 * the getters only return those fields. There are no setters, so fromJson is the only way to get a
 * filled object, and the object does not change after that.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

/**
 * 场馆会员（"client/gym/{gid}/member" 的 member 数组一项）：ID、昵称、头像、在该馆的打卡次数、是否已关注。
 */
public class MerchantFans {

    private int id;
    private String nickname;
    private String headimg;
    private int checkinCount;
    private boolean followed;

    /**
     * Reads one member; null gives null. Keys: id, nickname, headimg, checkin_count, is_followed.
     */
    public static MerchantFans fromJson(JSONObject json) {
        // A null input gives null rather than an empty member, so code that maps an array gets
        // null for each null item.
        if (json == null) {
            return null;
        }
        MerchantFans fans = new MerchantFans();
        fans.id = WebUtils.getJsonInt(json, "id", 0);
        fans.nickname = WebUtils.getJsonString(json, "nickname", "");
        fans.headimg = WebUtils.getJsonString(json, "headimg", "");
        fans.checkinCount = WebUtils.getJsonInt(json, "checkin_count", 0);
        // The default passed is false, so a member without the key reads as not followed.
        fans.followed = WebUtils.getJsonBoolean(json, "is_followed", false);
        return fans;
    }

    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimg() {
        return headimg;
    }

    public int getCheckinCount() {
        return checkinCount;
    }

    public boolean isFollowed() {
        return followed;
    }
}
