// Stand-in for the Baidu push SDK so the app builds and runs here, not the vendor's code.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

/**
 * Push registration and delivery. There is no push service here, so this stand-in plays it inside
 * the app: startWork binds at once with a channel id made from the app and the API key, and
 * {@link #deliverMessage} and {@link #deliverNotificationClick} hand a pass-through message or a
 * tapped notification to the app's {@link PushMessageReceiver}, the way the service would: as a
 * broadcast to the app's own package.
 */
public class PushManager {

    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

    static final String EXTRA_METHOD = "method";
    static final String METHOD_BIND = "method_bind";
    static final String EXTRA_ERROR_CODE = "error_code";
    static final String EXTRA_APP_ID = "app_id";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_CHANNEL_ID = "channel_id";
    static final String EXTRA_REQUEST_ID = "request_id";
    static final String EXTRA_MESSAGE = "message_string";
    static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    static final String EXTRA_TITLE = "notification_title";
    static final String EXTRA_DESCRIPTION = "notification_content";

    private PushManager() {
    }

    /** Binds this device: the app's receiver gets onBind with error code 0 and the channel id. */
    public static void startWork(Context context, int loginType, String apiKey) {
        String key = context.getPackageName() + "/" + apiKey;
        Intent i = new Intent(ACTION_RECEIVE);
        i.putExtra(EXTRA_METHOD, METHOD_BIND);
        i.putExtra(EXTRA_ERROR_CODE, 0);
        i.putExtra(EXTRA_APP_ID, String.valueOf(Math.abs(apiKey.hashCode())));
        i.putExtra(EXTRA_USER_ID, String.valueOf(Math.abs(key.hashCode())));
        i.putExtra(EXTRA_CHANNEL_ID, "channel-" + Math.abs((long) key.hashCode() * 31 + loginType));
        i.putExtra(EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
        send(context, i);
    }

    /** Delivers a pass-through message (the JSON text the server pushed) to the app's receiver. */
    public static void deliverMessage(Context context, String message, String customContent) {
        Intent i = new Intent(ACTION_MESSAGE);
        i.putExtra(EXTRA_MESSAGE, message);
        i.putExtra(EXTRA_CUSTOM_CONTENT, customContent);
        send(context, i);
    }

    /** Tells the app's receiver that the user tapped a notification the service showed. */
    public static void deliverNotificationClick(Context context, String title, String description,
                                                String customContent) {
        Intent i = new Intent(ACTION_NOTIFICATION_CLICK);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_DESCRIPTION, description);
        i.putExtra(EXTRA_CUSTOM_CONTENT, customContent);
        send(context, i);
    }

    private static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
