/*
 * Parses a gym comment from a server JSON object in fromJson and exposes it through getters. Only
 * the like count and like flag have setters, so they can be updated after a like without parsing
 * again. Picture paths stay in a private list that is handed out only as copies. Course types stay
 * null when the server omits them.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 场馆点评：作者、内容、评分、图片、上过的课程类型、点赞数以及我是否赞过/是否是作者。
 */
public class CardComment implements Serializable {

    /**
     * Fixed so that comments serialized by this class can still be read back after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = -4512983541370592741L;

    /**
     * -1 marks a comment without an id. It stays -1 when fromJson finds no "id" key, or when the
     * object is built with the implicit constructor instead of fromJson.
     */
    private int commentID = -1;
    private long merchantID;
    private int userID = -1;
    private String userName;
    private String userLogo;
    private String content;
    private int rating;
    private int likeNum;
    private boolean like;
    private boolean author;
    private String editTime;
    private int[] courses;
    private ArrayList<String> imgs = new ArrayList<String>();

    /**
     * Reads one comment; null gives null. Keys: id, gid, uid, uname, avatar, content, rating
     * (1-5), likes, is_like, is_author, edit_time, courses[] (course type ints), imgs[] (image
     * URLs or keys).
     */
    public static CardComment fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        CardComment c = new CardComment();
        c.commentID = WebUtils.getJsonInt(json, "id", -1);
        c.merchantID = WebUtils.getJsonLong(json, "gid", 0);
        c.userID = WebUtils.getJsonInt(json, "uid", -1);
        c.userName = WebUtils.getJsonString(json, "uname", "");
        c.userLogo = WebUtils.getJsonString(json, "avatar", "");
        c.content = WebUtils.getJsonString(json, "content", "");
        c.rating = WebUtils.getJsonInt(json, "rating", 0);
        c.likeNum = WebUtils.getJsonInt(json, "likes", 0);
        c.like = WebUtils.getJsonBoolean(json, "is_like", false);
        c.author = WebUtils.getJsonBoolean(json, "is_author", false);
        c.editTime = WebUtils.getJsonString(json, "edit_time", "");
        // courses is left null, not empty, when the key is missing, so callers of getCourses must
        // check for null. When present, the array has one slot per JSON element, so [1, 3] gives
        // {1, 3}.
        JSONArray courseArray = WebUtils.getJsonArray(json, "courses");
        if (courseArray != null) {
            c.courses = new int[courseArray.size()];
            for (int i = 0; i < courseArray.size(); i++) {
                c.courses[i] = WebUtils.getJsonInt(courseArray, i);
            }
        }
        JSONArray imgArray = WebUtils.getJsonArray(json, "imgs");
        if (imgArray != null) {
            for (int i = 0; i < imgArray.size(); i++) {
                // Null and empty entries are dropped. For example, ["a.jpg", "", null] stores only
                // "a.jpg", so positions in imgs can differ from those in the JSON.
                String img = imgArray.getString(i);
                if (img != null && img.length() > 0) {
                    c.imgs.add(img);
                }
            }
        }
        return c;
    }

    /**
     * A new list of the comment's picture paths (empty when there are none).
     */
    public ArrayList<String> parseImgsPathes() {
        // Returns a copy, so a caller that adds or removes paths does not change this comment's
        // own list.
        return new ArrayList<String>(imgs);
    }

    public int getCommentID() {
        return commentID;
    }

    public long getMerchantID() {
        return merchantID;
    }

    public int getUserID() {
        return userID;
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

    /**
     * 1 to 5 stars; 3 and up counts as a good comment.
     */
    public int getRating() {
        return rating;
    }

    public int getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public boolean isAuthor() {
        return author;
    }

    public String getEditTime() {
        return editTime;
    }

    /**
     * Course types the author attended at this gym, or null when not sent.
     */
    public int[] getCourses() {
        return courses;
    }
}
