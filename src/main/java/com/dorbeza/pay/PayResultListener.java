package com.dorbeza.pay;

/**
 * 支付结果回调：success is true only when the order has been paid.
 */
public interface PayResultListener {
    void onResult(boolean success);
}
