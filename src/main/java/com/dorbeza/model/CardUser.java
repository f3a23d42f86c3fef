/*
 * Models a user profile as a mutable bean that moves between server JSON, memory and a cached
 * preference string. getCardUserByJson builds a fresh instance and fills every field from its key,
 * falling back to a default per field; toJson writes those same keys back from the current fields;
 * saveJsonData turns toJson's output into text and stores it under PREF_KEY_JSON_DATA. Setters
 * change only the in-memory object, so a local edit reaches the cache only once saveJsonData is
 * called after it. getAgeTypeDesc stands apart as a static formatter that needs no instance.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.WebUtils;

import java.util.Date;

/**
 * 用户信息：登录用户（会话缓存在偏好设置 card_user_json_data 中）或按 ID 查询到的其他用户。
 * getCardUserByJson 读服务器 JSON，toJson 按同样的键写回，saveJsonData 把当前值存入缓存。
 */
public class CardUser {

    /** Preference key under which the logged-in user is cached as JSON text. */
    public static final String PREF_KEY_JSON_DATA = "card_user_json_data";

    /**
     * Each key is used both to read server JSON and to write toJson's output, so renaming one
     * changes the server field read and also makes a cache saved under the old name read back as
     * that field's default. Some JSON names differ from the field names, e.g. the logo URL lives
     * under avatar and the post count under post_count.
     */
    private static final String KEY_USER_ID = "uid";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_LOGO = "avatar";
    private static final String KEY_BACK_IMG = "backimg";
    private static final String KEY_CARD_IMG = "cardimg";
    private static final String KEY_BIO = "bio";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_AGE_TYPE = "age_type";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_WEIGHT = "weight";
    private static final String KEY_FANS_COUNT = "fans_count";
    private static final String KEY_FOLLOWING_COUNT = "following_count";
    private static final String KEY_FAVOR_COUNT = "favor_count";
    private static final String KEY_POST_COUNT = "post_count";
    private static final String KEY_REMAIN_DAYS = "remain_days";
    private static final String KEY_EXPIRED_DATE = "expired_date";
    private static final String KEY_O2_REMAIN_DAYS = "o2space_remain_days";
    private static final String KEY_HAS_BUYED_O2 = "has_buyed_o2space";
    private static final String KEY_HAS_ORDER = "has_order";
    private static final String KEY_IS_NEW_USER = "is_new_user";
    private static final String KEY_IS_ADMIN = "is_admin";
    private static final String KEY_IS_FOLLOWED = "is_followed";
    private static final String KEY_IS_ME = "is_me";

    /**
     * Pattern used both to parse expired_date and to write it back in toJson, so the cached text
     * and the server text share one format.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * No setter exists, so the id is fixed by getCardUserByJson; a new CardUser() not built from
     * JSON keeps 0.
     */
    private int userID;
    private String nickname;
    private String phoneNumber;
    private String logoUrl;
    private String backImg;
    private String cardImg;
    private String bio;
    private int gender;
    private int ageType;
    /**
     * getCardUserByJson stores -1 here when the key is missing, which the getters' "0 or less"
     * rule treats as not filled in.
     */
    private float height;
    private float weight;
    private int fansCount;
    private int followingCount;
    private int favorCount;
    private int myPostCount;
    /**
     * Backs both getRamainDays and getRemainDays, so the two always return the same number.
     */
    private int remainDays;
    /**
     * Null when expired_date is missing or empty; toJson then leaves the key out.
     */
    private Date expiredDate;
    private int o2SpaceRemainDays;
    private boolean hasBuyedO2Space;
    private boolean hasOrder;
    private boolean newUser;
    private boolean admin;
    private boolean followed;
    private boolean me;

