package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

/**
 * 城市通卡的一个购买套餐：月数、每月单价和总价（分），以及在界面上是否被选中。
 */
public class BuyCardPackage {

    private int numOfMonth;
    private int price;
    private int totalPrice;
    private boolean selected;

    /**
     * Reads one package; null gives null. Keys: months, price (cents a month), total_price
     * (cents; months × price when absent).
     */
    public static BuyCardPackage fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        BuyCardPackage p = new BuyCardPackage();
        p.numOfMonth = WebUtils.getJsonInt(json, "months", 0);
        p.price = WebUtils.getJsonInt(json, "price", 0);
        p.totalPrice = WebUtils.getJsonInt(json, "total_price", p.numOfMonth * p.price);
        return p;
    }

    public int getNumOfMonth() {
        return numOfMonth;
    }

    /**
     * Price of one month in cents.
     */
    public int getPrice() {
        return price;
    }

    /**
     * Price of the whole package in cents (the spelling is the callers').
     */
    public int getToalPrice() {
        return totalPrice;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
