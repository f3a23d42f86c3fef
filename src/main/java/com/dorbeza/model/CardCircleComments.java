package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

/**
 * 圈子动态下的一条回复（"/xxquan/replys" 的 replys 数组一项）：回复 ID、作者、内容、时间，以及回复给谁。
 */
public class CardCircleComments {

    private long circleID;
    private int userID;
    private String name;
    private String logo;
    private String conent;
    private String time;
    private String toName;
    private boolean reply;

    /**
     * Reads one reply; null gives null. Keys: id, uid, uname, avatar, content, create_time,
     * reply_to_name (the user replied to; "" for a direct reply), is_reply.
     */
    public static CardCircleComments fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        CardCircleComments c = new CardCircleComments();
        c.circleID = WebUtils.getJsonLong(json, "id", 0);
        c.userID = WebUtils.getJsonInt(json, "uid", 0);
        c.name = WebUtils.getJsonString(json, "uname", "");
        c.logo = WebUtils.getJsonString(json, "avatar", "");
        c.conent = WebUtils.getJsonString(json, "content", "");
        c.time = WebUtils.getJsonString(json, "create_time", "");
        c.toName = WebUtils.getJsonString(json, "reply_to_name", "");
        c.reply = WebUtils.getJsonBoolean(json, "is_reply", false);
        return c;
    }

    /**
     * Id of this reply (sent back as reply_parent when answering it).
     */
    public long getCircleID() {
        return circleID;
    }

    public int getUserID() {
        return userID;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    /**
     * The reply text (the spelling is the callers').
     */
    public String getConent() {
        return conent;
    }

    public String getTime() {
        return time;
    }

    public String getToName() {
        return toName;
    }

    /**
     * True when this answers another reply rather than the post.
     */
    public boolean isReply() {
        return reply;
    }
}