    /**
     * Reads a user object; null gives null. Missing numbers read as 0 (height and weight as -1,
     * meaning not filled in), missing texts as "" and missing flags as false.
     */
    public static CardUser getCardUserByJson(JSONObject json) {
        // A null object means no user data at all, so callers get null instead of a user full of
        // defaults.
        if (json == null) {
            return null;
        }
        CardUser user = new CardUser();
        user.userID = WebUtils.getJsonInt(json, KEY_USER_ID, 0);
        user.nickname = WebUtils.getJsonString(json, KEY_NICKNAME, "");
        user.phoneNumber = WebUtils.getJsonString(json, KEY_PHONE, "");
        user.logoUrl = WebUtils.getJsonString(json, KEY_LOGO, "");
        user.backImg = WebUtils.getJsonString(json, KEY_BACK_IMG, "");
        user.cardImg = WebUtils.getJsonString(json, KEY_CARD_IMG, "");
        user.bio = WebUtils.getJsonString(json, KEY_BIO, "");
        user.gender = WebUtils.getJsonInt(json, KEY_GENDER, 0);
        user.ageType = WebUtils.getJsonInt(json, KEY_AGE_TYPE, 0);
        user.height = WebUtils.getJsonFloat(json, KEY_HEIGHT, -1f);
        user.weight = WebUtils.getJsonFloat(json, KEY_WEIGHT, -1f);
        user.fansCount = WebUtils.getJsonInt(json, KEY_FANS_COUNT, 0);
        user.followingCount = WebUtils.getJsonInt(json, KEY_FOLLOWING_COUNT, 0);
        user.favorCount = WebUtils.getJsonInt(json, KEY_FAVOR_COUNT, 0);
        user.myPostCount = WebUtils.getJsonInt(json, KEY_POST_COUNT, 0);
        user.remainDays = WebUtils.getJsonInt(json, KEY_REMAIN_DAYS, 0);
        // Read as text first so a missing or empty value yields null directly, and
        // LangUtils.formatDate is only asked to parse a non-empty string in yyyy-MM-dd form.
        String expired = WebUtils.getJsonString(json, KEY_EXPIRED_DATE, "");
        user.expiredDate = LangUtils.isEmpty(expired) ? null : LangUtils.formatDate(expired, DATE_FORMAT);
        user.o2SpaceRemainDays = WebUtils.getJsonInt(json, KEY_O2_REMAIN_DAYS, 0);
        user.hasBuyedO2Space = WebUtils.getJsonBoolean(json, KEY_HAS_BUYED_O2, false);
        user.hasOrder = WebUtils.getJsonBoolean(json, KEY_HAS_ORDER, false);
        user.newUser = WebUtils.getJsonBoolean(json, KEY_IS_NEW_USER, false);
        user.admin = WebUtils.getJsonBoolean(json, KEY_IS_ADMIN, false);
        user.followed = WebUtils.getJsonBoolean(json, KEY_IS_FOLLOWED, false);
        user.me = WebUtils.getJsonBoolean(json, KEY_IS_ME, false);
        return user;
    }

    /**
     * Writes the current values back with the keys getCardUserByJson reads, so
     * getCardUserByJson(toJson()) gives an equal user.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(KEY_USER_ID, userID);
        json.put(KEY_NICKNAME, nickname);
        json.put(KEY_PHONE, phoneNumber);
        json.put(KEY_LOGO, logoUrl);
        json.put(KEY_BACK_IMG, backImg);
        json.put(KEY_CARD_IMG, cardImg);
        json.put(KEY_BIO, bio);
        json.put(KEY_GENDER, gender);
        json.put(KEY_AGE_TYPE, ageType);
        json.put(KEY_HEIGHT, height);
        json.put(KEY_WEIGHT, weight);
        json.put(KEY_FANS_COUNT, fansCount);
        json.put(KEY_FOLLOWING_COUNT, followingCount);
        json.put(KEY_FAVOR_COUNT, favorCount);
        json.put(KEY_POST_COUNT, myPostCount);
        json.put(KEY_REMAIN_DAYS, remainDays);
        // Leaving the key out when there is no date makes getCardUserByJson read it back as empty
        // text and so as null again, keeping a missing expiry missing after a cache round trip.
        if (expiredDate != null) {
            json.put(KEY_EXPIRED_DATE, LangUtils.formatDate(expiredDate, DATE_FORMAT));
        }
        json.put(KEY_O2_REMAIN_DAYS, o2SpaceRemainDays);
        json.put(KEY_HAS_BUYED_O2, hasBuyedO2Space);
        json.put(KEY_HAS_ORDER, hasOrder);
        json.put(KEY_IS_NEW_USER, newUser);
        json.put(KEY_IS_ADMIN, admin);
        json.put(KEY_IS_FOLLOWED, followed);
        json.put(KEY_IS_ME, me);
        return json;
    }

    /**
     * Caches this user (after a local change such as a new nickname) as the session's user JSON.
     */
    public void saveJsonData() {
        // Overwrites the previous cached text entirely; toJson runs at call time, so only changes
        // made before this call are stored.
        IOUtils.savePreferenceValue(PREF_KEY_JSON_DATA, toJson().toJSONString());
    }

