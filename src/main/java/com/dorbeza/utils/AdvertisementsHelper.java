package com.dorbeza.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.model.AdvertisementMessage;

import java.util.ArrayList;

/**
 * Turns advertisement JSON into AdvertisementMessage lists: the array that /client/activities/
 * returns, and the object cached under the "ad_save_data" preference, which keeps the list under
 * "advertisements" (each entry as AdvertisementMessage.toJson() writes it, "new" flag included).
 */
public class AdvertisementsHelper {

    /** Key of the ad array inside the cached "ad_save_data" object. */
    public static final String KEY_ADVERTISEMENTS = "advertisements";

    private AdvertisementsHelper() {
    }

    /** The ads of the server's array; entries that are not objects or do not parse are skipped. */
    public static ArrayList<AdvertisementMessage> fetchNetAdvertisements(JSONArray array) {
        ArrayList<AdvertisementMessage> list = new ArrayList<AdvertisementMessage>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = WebUtils.getJsonObject(array, i);
            if (json != null) {
                AdvertisementMessage ad = AdvertisementMessage.fromJson(json);
                if (ad != null) {
                    list.add(ad);
                }
            }
        }
        return list;
    }

    /** The ads of the cached object; an empty list when it holds none. */
    public static ArrayList<AdvertisementMessage> fetchSDAdvertisements(JSONObject adData) {
        return fetchNetAdvertisements(WebUtils.getJsonArray(adData, KEY_ADVERTISEMENTS));
    }
}
