package com.dorbeza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorbeza.activity.treadmill.TreadmillDetailActivity;
import com.dorbeza.web.CardWebActivity;

/**
 * Starts the app's screens. Jump2Activity starts a screen with optional extras, for a result when
 * a request code other than -1 is given and the caller is an Activity; JumpWebActivity opens a
 * URL in the in-app browser; jumpTreadmillDetail opens one treadmill record.
 */
public class JumpCenter {

    private JumpCenter() {
    }

    /**
     * @param from        the caller; without an Activity the screen starts in a new task
     * @param to          the screen to start
     * @param requestCode -1 for a plain start, otherwise startActivityForResult with this code
     * @param extras      put into the intent when not null
     */
    public static void Jump2Activity(Context from, Class<?> to, int requestCode, Bundle extras) {
        if (from == null || to == null) {
            return;
        }
        Intent intent = new Intent(from, to);
        if (extras != null) {
            intent.putExtras(extras);
        }
        start(from, intent, requestCode);
    }

    /** Opens the URL in CardWebActivity, which reads it from the "url" extra. */
    public static void JumpWebActivity(Context from, String url) {
        if (from == null || LangUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(from, CardWebActivity.class);
        intent.putExtra("url", url);
        start(from, intent, -1);
    }

    /** Opens TreadmillDetailActivity for the record, passed as the "record_id" extra. */
    public static void jumpTreadmillDetail(Context from, long recordId) {
        if (from == null) {
            return;
        }
        Intent intent = new Intent(from, TreadmillDetailActivity.class);
        intent.putExtra("record_id", recordId);
        start(from, intent, -1);
    }

    private static void start(Context from, Intent intent, int requestCode) {
        if (from instanceof Activity) {
            Activity activity = (Activity) from;
            if (requestCode == -1) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            from.startActivity(intent);
        }
    }
}
