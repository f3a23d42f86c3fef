// Stand-in for the Baidu push SDK so the app builds and runs here, not the vendor's code.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

/**
 * Push registration. There is no push service here: startWork only logs, and no bind, message or
 * notification ever reaches a {@link PushMessageReceiver}.
 */
public class PushManager {

    private static final String TAG = "PushManager";

    private PushManager() {
    }

    public static void startWork(Context context, int loginType, String apiKey) {
        Log.d(TAG, "push service not available; startWork ignored");
    }
}
