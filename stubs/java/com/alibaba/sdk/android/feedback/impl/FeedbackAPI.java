// Stand-in for the Alibaba feedback SDK so the app builds and runs here, not the vendor's code.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.util.Log;

/**
 * Feedback service setup. There is no feedback service here; init only logs.
 */
public class FeedbackAPI {

    private static final String TAG = "FeedbackAPI";

    private FeedbackAPI() {
    }

    public static void init(Application application, String appKey) {
        Log.d(TAG, "feedback service not available; init ignored");
    }
}
