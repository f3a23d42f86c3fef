package com.dorbeza.pay;

import android.app.Activity;

import java.util.Map;

/**
 * 微信支付，one per screen.
 * Each purchase asks the server for a pre-order (POST client/pay/pre-order, pay_type "wechat").
 * The WeChat pay SDK is not available in this build, so no order is ever paid: the listener
 * always hears onResult(false), on the main thread.
 */
public class WXPay {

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
        AlipayPay.preOrder("card", "wechat", f, listener);
    }

    public void paySingleCard(String classId, PayResultListener listener) {
        AlipayPay.preOrder("single_card", "wechat", AlipayPay.fields("class_id", classId), listener);
    }

    public void payPersonalSingle(String classId, PayResultListener listener) {
        AlipayPay.preOrder("personal_single", "wechat", AlipayPay.fields("class_id", classId), listener);
    }

    public void payYearCard(String cardId, long gid, long couponId, PayResultListener listener) {
        Map<String, Object> f = AlipayPay.fields("card_id", cardId);
        f.put("gym_id", gid);
        f.put("coupon_id", couponId);
        AlipayPay.preOrder("year_card", "wechat", f, listener);
    }

    public void payCoachPlayWithERP(int planId, long coachId, long gymId, PayResultListener listener) {
        Map<String, Object> f = AlipayPay.fields("plan_id", planId);
        f.put("coach_id", coachId);
        f.put("gym_id", gymId);
        AlipayPay.preOrder("coach_plan", "wechat", f, listener);
    }

    public void payShower(Activity activity, int charge, int value, long gymId, PayResultListener listener) {
        Map<String, Object> f = AlipayPay.fields("charge", charge);
        f.put("value", value);
        f.put("gym_id", gymId);
        AlipayPay.preOrder("shower", "wechat", f, listener);
    }
}
