package com.dorbeza.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.dorbeza.base.CardApplication;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 支付宝支付。
 * Each purchase asks the server for a pre-order (POST client/pay/pre-order with item_type,
 * pay_type and the item's fields), then hands the order string it returns (order_info) to the
 * Alipay client (PayTask). Only resultStatus 9000 counts as paid; anything else leaves the order
 * unpaid on the server and the user is told why. The listener hears the outcome on the main
 * thread.
 */
public class AlipayPay {

    static final String PRE_ORDER_URL = "client/pay/pre-order";

    /**
     * Buys platform cards from the account balance (pay_type "balance"), used when the balance
     * covers the amount due. The server checks the balance and records the order; it is not paid
     * here, so the listener hears false.
     */
    public static void prePay(Activity activity, int cardCount, long couponId, String phone, int level, String city,
                              int special, PayResultListener listener) {
        preOrder(activity, "card", "balance", cardFields(cardCount, couponId, phone, level, city, special), listener);
    }

    public static void check(Activity activity, int cardCount, long couponId, String phone, int level, String city,
                             int special, PayResultListener listener) {
        preOrder(activity, "card", "alipay", cardFields(cardCount, couponId, phone, level, city, special), listener);
    }

    /**
     * Buys cards for a friend (phone is the friend's number).
     */
    public static void check(Activity activity, int cardCount, long couponId, String phone, int level, String city,
                             PayResultListener listener) {
        preOrder(activity, "card", "alipay", cardFields(cardCount, couponId, phone, level, city, 0), listener);
    }

    public static void paySingleCard(Activity activity, String classId, PayResultListener listener) {
        preOrder(activity, "single_card", "alipay", fields("class_id", classId), listener);
    }

    public static void payPersonalSingle(Activity activity, String classId, PayResultListener listener) {
        preOrder(activity, "personal_single", "alipay", fields("class_id", classId), listener);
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
        preOrder(activity, "year_card", "alipay", f, listener);
    }

    public static void payCoachPlanWithERP(Activity activity, int planId, long coachId, long gymId,
                                           PayResultListener listener) {
        Map<String, Object> f = fields("plan_id", planId);
        f.put("coach_id", coachId);
        f.put("gym_id", gymId);
        preOrder(activity, "coach_plan", "alipay", f, listener);
    }

    /**
     * Shower credit: charge is the price in cents, value the minutes bought.
     */
    public static void payShower(Activity activity, int charge, int value, long gymId, PayResultListener listener) {
        Map<String, Object> f = fields("charge", charge);
        f.put("value", value);
        f.put("gym_id", gymId);
        preOrder(activity, "shower", "alipay", f, listener);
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
     * Creates the pre-order on the server, then pays it the way pay_type says: "alipay" through
     * the Alipay client, "wechat" through WXPay, "balance" from the account balance. A refused
     * pre-order shows the server's message.
     */
    static void preOrder(final Activity activity, String itemType, final String payType, Map<String, Object> fields,
                         final PayResultListener listener) {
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
                JSONObject order = request.getJsonData();
                if ("alipay".equals(payType)) {
                    payWithAlipay(activity, WebUtils.getJsonString(order, "order_info", ""), listener);
                } else if ("wechat".equals(payType)) {
                    WXPay.payWithWeChat(activity, WebUtils.getJsonObject(order, "wechat"), listener);
                } else {
                    // The balance order stays unpaid on the server.
                    result(false, CardApplication.getApplication().getString(R.string.money_pay_not_done), listener);
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                result(false, LangUtils.isEmpty(errorString)
                        ? CardApplication.getApplication().getString(R.string.no_network_warn) : errorString, listener);
            }
        });
        r.start();
    }

    /**
     * Runs the Alipay client on this (background) thread: 9000 paid, 8000 still being confirmed,
     * 6001 cancelled, anything else failed.
     */
    private static void payWithAlipay(Activity activity, String orderInfo, PayResultListener listener) {
        String status = resultStatus(new PayTask(activity).pay(orderInfo, true));
        int msg;
        if ("9000".equals(status)) {
            result(true, null, listener);
            return;
        } else if ("8000".equals(status)) {
            msg = R.string.money_pay_confirming;
        } else if ("6001".equals(status)) {
            msg = R.string.money_pay_cancelled;
        } else {
            msg = R.string.money_pay_failed;
        }
        result(false, CardApplication.getApplication().getString(msg), listener);
    }

    /** The resultStatus of an Alipay result text "resultStatus={6001};memo={..};result={..}". */
    static String resultStatus(String result) {
        if (result == null) {
            return "";
        }
        for (String part : result.split(";")) {
            if (part.startsWith("resultStatus=")) {
                return part.substring("resultStatus=".length()).replace("{", "").replace("}", "");
            }
        }
        return "";
    }

    /** Tells the user (a null message says nothing) and the listener, on the main thread. */
    static void result(final boolean paid, final String msg, final PayResultListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!LangUtils.isEmpty(msg)) {
                    ViewUtils.showToast(msg, Toast.LENGTH_SHORT);
                }
                if (listener != null) {
                    listener.onResult(paid);
                }
            }
        });
    }
}
