/*
 * Turns one merchant JSON object into a serializable model through fromJson, which fills most
 * fields. Plain keys map straight to fields, and string arrays go through readStrings. Facilities
 * and classes go through their own fromJson, and the share block goes through readShare. Share
 * texts start from string resources and are then replaced channel by channel. Two default links
 * are built from merchantID, so readShare must run after the id is read. Besides the public
 * isErpGym field, only the follow flag and follower count have setters.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.xx.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 商家（场馆）：名称、地址、坐标、电话、介绍、设施、图片、收藏、预约次数限制、当天的课程和分享文案。
 * fromJson 读取一个商家 JSON 对象。
 */
public class CardMerchant implements Serializable {

    /**
     * Fixed so that a serialized merchant can still be read back after compatible changes.
     * CardFacility carries its own id because facilities are serialized along with the merchant.
     */
    private static final long serialVersionUID = -2618339914290466515L;

    /**
     * Server key names read by fromJson. The share channel keys are written inline in readShare
     * instead.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_DESC = "desc";
    private static final String KEY_COMMENT = "comment";
    private static final String KEY_ORDER_TIP = "order_tip";
    private static final String KEY_PICS = "pics";
    private static final String KEY_CATE_LIST = "cate_list";
    private static final String KEY_FACILITIES = "periphery_info";
    private static final String KEY_RESTRICT_TYPE = "restrict_type";
    private static final String KEY_ORDER_COUNT = "order_count";
    private static final String KEY_CHAIN_ORDER_COUNT = "chain_order_count";
    private static final String KEY_SPECIAL_VIP = "is_special_vip";
    private static final String KEY_IS_FOLLOWED = "is_followed";
    private static final String KEY_FANS_COUNT = "fans_count";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_IS_ERP_GYM = "is_teddy_gym";
    private static final String KEY_CLASSES = "classes";
    private static final String KEY_SHARE = "share";

    private long merchantID;
    private String name;
    private String location;
    private LocationCoordinate2D locationCoordinate2D;
    private String phone;
    private String desc;
    private String comment;
    private String strOrderTip;
    /**
     * The initial empty lists matter only for objects not built by fromJson. fromJson replaces
     * pics and cateList with fresh lists from readStrings, and appends facilities and classes to
     * these lists.
     */
    private List<String> pics = new ArrayList<String>();
    private List<String> cateList = new ArrayList<String>();
    private List<CardFacility> facilities = new ArrayList<CardFacility>();
    private int restrictType;
    private int orderNum;
    private int chainOrderNum;
    private boolean specialVip;
    private boolean favorited;
    private int favorCount;
    private double distance;
    private List<CardClass> cardClasses = new ArrayList<CardClass>();

    /**
     * Share texts for the qq, weibo, wechat_friend and wechat_circle channels. They stay null
     * unless readShare has run.
     */
    private String strQQUrl;
    private String strQQDesc;
    private String strQQTitle;
    private String strWeiboUrl;
    private String strWeiboDesc;
    private String strWeiboTitle;
    private String strWeiXinUrl;
    private String strWeiXinDesc;
    private String strWeiXinTitle;
    private String strPYQUrl;
    private String strPYQDesc;
    private String strPYQTitle;

    /**
     * Set from "is_teddy_gym": the gym runs its own membership system.
     */
    public boolean isErpGym;

