// Stand-in for the Baidu push SDK so the app builds and runs here, not the vendor's code.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * Base of the app's push receiver: turns the broadcasts of the push stand-in ({@link PushManager})
 * into the callbacks a push service makes: bind, pass-through message, notification tapped.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (PushManager.ACTION_RECEIVE.equals(action)
                && PushManager.METHOD_BIND.equals(intent.getStringExtra(PushManager.EXTRA_METHOD))) {
            onBind(context, intent.getIntExtra(PushManager.EXTRA_ERROR_CODE, 0),
                    intent.getStringExtra(PushManager.EXTRA_APP_ID), intent.getStringExtra(PushManager.EXTRA_USER_ID),
                    intent.getStringExtra(PushManager.EXTRA_CHANNEL_ID), intent.getStringExtra(PushManager.EXTRA_REQUEST_ID));
        } else if (PushManager.ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent.getStringExtra(PushManager.EXTRA_MESSAGE),
                    intent.getStringExtra(PushManager.EXTRA_CUSTOM_CONTENT));
        } else if (PushManager.ACTION_NOTIFICATION_CLICK.equals(action)) {
            onNotificationClicked(context, intent.getStringExtra(PushManager.EXTRA_TITLE),
                    intent.getStringExtra(PushManager.EXTRA_DESCRIPTION),
                    intent.getStringExtra(PushManager.EXTRA_CUSTOM_CONTENT));
        } else {
            // Only bind, pass-through message and notification-click broadcasts reach a callback
            // in this stub, so onUnbind, onSetTags, onDelTags, onListTags and
            // onNotificationArrived are never called here, unlike the Baidu push SDK, which calls
            // them on unbind, tag and notification-arrived events.
            Log.d(TAG, "ignored " + intent);
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId,
                                String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
                                   List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
                                   List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description,
                                               String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
                                               String customContentString);
}
