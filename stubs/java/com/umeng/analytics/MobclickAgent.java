// Stand-in for the Umeng analytics SDK so the app builds and runs here, not the vendor's code.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Usage analytics. Nothing is collected or sent here; events are only written to the debug log.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, int count) {
        Log.d(TAG, "event " + eventId + " x" + count);
    }
}
