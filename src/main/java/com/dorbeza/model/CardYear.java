package com.dorbeza.model;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.utils.WebUtils;

/**
 * 场馆年卡：卡 ID、所属场馆、标题、介绍、有效期说明、兑换流程、原价和售价（分）、是否场馆自有会员系统。
 * fromJson 读取 "client/card/teddy-card/{cardId}" 的 data；jsonDict 按同样的键写回。
 */
public class CardYear {

    private static final String KEY_ID = "id";
    private static final String KEY_GID = "gid";
    private static final String KEY_TITLE = "title";
    private static final String KEY_DESC = "desc";
    private static final String KEY_SHORT_DESC = "short_desc";
    private static final String KEY_BUY_DESC = "buy_desc";
    private static final String KEY_PERIOD_DESC = "period_desc";
    private static final String KEY_PROCESS_DESC = "process_desc";
    private static final String KEY_ORG_PRICE = "org_price";
    private static final String KEY_SELL_PRICE = "sell_price";
    private static final String KEY_IS_ERP = "is_erp";

    private String cardID;
    private long gid;
    private String title;
    private String desc;
    private String shortDesc;
    private String buyDesc;
    private String periodDesc;
    private String processDesc;
    private int orgPrice = -1;
    private int sellPrice;
    private boolean erp;

    /**
     * Reads one year card; null gives null. Prices are in cents; a missing org_price is -1
     * (no original price shown).
     */
    public static CardYear fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        CardYear card = new CardYear();
        card.cardID = WebUtils.getJsonString(json, KEY_ID, "");
        card.gid = WebUtils.getJsonLong(json, KEY_GID, 0);
        card.title = WebUtils.getJsonString(json, KEY_TITLE, "");
        card.desc = WebUtils.getJsonString(json, KEY_DESC, "");
        card.shortDesc = WebUtils.getJsonString(json, KEY_SHORT_DESC, "");
        card.buyDesc = WebUtils.getJsonString(json, KEY_BUY_DESC, "");
        card.periodDesc = WebUtils.getJsonString(json, KEY_PERIOD_DESC, "");
        card.processDesc = WebUtils.getJsonString(json, KEY_PROCESS_DESC, "");
        card.orgPrice = WebUtils.getJsonInt(json, KEY_ORG_PRICE, -1);
        card.sellPrice = WebUtils.getJsonInt(json, KEY_SELL_PRICE, 0);
        card.erp = WebUtils.getJsonBoolean(json, KEY_IS_ERP, false);
        return card;
    }

    /**
     * The card as JSON with the keys fromJson reads, so fromJson(jsonDict()) gives the same card.
     */
    public JSONObject jsonDict() {
        JSONObject json = new JSONObject();
        json.put(KEY_ID, cardID);
        json.put(KEY_GID, gid);
        json.put(KEY_TITLE, title);
        json.put(KEY_DESC, desc);
        json.put(KEY_SHORT_DESC, shortDesc);
        json.put(KEY_BUY_DESC, buyDesc);
        json.put(KEY_PERIOD_DESC, periodDesc);
        json.put(KEY_PROCESS_DESC, processDesc);
        json.put(KEY_ORG_PRICE, orgPrice);
        json.put(KEY_SELL_PRICE, sellPrice);
        json.put(KEY_IS_ERP, erp);
        return json;
    }

    private static String yuan(int cents) {
        if (cents % 100 == 0) {
            return String.valueOf(cents / 100);
        }
        return String.format("%.2f", cents / 100.0);
    }

    public String getCardID() {
        return cardID;
    }

    /**
     * Id of the gym that sells the card.
     */
    public long getGID() {
        return gid;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getBuyDesc() {
        return buyDesc;
    }

    /**
     * Validity text, e.g. "一年".
     */
    public String getPeriodDesc() {
        return periodDesc;
    }

    /**
     * How the card is redeemed; steps separated by new lines.
     */
    public String getProcessDesc() {
        return processDesc;
    }

    /**
     * Original price in cents; -1 when there is none.
     */
    public int getOrgPrice() {
        return orgPrice;
    }

    /**
     * Original price in yuan, e.g. "1999" or "19.90"; empty when there is none.
     */
    public String getOrgPriceDesc() {
        if (orgPrice < 0) {
            return "";
        }
        return yuan(orgPrice);
    }

    /**
     * Selling price in cents.
     */
    public int getSellPrice() {
        return sellPrice;
    }

    /**
     * Selling price in yuan, e.g. "1299" or "12.90".
     */
    public String getSellPriceDesc() {
        return yuan(sellPrice);
    }

    public boolean isERP() {
        return erp;
    }
}
