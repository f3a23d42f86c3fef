package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

/**
 * 活动广告（"/client/activities/" 数组的一项）：ID、标题、链接、图片、截止时间、优先级，以及本地的
 * "新"标记。按优先级从小到大排序（1 最靠前）。
 */
public class AdvertisementMessage implements Comparable<AdvertisementMessage> {

    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";
    private static final String KEY_IMG = "img";
    private static final String KEY_END = "end_time";
    private static final String KEY_PRIO = "prio";
    private static final String KEY_NEW = "is_new";

    private int adID;
    private String adTitle;
    private String adUrl;
    private String bitmapKey;
    private String adEnd;
    private int adPrio;
    private boolean isNew = true;

    /**
     * Reads one ad; null gives null. Keys: id, title, url, img, end_time ("yyyy-MM-dd HH:mm:ss"),
     * prio, and is_new (local flag, true when absent).
     */
    public static AdvertisementMessage fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        AdvertisementMessage ad = new AdvertisementMessage();
        ad.adID = WebUtils.getJsonInt(json, KEY_ID, 0);
        ad.adTitle = WebUtils.getJsonString(json, KEY_TITLE, "");
        ad.adUrl = WebUtils.getJsonString(json, KEY_URL, "");
        ad.bitmapKey = WebUtils.getJsonString(json, KEY_IMG, "");
        ad.adEnd = WebUtils.getJsonString(json, KEY_END, "");
        ad.adPrio = WebUtils.getJsonInt(json, KEY_PRIO, 0);
        ad.isNew = WebUtils.getJsonBoolean(json, KEY_NEW, true);
        return ad;
    }

    /**
     * Writes the ad back with the keys fromJson reads (for the local ad cache).
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(KEY_ID, adID);
        json.put(KEY_TITLE, adTitle);
        json.put(KEY_URL, adUrl);
        json.put(KEY_IMG, bitmapKey);
        json.put(KEY_END, adEnd);
        json.put(KEY_PRIO, adPrio);
        json.put(KEY_NEW, isNew);
        return json;
    }

    @Override
    public int compareTo(AdvertisementMessage another) {
        return adPrio < another.adPrio ? -1 : (adPrio == another.adPrio ? 0 : 1);
    }

    public int getAdID() {
        return adID;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdUrl() {
        return adUrl;
    }

    /**
     * Image URL or key of the ad picture.
     */
    public String getBitmapKey() {
        return bitmapKey;
    }

    /**
     * End time text; callers show its first 10 characters (the date).
     */
    public String getAdEnd() {
        return adEnd;
    }

    public int getAdPrio() {
        return adPrio;
    }

    /**
     * True until the user has seen the ad.
     */
    public boolean getNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
