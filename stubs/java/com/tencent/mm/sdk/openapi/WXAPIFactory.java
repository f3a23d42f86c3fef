// Stand-in for the WeChat SDK so the app builds and runs here, not the vendor's code.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Makes the WeChat client. WeChat is never installed here: the client says so, registers
 * nothing and sends nothing.
 */
public class WXAPIFactory {

    private static final String TAG = "WXAPIFactory";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new NotInstalledApi();
    }

    private static class NotInstalledApi implements IWXAPI {
        @Override
        public boolean registerApp(String appId) {
            return false;
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            Log.d(TAG, "WeChat is not installed; request not sent");
            return false;
        }
    }
}