    /**
     * Reads one merchant object; null gives null. "distance" is in metres (-1 when absent),
     * "classes" holds CardClass objects, and each channel under "share" (qq, weibo,
     * wechat_friend, wechat_circle, each with url, desc, title) replaces the default texts.
     */
    public static CardMerchant fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        CardMerchant m = new CardMerchant();
        // 0 when "id" is missing, and the default share links built in readShare then use 0 as
        // well.
        m.merchantID = WebUtils.getJsonLong(json, KEY_ID, 0);
        m.name = WebUtils.getJsonString(json, KEY_NAME, "");
        m.location = WebUtils.getJsonString(json, KEY_LOCATION, "");
        // A missing lat or lng reads as 0, so an absent position becomes the point (0, 0) rather
        // than a null coordinate.
        m.locationCoordinate2D = new LocationCoordinate2D(WebUtils.getJsonDouble(json, KEY_LAT, 0),
                WebUtils.getJsonDouble(json, KEY_LNG, 0));
        m.phone = WebUtils.getJsonString(json, KEY_PHONE, "");
        m.desc = WebUtils.getJsonString(json, KEY_DESC, "");
        m.comment = WebUtils.getJsonString(json, KEY_COMMENT, "");
        m.strOrderTip = WebUtils.getJsonString(json, KEY_ORDER_TIP, "");
        // Both lists come back empty, never null, even when the key is missing.
        m.pics = readStrings(WebUtils.getJsonArray(json, KEY_PICS));
        m.cateList = readStrings(WebUtils.getJsonArray(json, KEY_CATE_LIST));
        JSONArray facilityArray = WebUtils.getJsonArray(json, KEY_FACILITIES);
        if (facilityArray != null) {
            for (int i = 0; i < facilityArray.size(); i++) {
                CardFacility facility = CardFacility.fromJson(WebUtils.getJsonObject(facilityArray, i));
                // Entries for which CardFacility.fromJson returns null are skipped, so the list
                // can be shorter than the JSON array.
                if (facility != null) {
                    m.facilities.add(facility);
                }
            }
        }
        // These three values describe the monthly booking limit, and each defaults to 0 when its
        // key is absent.
        m.restrictType = WebUtils.getJsonInt(json, KEY_RESTRICT_TYPE, 0);
        m.orderNum = WebUtils.getJsonInt(json, KEY_ORDER_COUNT, 0);
        m.chainOrderNum = WebUtils.getJsonInt(json, KEY_CHAIN_ORDER_COUNT, 0);
        m.specialVip = WebUtils.getJsonBoolean(json, KEY_SPECIAL_VIP, false);
        m.favorited = WebUtils.getJsonBoolean(json, KEY_IS_FOLLOWED, false);
        m.favorCount = WebUtils.getJsonInt(json, KEY_FANS_COUNT, 0);
        m.distance = WebUtils.getJsonDouble(json, KEY_DISTANCE, -1);
        m.isErpGym = WebUtils.getJsonBoolean(json, KEY_IS_ERP_GYM, false);
        JSONArray classArray = WebUtils.getJsonArray(json, KEY_CLASSES);
        if (classArray != null) {
            for (int i = 0; i < classArray.size(); i++) {
                JSONObject jClass = WebUtils.getJsonObject(classArray, i);
                // Entries read as null, and classes for which CardClass.fromJson returns null, are
                // skipped. The remaining classes keep their JSON order.
                if (jClass != null) {
                    CardClass cardClass = CardClass.fromJson(jClass);
                    if (cardClass != null) {
                        m.cardClasses.add(cardClass);
                    }
                }
            }
        }
        // Runs last among the reads because the default WeChat links are formatted with
        // merchantID, which must already hold the parsed id.
        m.readShare(WebUtils.getJsonObject(json, KEY_SHARE));
        return m;
    }

    /**
     * Collects the non-empty strings of an array, in order, into a new list. A null array gives an
     * empty list, and ["a", "", "b"] becomes [a, b].
     */
    private static List<String> readStrings(JSONArray array) {
        List<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                String s = array.getString(i);
                if (LangUtils.isNotEmpty(s)) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    /**
     * Sets all twelve share texts to the resource defaults first. Every field is therefore filled
     * even when the server sends no share object, or only part of one.
     */
    private void readShare(JSONObject share) {
        strQQUrl = ViewUtils.getString(R.string.share_qq_url_default);
        strQQDesc = ViewUtils.getString(R.string.share_qq_desc_default);
        strQQTitle = ViewUtils.getString(R.string.share_qq_title_default);
        strWeiboUrl = ViewUtils.getString(R.string.share_weibo_url_default);
        strWeiboDesc = ViewUtils.getString(R.string.share_weibo_desc_default);
        strWeiboTitle = ViewUtils.getString(R.string.share_weibo_title_default);
        // merchantID is passed as the format argument, so these two default links differ per
        // merchant. The other defaults are plain resource texts.
        strWeiXinUrl = String.format(ViewUtils.getString(R.string.share_weixin_url_default), merchantID);
        strWeiXinDesc = ViewUtils.getString(R.string.share_weixin_desc_default);
        strWeiXinTitle = ViewUtils.getString(R.string.share_weixin_title_default);
        strPYQUrl = String.format(ViewUtils.getString(R.string.share_pyq_url_default), merchantID);
        strPYQDesc = ViewUtils.getString(R.string.share_pyq_desc_default);
        strPYQTitle = ViewUtils.getString(R.string.share_pyq_title_default);
        if (share == null) {
            return;
        }
        // Each channel is optional. Within a channel, any of url, desc and title that is absent
        // keeps the value already set, so the server can override just one title.
        JSONObject qq = WebUtils.getJsonObject(share, "qq");
        if (qq != null) {
            strQQUrl = WebUtils.getJsonString(qq, "url", strQQUrl);
            strQQDesc = WebUtils.getJsonString(qq, "desc", strQQDesc);
            strQQTitle = WebUtils.getJsonString(qq, "title", strQQTitle);
        }
        JSONObject weibo = WebUtils.getJsonObject(share, "weibo");
        if (weibo != null) {
            strWeiboUrl = WebUtils.getJsonString(weibo, "url", strWeiboUrl);
            strWeiboDesc = WebUtils.getJsonString(weibo, "desc", strWeiboDesc);
            strWeiboTitle = WebUtils.getJsonString(weibo, "title", strWeiboTitle);
        }
        // The wechat_friend block feeds the WeiXin fields, and wechat_circle feeds the PYQ fields.
        JSONObject weixin = WebUtils.getJsonObject(share, "wechat_friend");
        if (weixin != null) {
            strWeiXinUrl = WebUtils.getJsonString(weixin, "url", strWeiXinUrl);
            strWeiXinDesc = WebUtils.getJsonString(weixin, "desc", strWeiXinDesc);
            strWeiXinTitle = WebUtils.getJsonString(weixin, "title", strWeiXinTitle);
        }
        JSONObject pyq = WebUtils.getJsonObject(share, "wechat_circle");
        if (pyq != null) {
            strPYQUrl = WebUtils.getJsonString(pyq, "url", strPYQUrl);
            strPYQDesc = WebUtils.getJsonString(pyq, "desc", strPYQDesc);
            strPYQTitle = WebUtils.getJsonString(pyq, "title", strPYQTitle);
        }
    }

    public long getMerchantID() {
        return merchantID;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public LocationCoordinate2D getLocationCoordinate2D() {
        return locationCoordinate2D;
    }

    public String getPhone() {
        return phone;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Notice shown before booking (e.g. what to bring).
     */
    public String getComment() {
        return comment;
    }

    public String getStrOrderTip() {
        return strOrderTip;
    }

    /**
     * Like the other list getters, this returns the internal list, not a copy, so a caller's
     * changes alter this merchant.
     */
    public List<String> getPics() {
        return pics;
    }

    public List<String> getCateList() {
        return cateList;
    }

    public List<CardFacility> getFacilities() {
        return facilities;
    }

    /**
     * 1 means the card may book this merchant only a limited number of times a month.
     */
    public int getRestrictType() {
        return restrictType;
    }

    /**
     * Bookings the user made at this merchant this month.
     */
    public int getOrderNum() {
        return orderNum;
    }

    /**
     * Bookings the user made at this merchant's chain this month.
     */
    public int getChainOrderNum() {
        return chainOrderNum;
    }

    public boolean isSpecialVip() {
        return specialVip;
    }

    public boolean isFavorited() {
        return favorited;
    }

    /**
     * Changes only this object: nothing is sent to the server here, and favorCount is not adjusted
     * with it, so callers update both.
     */
    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    public int getFavorCount() {
        return favorCount;
    }

    public void setFavorCount(int favorCount) {
        this.favorCount = favorCount;
    }

    /**
     * The follower count as shown on the list, e.g. "12人关注".
     */
    public String getFavorCountDesc() {
        // The suffix is fixed text rather than a string resource, so it does not follow the device
        // language. A count of 0 gives "0人关注".
        return favorCount + "人关注";
    }

    /**
     * Distance from the user in metres; negative when unknown.
     */
    public double getDistance() {
        return distance;
    }

    public List<CardClass> getCardClasses() {
        return cardClasses;
    }

    public String getStrQQUrl() {
        return strQQUrl;
    }

    public String getStrQQDesc() {
        return strQQDesc;
    }

    public String getStrQQTitle() {
        return strQQTitle;
    }

    public String getStrWeiboUrl() {
        return strWeiboUrl;
    }

    public String getStrWeiboDesc() {
        return strWeiboDesc;
    }

    public String getStrWeiboTitle() {
        return strWeiboTitle;
    }

    public String getStrWeiXinUrl() {
        return strWeiXinUrl;
    }

    public String getStrWeiXinDesc() {
        return strWeiXinDesc;
    }

    public String getStrWeiXinTitle() {
        return strWeiXinTitle;
    }

    public String getStrPYQUrl() {
        return strPYQUrl;
    }

    public String getStrPYQDesc() {
        return strPYQDesc;
    }

    public String getStrPYQTitle() {
        return strPYQTitle;
    }

    /**
     * 场馆设施：名称以及是否提供（"provide" 为 1 表示提供）。
     */
    public static class CardFacility implements Serializable {

        private static final long serialVersionUID = 6620181760215383394L;

        /**
         * Set by fromJson. facilityName is "" and isProvided is false when their keys are missing.
         */
        public String facilityName;
        public boolean isProvided;

        public static CardFacility fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            CardFacility facility = new CardFacility();
            facility.facilityName = WebUtils.getJsonString(json, "name", "");
            // A missing "provide" reads as -1. Any value other than 1, such as 0 or 2, counts as
            // not provided.
            facility.isProvided = WebUtils.getJsonInt(json, "provide", -1) == 1;
            return facility;
        }
    }
}
