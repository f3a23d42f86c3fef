/*
 * Represents one gym card on the home screen, parsed from server JSON and written back in the same
 * shape for a local cache. fromJson fills the server-backed fields, building the unactivated-card
 * list entry by entry, and toJson mirrors it key for key. The unread count and the two placeholder
 * flags are set only through setters and never touch JSON. Several numeric fields use -1, not 0,
 * as their unknown value.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.model.beans.UnactivedCard;
import com.dorbeza.utils.WebUtils;

import java.util.ArrayList;

/**
 * 首页的一张场馆会员卡：所属场馆、剩余天数、在馆人数、支持的功能（开门、淋浴、跑步机、通卡）、
 * 未激活的卡和未读动态数。也用作城市通卡/超级空间卡的占位卡（setXXMerchantCard/setSpecialMerchantCard）。
 */
public class MerchantCard {

    /**
     * Each key is shared by fromJson and toJson, so a change here alters both what is read from
     * the server and the cached JSON; a cache written with an old key reads back that field's
     * default.
     */
    private static final String KEY_CARD_ID = "card_id";
    private static final String KEY_GYM_ID = "gym_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_DAYS_LEFT = "days_left";
    private static final String KEY_ONLINE_NUM = "online_num";
    private static final String KEY_IS_ERP = "is_erp";
    private static final String KEY_IS_TEDDY = "is_teddy_gym";
    private static final String KEY_SUPPORT_XX = "support_xx";
    private static final String KEY_SUPPORT_OPEN_DOOR = "support_open_door";
    private static final String KEY_SUPPORT_SHOWER = "support_shower";
    private static final String KEY_SUPPORT_TREADMILL = "support_treadmill";
    private static final String KEY_HAS_ORDER_HISTORY = "has_order_history";
    private static final String KEY_UNACTIVED_CARDS = "unactived_cards";

    private long cardID;
    /**
     * Initialised to -1 as well as defaulting to -1 in fromJson, so a card created with new
     * MerchantCard() and one parsed without gym_id both report -1 rather than a real-looking id of
     * 0.
     */
    private long merchantID = -1;
    private String title;
    private String location;
    /**
     * Same -1 default in both the initializer and fromJson, so getDaysLeft and getOnLineNum read
     * as unknown for cards not built from full JSON.
     */
    private int daysLeft = -1;
    private int onLineNum = -1;
    private boolean erpMerchant;
    private boolean teddyMerchant;
    private boolean supportXX;
    private boolean supportOpenDoor;
    private boolean supportShower;
    private boolean supportTreadMill;
    private boolean hasOrderHistory;
    /**
     * Never null: starts empty and fromJson only appends, so callers can iterate without a null
     * check; the getter returns this live list.
     */
    private ArrayList<UnactivedCard> unactivedCards = new ArrayList<UnactivedCard>();
    /**
     * These three fields are absent from fromJson and toJson, so a card rebuilt from cached JSON
     * has 0 and false until callers set them again.
     */
    private int unreadNum;
    private boolean xxMerchantCard;
    private boolean specialMerchantCard;

