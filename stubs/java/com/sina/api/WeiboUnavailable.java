// Stand-in for the Sina Weibo OpenAPI wrappers so the app builds and runs here, not the vendor's code.
package com.sina.api;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * Shared answer of the API wrappers: Weibo cannot be reached here, so every call fails through
 * its listener's onWeiboException, on the main looper.
 */
final class WeiboUnavailable {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private WeiboUnavailable() {
    }

    static void fail(final RequestListener listener, final String what) {
        if (listener == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onWeiboException(new WeiboException("微博不可用：" + what));
            }
        });
    }
}
