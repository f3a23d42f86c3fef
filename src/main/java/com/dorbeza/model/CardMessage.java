/*
 * Parses one entry of the message center from JSON in fromJson and exposes it through getters
 * only, so a message does not change after parsing. The date string is turned into a Date with
 * TIME_FORMAT. gymID and courseID point to the related venue and course.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.WebUtils;

import java.util.Date;

/**
 * 系统消息（消息中心列表的一条）：ID、类型、来源、标题、摘要、正文、备注、日期，以及关联的场馆和课程。
 */
public class CardMessage {

    /**
     * Pattern that the server's "date" string is parsed with: a 24-hour clock, with seconds
     * included.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private long msgId;
    private int type;
    private String source;
    private String title;
    private String preDesc;
    private String text;
    private String remark;
    private Date date;
    private long gymID;
    private String courseID;
    private int cardInfo;

    /**
     * Reads one message; null gives null. Keys: id, type, source, title, pre_desc, text (lines
     * separated by "\n"), remark, date ("yyyy-MM-dd HH:mm:ss"), gym_id, course_id, card_info
     * (1 = show the card block).
     */
    public static CardMessage fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        CardMessage m = new CardMessage();
        m.msgId = WebUtils.getJsonLong(json, "id", 0);
        m.type = WebUtils.getJsonInt(json, "type", 0);
        m.source = WebUtils.getJsonString(json, "source", "");
        m.title = WebUtils.getJsonString(json, "title", "");
        m.preDesc = WebUtils.getJsonString(json, "pre_desc", "");
        m.text = WebUtils.getJsonString(json, "text", "");
        m.remark = WebUtils.getJsonString(json, "remark", "");
        String d = WebUtils.getJsonString(json, "date", "");
        // An empty or missing date gives null without calling the parser, so callers of getDate
        // must handle null. What formatDate returns for a string that does not match is decided by
        // LangUtils.
        m.date = LangUtils.isEmpty(d) ? null : LangUtils.formatDate(d, TIME_FORMAT);
        m.gymID = WebUtils.getJsonLong(json, "gym_id", 0);
        // course_id is kept as a string while gym_id is a long, so the two ids are compared and
        // passed on differently. "" means no course and 0 means no gym.
        m.courseID = WebUtils.getJsonString(json, "course_id", "");
        m.cardInfo = WebUtils.getJsonInt(json, "card_info", 0);
        return m;
    }

    public long getMsgId() {
        return msgId;
    }

    public int getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getPreDesc() {
        return preDesc;
    }

    public String getText() {
        return text;
    }

    public String getRemark() {
        return remark;
    }

    public Date getDate() {
        return date;
    }

    public long getGYMID() {
        return gymID;
    }

    public String getCourseID() {
        return courseID;
    }

    public int getCardInfo() {
        return cardInfo;
    }
}
