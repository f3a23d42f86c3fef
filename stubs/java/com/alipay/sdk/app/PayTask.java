// Stand-in for the Alipay SDK so the app builds and runs here, not the vendor's code.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

/**
 * Pays an order string through the Alipay client. There is no Alipay client here: every payment
 * ends as cancelled by the user (resultStatus 6001) and nothing is paid.
 */
public class PayTask {

    private static final String TAG = "PayTask";

    public PayTask(Activity activity) {
    }

    /**
     * Pays the order; blocks, so callers run it off the main thread. Returns the result text
     * "resultStatus={..};memo={..};result={..}".
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        Log.d(TAG, "no Alipay client; order not paid: " + orderInfo);
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
