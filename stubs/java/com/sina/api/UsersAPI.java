// Stand-in for the Sina Weibo OpenAPI wrappers so the app builds and runs here, not the vendor's code.
package com.sina.api;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * Weibo user calls; each one answers with a WeiboException since Weibo cannot be reached here.
 */
public class UsersAPI {

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
    }

    /** Asks for one user's profile. */
    public void show(long uid, RequestListener listener) {
        WeiboUnavailable.fail(listener, "users/show");
    }
}
