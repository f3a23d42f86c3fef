package com.dorbeza.pay;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.CardApplication;
import com.dorbeza.xx.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * 微信支付，one per screen.
 * Each purchase asks the server for a pre-order (POST client/pay/pre-order, pay_type "wechat"),
 * then hands its pay parameters ("wechat") to the WeChat client. The WeChat stand-in is never
 * installed and cannot pay, so the order stays unpaid and the user is told so; the listener hears
 * onResult(false) on the main thread.
 */
public class WXPay {

    static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private final Activity activity;

    public WXPay(Activity activity) {
        this.activity = activity;
    }

    public void pay(int cardCount, long couponId, String phone, int level, String city, PayResultListener listener) {
        pay(cardCount, couponId, phone, level, city, 0, listener);
    }

    public void pay(int cardCount, long couponId, String phone, int level, String city, int special,
                    PayResultListener listener) {
        Map<String, Object> f = AlipayPay.fields("count", cardCount);
        f.put("coupon_id", couponId);
        if (phone != null) {
            f.put("phone", phone);
        }
        f.put("level", level);
        f.put("city", city == null ? "" : city);
        f.put("special", special);
        AlipayPay.preOrder(activity, "card", "wechat", f, listener);
    }

    public void paySingleCard(String classId, PayResultListener listener) {
        AlipayPay.preOrder(activity, "single_card", "wechat", AlipayPay.fields("class_id", classId), listener);
    }

    public void payPersonalSingle(String classId, PayResultListener listener) {
        AlipayPay.preOrder(activity, "personal_single", "wechat", AlipayPay.fields("class_id", classId), listener);
    }

    public void payYearCard(String cardId, long gid, long couponId, PayResultListener listener) {
        Map<String, Object> f = AlipayPay.fields("card_id", cardId);
        f.put("gym_id", gid);
        f.put("coupon_id", couponId);
        AlipayPay.preOrder(activity, "year_card", "wechat", f, listener);
    }

    public void payCoachPlayWithERP(int planId, long coachId, long gymId, PayResultListener listener) {
        Map<String, Object> f = AlipayPay.fields("plan_id", planId);
        f.put("coach_id", coachId);
        f.put("gym_id", gymId);
        AlipayPay.preOrder(activity, "coach_plan", "wechat", f, listener);
    }

    public void payShower(Activity activity, int charge, int value, long gymId, PayResultListener listener) {
        Map<String, Object> f = AlipayPay.fields("charge", charge);
        f.put("value", value);
        f.put("gym_id", gymId);
        AlipayPay.preOrder(activity, "shower", "wechat", f, listener);
    }

    /**
     * Hands the server's pay parameters to the WeChat client. Without an installed client (always,
     * with the stand-in) the order is not paid.
     */
    static void payWithWeChat(Activity activity, JSONObject payParams, PayResultListener listener) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, WX_APP_ID);
        int msg = api.isWXAppInstalled() && payParams != null ? R.string.money_pay_not_done : R.string.money_pay_no_wechat;
        AlipayPay.result(false, CardApplication.getApplication().getString(msg), listener);
    }
}
