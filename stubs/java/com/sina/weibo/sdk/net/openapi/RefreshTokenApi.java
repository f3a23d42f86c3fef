// Stand-in for the Sina Weibo SDK so the app builds and runs here, not the vendor's code.
package com.sina.weibo.sdk.net.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * Refreshes an expired access token. Weibo cannot be reached here, so the refresh always fails
 * through the listener's onWeiboException, on the main looper.
 */
public class RefreshTokenApi {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RefreshTokenApi() {
    }

    public static RefreshTokenApi create(Context context) {
        return new RefreshTokenApi();
    }

    public void refreshToken(String appKey, String refreshToken, final RequestListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWeiboException(new WeiboException("微博不可用，无法刷新授权"));
            }
        });
    }
}
