// Stand-in for the Tencent QQ SDK so the app builds and runs here, not the vendor's code.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The QQ client. QQ is not installed here: a share answers, on the main looper, through the
 * listener's onError with "QQ not installed", and nothing is ever pending for onActivityResult.
 */
public class Tencent {

    /** Error code sent when QQ is not installed. */
    public static final int ERROR_NOT_INSTALLED = -1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(ERROR_NOT_INSTALLED, "未安装QQ"));
            }
        });
    }

    /** Nothing is ever waiting for a result, so this handles none. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