    /**
     * Text for an age type: 1 = "00后", 2 = "90后", 3 = "80后", 4 = "70后", 5 = "60后"; a plain age
     * (10 or more) is shown in years; anything else gives "".
     */
    public static String getAgeTypeDesc(int ageType) {
        switch (ageType) {
            case 1:
                return "00后";
            case 2:
                return "90后";
            case 3:
                return "80后";
            case 4:
                return "70后";
            case 5:
                return "60后";
            default:
                // Codes 1 to 5 are generation labels; any other value counts as an actual age only
                // from 10 up, so 25 gives "25岁" while 0, 6 to 9 and negatives all give an empty
                // string.
                return ageType >= 10 ? ageType + "岁" : "";
        }
    }

    public int getUserID() {
        return userID;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Changes only this object; call saveJsonData afterwards for the new nickname to reach the
     * cached session user.
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getBackImg() {
        return backImg;
    }

    public void setBackImg(String backImg) {
        this.backImg = backImg;
    }

    public String getCardImg() {
        return cardImg;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    /**
     * 1 male, 2 female, anything else unknown.
     */
    public int getGender() {
        return gender;
    }

    public int getAgeType() {
        return ageType;
    }

    /**
     * Height in cm; 0 or less means not filled in.
     */
    public float getHeight() {
        return height;
    }

    /**
     * Weight in kg; 0 or less means not filled in.
     */
    public float getWeight() {
        return weight;
    }

    public int getFansCount() {
        return fansCount;
    }

    /**
     * Adjusts the count locally without a refetch; like every setter here, the change reaches the
     * cache only through saveJsonData.
     */
    public void setFansCount(int fansCount) {
        this.fansCount = fansCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public int getFavorCount() {
        return favorCount;
    }

    public void setFavorCount(int favorCount) {
        this.favorCount = favorCount;
    }

    public int getMyPostCount() {
        return myPostCount;
    }

    /**
     * Days left on the city card (the spelling is the callers').
     */
    public int getRamainDays() {
        return remainDays;
    }

    /**
     * Same value as getRamainDays.
     */
    public int getRemainDays() {
        return remainDays;
    }

    /**
     * Expiry date of the city card, or null when the user has none.
     */
    public Date getExpiredDate() {
        return expiredDate;
    }

    public int getO2SpaceRemainDays() {
        return o2SpaceRemainDays;
    }

    public boolean isHasBuyedO2Space() {
        return hasBuyedO2Space;
    }

    public boolean hasOrder() {
        return hasOrder;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isFollowed() {
        return followed;
    }

    /**
     * Changes only the flag; fansCount is left as it was, so a caller that wants both to match
     * must call setFansCount too.
     */
    public void setIsFollowed(boolean followed) {
        this.followed = followed;
    }

    /**
     * True when this is the logged-in user's own profile.
     */
    public boolean isMe() {
        return me;
    }
}
