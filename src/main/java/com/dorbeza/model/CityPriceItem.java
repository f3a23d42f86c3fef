/*
 * Parses one price level from server JSON into a level number, a copied array of city names and a
 * list of purchase packages. fromJson is the only way to fill it; getPriceItems returns the live
 * internal list, so callers that change it change the item.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

import java.util.ArrayList;

/**
 * 城市价格档（"client/items" 数组的一项）：价格等级、适用的城市和该档的购买套餐。
 */
public class CityPriceItem {

    private int level;
    private String[] cities;
    private ArrayList<BuyCardPackage> priceItems = new ArrayList<BuyCardPackage>();

    /**
     * Reads one level: {level, cities[], items[{months, price, total_price}]}. Returns null for
     * null input or when there is no cities array.
     */
    public static CityPriceItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        JSONArray cityArray = WebUtils.getJsonArray(json, "cities");
        // The whole entry is rejected even when packages are present; an empty cities array is
        // still accepted and gives a zero-length array.
        if (cityArray == null) {
            return null;
        }
        CityPriceItem item = new CityPriceItem();
        item.level = WebUtils.getJsonInt(json, "level", 0);
        item.cities = new String[cityArray.size()];
        for (int i = 0; i < cityArray.size(); i++) {
            item.cities[i] = cityArray.getString(i);
        }
        JSONArray packages = WebUtils.getJsonArray(json, "items");
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                BuyCardPackage p = BuyCardPackage.fromJson(WebUtils.getJsonObject(packages, i));
                // Entries that BuyCardPackage.fromJson turns into null are skipped, so the list
                // may be shorter than items.
                if (p != null) {
                    item.priceItems.add(p);
                }
            }
        }
        return item;
    }

    public int getLevel() {
        return level;
    }

    public String[] getCities() {
        return cities;
    }

    public ArrayList<BuyCardPackage> getPriceItems() {
        return priceItems;
    }
}
