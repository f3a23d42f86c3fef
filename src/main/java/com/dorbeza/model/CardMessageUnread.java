/*
 * Read-only model of one circle notification, filled only by fromJson. Missing strings become "",
 * missing numbers 0 and is_reply false, so no getter of a parsed object returns null.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

/**
 * 圈子未读通知的一条：谁（昵称、头像）对我的动态做了什么（type 1 点赞、2 回复），回复内容及回复对象。
 */
public class CardMessageUnread {

    /**
     * 0 when the key is missing, which matches neither 1 (like) nor 2 (reply).
     */
    private int type;
    private String userName;
    private String userLogo;
    private String content;
    private boolean reply;
    private String replyToUserName;
    private int replyToUserID;

    /**
     * Reads one notification; null gives null. Keys: type, uname, avatar, content, is_reply,
     * reply_to_name, reply_to_uid.
     */
    public static CardMessageUnread fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        CardMessageUnread m = new CardMessageUnread();
        m.type = WebUtils.getJsonInt(json, "type", 0);
        m.userName = WebUtils.getJsonString(json, "uname", "");
        m.userLogo = WebUtils.getJsonString(json, "avatar", "");
        m.content = WebUtils.getJsonString(json, "content", "");
        m.reply = WebUtils.getJsonBoolean(json, "is_reply", false);
        m.replyToUserName = WebUtils.getJsonString(json, "reply_to_name", "");
        // reply_to_uid reads as 0 when absent, so 0 here cannot be told apart from a real user id
        // of 0 without also checking isReply.
        m.replyToUserID = WebUtils.getJsonInt(json, "reply_to_uid", 0);
        return m;
    }

    /**
     * 1 like, 2 reply.
     */
    public int getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public String getContent() {
        return content;
    }

    public boolean isReply() {
        return reply;
    }

    public String getReplyToUserName() {
        return replyToUserName;
    }

    public int getReplyToUserID() {
        return replyToUserID;
    }
}
