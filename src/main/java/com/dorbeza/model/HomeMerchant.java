/*
 * Represents a gym merchant for the home list, built from a server JSON object by fromJson and
 * compared by merchant ID alone. Parsing fills the private fields through their setters, then
 * writes the public logo, rating, tag list and business-hours fields directly; the tag list and
 * hours stay null or false when their JSON keys are absent. toJson writes back only the ID, name,
 * location and distance, so it does not carry everything fromJson reads.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.model.beans.GymSupportCard;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.xx.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeMerchant implements Serializable {
    /**
     * These public fields are written straight from JSON in fromJson and have no setters.
     */
    public String logoUrl;
    public float score;
    public boolean isAllDay;
    public String startTime;
    public String endTime;
    /**
     * Null unless the JSON has a gym_tags array; then it holds one entry per tag that parsed.
     */
    public List<GymSupportCard> characters;
    // Constants for parse JSON string
    private static final String KEY_MERCHANT_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_IS_FOLLOWED = "is_followed";
    private static final String KEY_FANS_COUNT = "fans_count";
    private static final String KEY_IS_XX_SUPPORTED = "xxpass_supported";


    private long merchantID;
    private String name;
    private String location;
    private double distance;
    private boolean isFollowed;
    private int fansCount;
    private boolean isXXSupported;


    public HomeMerchant(long merchantID) {
        this.merchantID = merchantID;
    }

    public static HomeMerchant fromJson(final JSONObject json) {
        if (json == null || json.size() == 0) {
            return null;
        }

        long merchantID = WebUtils.getJsonLong(json, KEY_MERCHANT_ID, 0L);
        String name = WebUtils.getJsonString(json, KEY_NAME, "");
        String location = WebUtils.getJsonString(json, KEY_LOCATION, "");
        double distance = WebUtils.getJsonDouble(json, KEY_DISTANCE, -1);
        boolean isFollowed = WebUtils.getJsonBoolean(json, KEY_IS_FOLLOWED, false);
        int fansCount = WebUtils.getJsonInt(json, KEY_FANS_COUNT, 0);
        // The support flag defaults to true when its key is missing, unlike is_followed, which
        // defaults to false.
        boolean isXXSupported = WebUtils.getJsonBoolean(json, KEY_IS_XX_SUPPORTED, true);

        HomeMerchant model = new HomeMerchant(merchantID);
        model.setName(name);
        model.setLocation(location);
        model.setDistance(distance);
        model.setIsFollowed(isFollowed);
        model.setFansCount(fansCount);
        model.setIsXXSupported(isXXSupported);
        model.logoUrl = WebUtils.getJsonString(json, "logo", "");
        model.score = WebUtils.getJsonFloat(json, "rating", 0);

        JSONArray tags = WebUtils.getJsonArray(json, "gym_tags");
        if (tags != null) {
            model.characters = new ArrayList<GymSupportCard>();
            // A tag whose parsing throws JSONException has its stack trace printed and is skipped,
            // so the list can be shorter than the array.
            for (int i = 0; i < tags.size(); i++) {
                try {
                    JSONObject jobj = tags.getJSONObject(i);
                    GymSupportCard tag = new GymSupportCard();
                    tag.name = WebUtils.getJsonString(jobj, "desc", "");
                    tag.type = WebUtils.getJsonInt(jobj, "tag_type", 0);
                    tag.tag = WebUtils.getJsonString(jobj, "char", "");
                    tag.color = WebUtils.getJsonString(jobj, "color", "");
                    model.characters.add(tag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject hours = WebUtils.getJsonObject(json, "business_hours");
        if (hours != null) {
            // is_allday is read without an explicit default, unlike the two time strings below it.
            model.isAllDay = WebUtils.getJsonBoolean(hours, "is_allday");
            model.startTime = WebUtils.getJsonString(hours, "start_time", "");
            model.endTime = WebUtils.getJsonString(hours, "end_time", "");
        }

        return model;
    }

    @Override
    public String toString() {
        JSONObject json = toJson();
        return (json == null ? super.toString() : json.toString());
    }

    @Override
    public boolean equals(Object o) {
        // Identity rests on merchantID only, so two objects with the same ID but different names
        // are equal.
        return (this == o || (o instanceof HomeMerchant && merchantID == ((HomeMerchant) o).getMerchantID()));
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit ID into 32 bits by XOR of its halves, so merchants that are equal by ID
        // also hash alike.
        return (int) (merchantID ^ (merchantID >>> 32));
    }

    /**
     * Any exception while building the object is logged and null is returned, which toString then
     * replaces with the default representation.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_MERCHANT_ID, merchantID);
            json.put(KEY_NAME, name);
            json.put(KEY_LOCATION, location);
            json.put(KEY_DISTANCE, distance);
            return json;
        } catch (Exception e) {
            LogUtils.w(e, " parse CardMerchant serial error");
            return null;
        }
    }

    public long getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(long merchantID) {
        this.merchantID = merchantID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The primitive field is boxed on return, so this never yields null.
     */
    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    public void setIsFollowed(boolean isFollow) {
        isFollowed = isFollow;
    }

    public int getFansCount() {
        return fansCount;
    }

    /**
     * Negative counts are clamped to zero, so -3 is stored as 0.
     */
    public void setFansCount(int fansCount) {
        this.fansCount = fansCount;
        if (this.fansCount < 0)
            this.fansCount = 0;
    }

    /**
     * The resource string is used as a format pattern with the fan count as its single argument.
     */
    public String getFansCountDesc() {
        return String.format(ViewUtils.getString(R.string
                .merchant_fans_count), fansCount);
    }

    public boolean isXXSupported() {
        return isXXSupported;
    }

    public void setIsXXSupported(boolean isXXSupported) {
        this.isXXSupported = isXXSupported;
    }

}
