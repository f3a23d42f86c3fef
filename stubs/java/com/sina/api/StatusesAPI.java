// Stand-in for the Sina Weibo OpenAPI wrappers so the app builds and runs here, not the vendor's code.
package com.sina.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * Weibo status calls; each one answers with a WeiboException since Weibo cannot be reached here.
 */
public class StatusesAPI {

    public StatusesAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
    }

    /** Posts a status (text, optional latitude and longitude). */
    public void update(String content, String lat, String lon, RequestListener listener) {
        WeiboUnavailable.fail(listener, "statuses/update");
    }

    /** Posts a status with a picture (text, picture, optional latitude and longitude). */
    public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
        WeiboUnavailable.fail(listener, "statuses/upload");
    }
}
