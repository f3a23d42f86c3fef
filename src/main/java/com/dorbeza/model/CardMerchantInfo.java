/*
 * Turns a merchant JSON object into a result event that carries the merchant's details, a list of
 * facility entries, and share text for four channels. fromJson reads each key through WebUtils
 * with a fallback value and converts each element of the periphery_info array with
 * CardFacility.fromJson. For each channel it then fills a URL, description and title from string
 * resources, and replaces all three when the "share" object holds that channel. The parsed values
 * are written through setters, most of which return this so they can be chained, and callers read
 * them back through the getters.
 */
package com.dorbeza.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.event.WebBaseEvent;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.xx.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CardMerchantInfo extends WebBaseEvent {

    private static final String MERCHANT_INFO_ID = "id";
    private static final String MERCHANT_INFO_FANS_COUNT = "fans_count";
    private static final String MERCHANT_INFO_IS_FOLLOWED = "is_followed";
    private static final String MERCHANT_INFO_NAME = "name";
    private static final String MERCHANT_INFO_ORDER_COUNT = "order_count";
    private static final String MERCHANT_INFO_PHONE = "phone";
    private static final String MERCHANT_INFO_LOCATION = "location";
    private static final String MERCHANT_INFO_LAT = "lat";
    private static final String MERCHANT_INFO_LOGO = "logo";
    private static final String MERCHANT_INFO_LNG = "lng";
    private static final String MERCHANT_INFO_RATING = "rating";
    private static final String MERCHANT_INFO_PERIPHERY_INFO = "periphery_info";
    private static final String MERCHANT_INFO_RESTRICT_TYPE = "restrict_type";
    /**
     * Key for the flag that is read into isSpecialVip.
     */
    private static final String MERHANT_INFO_IS_SPECIAL_VIP = "is_special_vip";   
    /**
     * The "is_hide" key is read as an int and stored as the boolean isBanned.
     */
    private static final String MERCHANT_INFO_IS_BANNED = "is_hide";
    private static final String MERCHANT_INFO_IS_BINDED = "is_bind";
    private static final String MERCHANT_INFO_SPECIAL_CATEGORY = "special_category";

    private boolean isSpecialVip = false;

    private int id;
    private boolean is_followed;
    private int fansCount;
    private double rating;
    private String name;
    private int order_count;
    private String phone;
    private String location;
    private double lat;
    private String logo;
    private double lng;
    private int restrictType = 0;
    private LocationCoordinate2D locationCoordinate2D;
    private boolean isBanned = false;
    
    private boolean is_bind;
    private int specialCategory = 0;
    /**
     * Starts as an empty list so getFacility has a list before any setter runs; fromJson replaces
     * it with its own list.
     */
    private List<CardFacility> periphery_info = new ArrayList<CardFacility>();
    private String strQQUrl;
    private String strQQDesc;
    private String strQQTitle;

    private String strWeiboUrl;
    private String strWeiboDesc;
    private String strWeiboTitle;

    private String strPYQUrl;
    private String strPYQDesc;
    private String strPYQTitle;

    private String strWeiXinUrl;
    private String strWeiXinDesc;
    private String strWeiXinTitle;

    /**
     * Public and assigned directly by fromJson, with no setter or getter.
     */
    public boolean isErpGym;

    /**
     * Always returns a new instance built with bResult true, whatever the JSON holds; every value
     * missing from the JSON falls back to the default given in its read call.
     */
    public static CardMerchantInfo fromJson(JSONObject json) {
        CardMerchantInfo cardMerchantInfo = new CardMerchantInfo(true);
        List<CardFacility> periphery_info = new ArrayList<>();
        int id = WebUtils.getJsonInt(json, MERCHANT_INFO_ID, 0);
        int fansCount = WebUtils.getJsonInt(json, MERCHANT_INFO_FANS_COUNT, 0);
        boolean is_followed = WebUtils.getJsonBoolean(json, MERCHANT_INFO_IS_FOLLOWED, false);
        String name = WebUtils.getJsonString(json, MERCHANT_INFO_NAME, "");
        // A merchant without a rating gets 5.0, not 0.
        double rating = WebUtils.getJsonDouble(json, MERCHANT_INFO_RATING, 5.0f);
        int order_count = WebUtils.getJsonInt(json, MERCHANT_INFO_ORDER_COUNT, 0);
        String phone = WebUtils.getJsonString(json, MERCHANT_INFO_PHONE, "");
        String location = WebUtils.getJsonString(json, MERCHANT_INFO_LOCATION, "");
        double lat = WebUtils.getJsonDouble(json, MERCHANT_INFO_LAT, 0);
        String logo = WebUtils.getJsonString(json, MERCHANT_INFO_LOGO, "");
        double lng = WebUtils.getJsonDouble(json, MERCHANT_INFO_LNG, 0);
        int restriType = WebUtils.getJsonInt(json, MERCHANT_INFO_RESTRICT_TYPE, 0);
        // Any nonzero value counts as banned, so 1 or 2 both give true and only 0 or a missing key
        // gives false.
        boolean isBanned =  WebUtils.getJsonInt(json, MERCHANT_INFO_IS_BANNED, 0) == 0?false:true;
        boolean isSpecialVip = WebUtils.getJsonBoolean(json, MERHANT_INFO_IS_SPECIAL_VIP, false);
        boolean is_bind =  WebUtils.getJsonBoolean(json, MERCHANT_INFO_IS_BINDED, false);

        int specialCategory = WebUtils.getJsonInt(json, MERCHANT_INFO_SPECIAL_CATEGORY, 0);
        
        // Each periphery_info element becomes one CardFacility, in the array's order.
        JSONArray array = WebUtils.getJsonArray(json, MERCHANT_INFO_PERIPHERY_INFO);
        // Built from the same lat and lng that are also stored as separate fields, so both forms
        // hold equal values.
        LocationCoordinate2D lc = new LocationCoordinate2D(lat, lng);
        int l = array.size();
        for(int i=0;i<l;i++){
            JSONObject obj = WebUtils.getJsonObject(array, i);
            CardFacility cardFacility = CardFacility.fromJson(obj);
            periphery_info.add(cardFacility);
        }

        boolean isErpGym = WebUtils.getJsonBoolean(json, "is_teddy_gym");
        
        // Resource defaults that each channel keeps unless the "share" object supplies that
        // channel.
        String strQQUrl = ViewUtils.getString(R.string.share_qq_url_default);
        String strQQDesc = ViewUtils.getString(R.string.share_qq_desc_default);
        String strQQTitle = ViewUtils.getString(R.string.share_qq_title_default);

        String strWeiboUrl = ViewUtils.getString(R.string.share_weibo_url_default);
        String strWeiboDesc = ViewUtils.getString(R.string.share_weibo_desc_default);
        String strWeiboTitle = ViewUtils.getString(R.string.share_weibo_title_default);

        // The resource is used as a format string with the merchant id as its argument, so id must
        // be read before this line; with id 42 the default URL embeds 42.
        String strWeiXinUrl = CardManager.getApplicationContext().getString(R.string.share_weixin_url_default, id);
        String strWeiXinDesc= ViewUtils.getString(R.string.share_weixin_desc_default);
        String strWeiXinTitle = ViewUtils.getString(R.string.share_weixin_title_default);
        
        String strPYQUrl = CardManager.getApplicationContext().getString(R.string.share_pyq_url_default,  id);
        String strPYQDesc= ViewUtils.getString(R.string.share_pyq_desc_default);
        String strPYQTitle = ViewUtils.getString(R.string.share_pyq_title_default);


        // Overrides apply per channel: a channel object present under "share" replaces all three
        // of its strings, and a channel absent keeps all three defaults.
        JSONObject share = WebUtils.getJsonObject(json, "share");
        if(share != null){
            JSONObject qq = WebUtils.getJsonObject(share, "qq");
            if(qq != null){
                strQQUrl = WebUtils.getJsonString(qq, "url");
                strQQDesc = WebUtils.getJsonString(qq, "desc");
                strQQTitle = WebUtils.getJsonString(qq, "title");
            }

            JSONObject weibo = WebUtils.getJsonObject(share, "weibo");
            if(weibo != null){             
                strWeiboUrl = WebUtils.getJsonString(weibo, "url");
                strWeiboDesc = WebUtils.getJsonString(weibo, "desc");
                strWeiboTitle = WebUtils.getJsonString(weibo, "title");
            }
            
            // The JSON key "wechat_friend" feeds the WeiXin fields.
            JSONObject weixin = WebUtils.getJsonObject(share, "wechat_friend");
            if(weixin != null){
                strWeiXinUrl = WebUtils.getJsonString(weixin, "url");
                strWeiXinDesc = WebUtils.getJsonString(weixin, "desc");
                strWeiXinTitle = WebUtils.getJsonString(weixin, "title");
                
            }

            // The JSON key "wechat_circle" feeds the PYQ fields.
            JSONObject pyq = WebUtils.getJsonObject(share, "wechat_circle");
            if( pyq != null){
                strPYQUrl = WebUtils.getJsonString(pyq, "url");
                strPYQDesc = WebUtils.getJsonString(pyq, "desc");
                strPYQTitle = WebUtils.getJsonString(pyq, "title");
            }
            

        }
        
        // Each setter in this chain returns this, so one statement sets them all on the same
        // object.
        cardMerchantInfo.setId(id).setIs_followed(is_followed).setLat(lat).setLng(lng).setLocation(location)
                .setLogo(logo).setName(name).setOrder_count(order_count).setPhone(phone)
                .setRating(rating).setPeriphery_info(periphery_info).setRestrictType(restriType).setBanned(isBanned)
                .setLocationCoordinate2D(lc).setIsBinded(is_bind).setIsSpecialVip(isSpecialVip);

        // The share setters return void, so they cannot join the chain above and are called one by
        // one.
        cardMerchantInfo.setStrPYQDesc(strPYQDesc);
        cardMerchantInfo.setStrPYQTitle(strPYQTitle);
        cardMerchantInfo.setStrPYQUrl(strPYQUrl);
        
        cardMerchantInfo.setStrQQDesc(strQQDesc);
        cardMerchantInfo.setStrQQTitle(strQQTitle);
        cardMerchantInfo.setStrQQUrl(strQQUrl);

        // setSpecialCategory and setFansCount are private and return void, so only fromJson can
        // set these values.
        cardMerchantInfo.setSpecialCategory(specialCategory);
        
        cardMerchantInfo.setStrWeiboDesc(strWeiboDesc);
        cardMerchantInfo.setStrWeiboTitle(strWeiboTitle);
        cardMerchantInfo.setStrWeiboUrl(strWeiboUrl);

        cardMerchantInfo.setStrWeiXinDesc(strWeiXinDesc);
        cardMerchantInfo.setStrWeiXinTitle(strWeiXinTitle);
        cardMerchantInfo.setStrWeiXinUrl(strWeiXinUrl);

        cardMerchantInfo.setFansCount(fansCount);
        // isErpGym is a public field, so it is assigned directly.
        cardMerchantInfo.isErpGym = isErpGym;
        
        return cardMerchantInfo;
    }

    /**
     * bResult is passed unchanged to WebBaseEvent; fromJson always passes true.
     */
    public CardMerchantInfo(boolean bResult) {
        super(bResult);
    }

    private void setFansCount(int fansCount)
    {
        this.fansCount = fansCount;
    }

    public int getFansCount()
    {
        return fansCount;
    }

    private void setSpecialCategory(int specialCategory)
    {
        this.specialCategory = specialCategory;
    }

    public int getSpecialCategory()
    {
        return specialCategory;
    }

    public String getStrQQUrl() {
        return strQQUrl;
    }

    public void setStrQQUrl(String strQQUrl) {
        this.strQQUrl = strQQUrl;
    }

    public String getStrQQDesc() {
        return strQQDesc;
    }

    public void setStrQQDesc(String strQQDesc) {
        this.strQQDesc = strQQDesc;
    }

    public String getStrQQTitle() {
        return strQQTitle;
    }

    public void setStrQQTitle(String strQQTitle) {
        this.strQQTitle = strQQTitle;
    }

    public String getStrWeiboUrl() {
        return strWeiboUrl;
    }

    public void setStrWeiboUrl(String strWeiboUrl) {
        this.strWeiboUrl = strWeiboUrl;
    }

    public String getStrWeiboDesc() {
        return strWeiboDesc;
    }

    public void setStrWeiboDesc(String strWeiboDesc) {
        this.strWeiboDesc = strWeiboDesc;
    }

    public String getStrWeiboTitle() {
        return strWeiboTitle;
    }

    public void setStrWeiboTitle(String strWeiboTitle) {
        this.strWeiboTitle = strWeiboTitle;
    }

    public String getStrPYQUrl() {
        return strPYQUrl;
    }

    public void setStrPYQUrl(String strPYQUrl) {
        this.strPYQUrl = strPYQUrl;
    }

    public String getStrPYQDesc() {
        return strPYQDesc;
    }

    public void setStrPYQDesc(String strPYQDesc) {
        this.strPYQDesc = strPYQDesc;
    }

    public String getStrPYQTitle() {
        return strPYQTitle;
    }

    public void setStrPYQTitle(String strPYQTitle) {
        this.strPYQTitle = strPYQTitle;
    }

    public String getStrWeiXinUrl() {
        return strWeiXinUrl;
    }

    public void setStrWeiXinUrl(String strWeiXinUrl) {
        this.strWeiXinUrl = strWeiXinUrl;
    }

    public String getStrWeiXinDesc() {
        return strWeiXinDesc;
    }

    public void setStrWeiXinDesc(String strWeiXinDesc) {
        this.strWeiXinDesc = strWeiXinDesc;
    }

    public String getStrWeiXinTitle() {
        return strWeiXinTitle;
    }

    public void setStrWeiXinTitle(String strWeiXinTitle) {
        this.strWeiXinTitle = strWeiXinTitle;
    }

    /**
     * Returns this so the call can be chained like the other setters.
     */
    public CardMerchantInfo setIsSpecialVip(boolean isSpecialVip){
        this.isSpecialVip = isSpecialVip;
        return this;
    }

    public boolean isSpecialVip(){
        return isSpecialVip;
    }

    /**
     * Stores into is_bind, which isBind returns.
     */
    public CardMerchantInfo setIsBinded(boolean isBinded) {
        this.is_bind = isBinded;
        return this;
    }

    public CardMerchantInfo setIs_followed(boolean is_followed){
        this.is_followed = is_followed;
        return this;
    }

    public CardMerchantInfo setRating(double rating){
        this.rating = rating;
        return this;
    }

    public CardMerchantInfo setLocationCoordinate2D(LocationCoordinate2D locationCoordinate2D){
        this.locationCoordinate2D = locationCoordinate2D;
        return this;
    }

    public CardMerchantInfo setName(String name) {
        this.name = name;
        return this;
    }

    public CardMerchantInfo setOrder_count(int order_count) {
        this.order_count = order_count;
        return this;
    }

    public CardMerchantInfo setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public CardMerchantInfo setLocation(String location) {
        this.location = location;
        return this;
    }

    public CardMerchantInfo setLat(double lat) {
        this.lat = lat;
        return this;
    }

    public CardMerchantInfo setLogo(String logo) {
        this.logo = logo;
        return this;
    }
    
    public CardMerchantInfo setBanned(boolean isBanned)
    {
        this.isBanned = isBanned;
        return this;
    }
    
    public CardMerchantInfo setRestrictType(int restrictType)
    {
        this.restrictType = restrictType;
        return this;
    }

    public int getRestrictType()
    {
        return restrictType;
    }

    public CardMerchantInfo setLng(double lng) {
        this.lng = lng;
        return this;
    }

    public CardMerchantInfo setId(int id){
        this.id = id;
        return this;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through getFacility.
     */
    public CardMerchantInfo setPeriphery_info(List<CardFacility> periphery_info) {
        this.periphery_info = periphery_info;
        return this;
    }

    public LocationCoordinate2D getLocationCoordinate2D()
    {
        return locationCoordinate2D;
    }

    public boolean isBind()
    {
        return is_bind;
    }

    public boolean isIs_followed() {
        return is_followed;
    }

    public double getRating()
    {
        return rating;
    }
    
    public String getName()
    {
        return name;
    }
    
    public int getOrder_count()
    {
        return order_count;
    }
    
    public boolean isBanned()
    {
        return isBanned;
    }
    
    public String getPhone()
    {
        return phone;
    }
    
    public String getLocation()
    {
        return location;
    }
    
    public double getLat()
    {
        return lat;
    }
    
    public String getLogo()
    {
        return logo;
    }
    
    public double getLng()
    {
        return lng;
    }
    
    public int getId()
    {
        return id;
    }
    
    /**
     * Returns the stored list, so a caller who changes it changes this object's data.
     */
    public List<CardFacility> getFacility() {
        return periphery_info;
    }

    /**
     * One facility entry: a name and a provide code taken from one element of periphery_info.
     */
    public static class CardFacility implements Serializable{

        private static final String KEY_NAME = "name";
        private static final String KEY_PROVIDE = "provide";

        private String name;
        private int provide;

        public static CardFacility fromJson(JSONObject json){
            CardFacility cardFacility = new CardFacility();
            // A missing provide key gives -1, which isProvide treats as not provided.
            int provide = WebUtils.getJsonInt(json, CardFacility.KEY_PROVIDE, -1);
            String name = WebUtils.getJsonString(json, CardFacility.KEY_NAME, "");
            cardFacility.setName(name).setProvide(provide);
            return cardFacility;
        }

        public CardFacility setProvide(int provide) {
            this.provide = provide;
            return this;
        }

        public CardFacility setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Only a code of exactly 1 counts as provided; 0, -1 and 2 all give false.
         */
        public boolean isProvide(){
            return this.provide == 1? true:false;
        }

        public String getName(){
            return this.name;
        }
    }
}