    /**
     * Reads one bound card; null gives null. Keys: card_id, gym_id, title, location, days_left
     * (-1 unknown), online_num (-1 not shown), is_erp, is_teddy_gym, support_xx,
     * support_open_door, support_shower, support_treadmill, has_order_history,
     * unactived_cards[{id, name}].
     */
    public static MerchantCard fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        MerchantCard card = new MerchantCard();
        card.cardID = WebUtils.getJsonLong(json, KEY_CARD_ID, 0);
        card.merchantID = WebUtils.getJsonLong(json, KEY_GYM_ID, -1);
        card.title = WebUtils.getJsonString(json, KEY_TITLE, "");
        card.location = WebUtils.getJsonString(json, KEY_LOCATION, "");
        card.daysLeft = WebUtils.getJsonInt(json, KEY_DAYS_LEFT, -1);
        card.onLineNum = WebUtils.getJsonInt(json, KEY_ONLINE_NUM, -1);
        card.erpMerchant = WebUtils.getJsonBoolean(json, KEY_IS_ERP, false);
        card.teddyMerchant = WebUtils.getJsonBoolean(json, KEY_IS_TEDDY, false);
        card.supportXX = WebUtils.getJsonBoolean(json, KEY_SUPPORT_XX, false);
        card.supportOpenDoor = WebUtils.getJsonBoolean(json, KEY_SUPPORT_OPEN_DOOR, false);
        card.supportShower = WebUtils.getJsonBoolean(json, KEY_SUPPORT_SHOWER, false);
        card.supportTreadMill = WebUtils.getJsonBoolean(json, KEY_SUPPORT_TREADMILL, false);
        card.hasOrderHistory = WebUtils.getJsonBoolean(json, KEY_HAS_ORDER_HISTORY, false);
        // A missing array leaves the list empty; entries for which UnactivedCard.fromJson returns
        // null are dropped, so the list can be shorter than the array.
        JSONArray array = WebUtils.getJsonArray(json, KEY_UNACTIVED_CARDS);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                UnactivedCard unactived = UnactivedCard.fromJson(WebUtils.getJsonObject(array, i));
                if (unactived != null) {
                    card.unactivedCards.add(unactived);
                }
            }
        }
        return card;
    }

    /**
     * Writes the card back with the keys fromJson reads (for the local card cache).
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(KEY_CARD_ID, cardID);
        json.put(KEY_GYM_ID, merchantID);
        json.put(KEY_TITLE, title);
        json.put(KEY_LOCATION, location);
        json.put(KEY_DAYS_LEFT, daysLeft);
        json.put(KEY_ONLINE_NUM, onLineNum);
        json.put(KEY_IS_ERP, erpMerchant);
        json.put(KEY_IS_TEDDY, teddyMerchant);
        json.put(KEY_SUPPORT_XX, supportXX);
        json.put(KEY_SUPPORT_OPEN_DOOR, supportOpenDoor);
        json.put(KEY_SUPPORT_SHOWER, supportShower);
        json.put(KEY_SUPPORT_TREADMILL, supportTreadMill);
        json.put(KEY_HAS_ORDER_HISTORY, hasOrderHistory);
        // The array is always written, empty when there are no unactivated cards, and each entry
        // carries only id and name, the shape the fromJson doc gives for unactived_cards.
        JSONArray array = new JSONArray();
        for (UnactivedCard unactived : unactivedCards) {
            JSONObject j = new JSONObject();
            j.put("id", unactived.id);
            j.put("name", unactived.name);
            array.add(j);
        }
        json.put(KEY_UNACTIVED_CARDS, array);
        return json;
    }

    public long getCardID() {
        return cardID;
    }

    public long getMerchantID() {
        return merchantID;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Title is the only JSON-backed text that can be changed after parsing; the change reaches the
     * cache only when toJson is called again.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Days left on the card; negative when unknown.
     */
    public int getDaysLeft() {
        return daysLeft;
    }

    /**
     * People in the gym now; negative when the gym does not report it.
     */
    public int getOnLineNum() {
        return onLineNum;
    }

    /**
     * The gym runs its own membership system.
     */
    public boolean isErpMerchant() {
        return erpMerchant;
    }

    public boolean isTeddyMerchant() {
        return teddyMerchant;
    }

    /**
     * The gym also accepts the city card.
     */
    public boolean isSupportXX() {
        return supportXX;
    }

    public boolean isSupportOpenDoor() {
        return supportOpenDoor;
    }

    public boolean isSupportShower() {
        return supportShower;
    }

    public boolean isSupportTreadMill() {
        return supportTreadMill;
    }

    public boolean isHasOrderHistory() {
        return hasOrderHistory;
    }

    public ArrayList<UnactivedCard> getUnactivedCards() {
        return unactivedCards;
    }

    /**
     * Unread gym moments; kept locally, not read from JSON.
     */
    public int getUnreadNum() {
        return unreadNum;
    }

    public void setUnreadNum(int unreadNum) {
        this.unreadNum = unreadNum;
    }

    public boolean isXXMerchantCard() {
        return xxMerchantCard;
    }

    /**
     * Local-only marker; fromJson never sets it, so it is false on every parsed card until a
     * caller sets it.
     */
    public void setXXMerchantCard(boolean xxMerchantCard) {
        this.xxMerchantCard = xxMerchantCard;
    }

    public boolean isSpecialMerchantCard() {
        return specialMerchantCard;
    }

    /**
     * Same local-only rule as setXXMerchantCard: false after fromJson and not written by toJson.
     */
    public void setSpecialMerchantCard(boolean specialMerchantCard) {
        this.specialMerchantCard = specialMerchantCard;
    }
}
