package com.dorbeza.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.dorbeza.web.UrlRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 支付宝支付。
 * Each purchase asks the server for a pre-order (POST client/pay/pre-order with item_type,
 * pay_type and the item's fields). The Alipay SDK is not available in this build, so no order is
 * ever paid: the listener always hears onResult(false), on the main thread.
 */
public class AlipayPay {

    static final String PRE_ORDER_URL = "client/pay/pre-order";

    /**
     * Buys platform cards from the account balance (pay_type "balance").
     */
    public static void prePay(Activity activity, int cardCount, long couponId, String phone, int level, String city,
                              int special, PayResultListener listener) {
        preOrder("card", "balance", cardFields(cardCount, couponId, phone, level, city, special), listener);
    }

    public static void check(Activity activity, int cardCount, long couponId, String phone, int level, String city,
                             int special, PayResultListener listener) {
        preOrder("card", "alipay", cardFields(cardCount, couponId, phone, level, city, special), listener);
    }

    /**
     * Buys cards for a friend (phone is the friend's number).
     */
    public static void check(Activity activity, int cardCount, long couponId, String phone, int level, String city,
                             PayResultListener listener) {
        preOrder("card", "alipay", cardFields(cardCount, couponId, phone, level, city, 0), listener);
    }

    public static void paySingleCard(Activity activity, String classId, PayResultListener listener) {
        preOrder("single_card", "alipay", fields("class_id", classId), listener);
    }

    public static void payPersonalSingle(Activity activity, String classId, PayResultListener listener) {
        preOrder("personal_single", "alipay", fields("class_id", classId), listener);
    }

    public static void payYearCard(Activity activity, String cardId, long gid, long couponId, PayResultListener listener) {
        payYearCard(activity, cardId, gid, couponId, false, listener);
    }

    /**
     * free: the coupon covers the whole price.
     */
    public static void payYearCard(Activity activity, String cardId, long gid, long couponId, boolean free,
                                   PayResultListener listener) {
        Map<String, Object> f = fields("card_id", cardId);
        f.put("gym_id", gid);
        f.put("coupon_id", couponId);
        f.put("free", free ? 1 : 0);
        preOrder("year_card", "alipay", f, listener);
    }

    public static void payCoachPlanWithERP(Activity activity, int planId, long coachId, long gymId,
                                           PayResultListener listener) {
        Map<String, Object> f = fields("plan_id", planId);
        f.put("coach_id", coachId);
        f.put("gym_id", gymId);
        preOrder("coach_plan", "alipay", f, listener);
    }

    /**
     * Shower credit: charge is the price in cents, value the minutes bought.
     */
    public static void payShower(Activity activity, int charge, int value, long gymId, PayResultListener listener) {
        Map<String, Object> f = fields("charge", charge);
        f.put("value", value);
        f.put("gym_id", gymId);
        preOrder("shower", "alipay", f, listener);
    }

    /**
     * Tells the user that the order conflicts with another one (the server's message).
     */
    public static void showConflictDialog(final Activity activity, final String msg) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setPositiveButton("知道了", null)
                        .show();
            }
        });
    }

    private static Map<String, Object> cardFields(int cardCount, long couponId, String phone, int level, String city,
                                                  int special) {
        Map<String, Object> f = fields("count", cardCount);
        f.put("coupon_id", couponId);
        if (phone != null) {
            f.put("phone", phone);
        }
        f.put("level", level);
        f.put("city", city == null ? "" : city);
        f.put("special", special);
        return f;
    }

    static Map<String, Object> fields(String key, Object value) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put(key, value);
        return f;
    }

    /**
     * Creates the pre-order on the server; the order stays unpaid, so the listener gets false.
     */
    static void preOrder(String itemType, String payType, Map<String, Object> fields, final PayResultListener listener) {
        UrlRequest r = new UrlRequest(PRE_ORDER_URL);
        r.addPostParam("item_type", itemType);
        r.addPostParam("pay_type", payType);
        if (fields != null) {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                if (e.getValue() != null) {
                    r.addPostParam(e.getKey(), e.getValue());
                }
            }
        }
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                // The pre-order exists, but it cannot be paid without the payment SDK.
                unpaid(listener);
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                unpaid(listener);
            }
        });
        r.start();
    }

    private static void unpaid(final PayResultListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(false);
            }
        });
    }
}
