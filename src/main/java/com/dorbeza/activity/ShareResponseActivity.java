/*
 * Posts a Weibo status built from the text, link and optional picture path in the extras, signing
 * the user in first when the stored token is unusable. onCreate either calls send with the stored
 * token or starts SSO authorization. The authorization result comes back through onActivityResult
 * into mSsoHandler, and a valid new token is stored and then used by send. Each listener callback,
 * whether for sign-in or posting, ends in done, which shows a toast on the main thread and closes
 * the activity.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;
import com.sina.api.StatusesAPI;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * Shares to Weibo what utils.ShareHelper hands over (extras "weibo_share_msg_key",
 * "weibo_share_url_key" and optionally "weibo_share_bmp_key", a local picture) and reports the
 * outcome with a toast, then closes. Without a saved Weibo token the user signs in first, as
 * InviteSinaFriendActivity does; a cancelled sign-in cancels the share.
 */
public class ShareResponseActivity extends BaseActivity {

    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String WEIBO_REDIRECT_URL = "http://sns.whalecloud.com/sina2/callback";

    private String msg;
    private String url;
    private String bmpPath;
    /**
     * Only created when sign-in is needed; it stays null on the stored-token path, hence the null
     * check in onActivityResult.
     */
    private SsoHandler mSsoHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            msg = bundle.getString("weibo_share_msg_key");
            url = bundle.getString("weibo_share_url_key");
            bmpPath = bundle.getString("weibo_share_bmp_key");
        }

        Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(getApplicationContext());
        // A token must be valid and also unexpired by the device clock; both values are in
        // milliseconds.
        if (token.isSessionValid() && token.getExpiresTime() > System.currentTimeMillis()) {
            send(token);
        } else {
            mSsoHandler = new SsoHandler(this, new AuthInfo(this, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, "invitation_write"));
            mSsoHandler.authorize(new WeiboAuthListener() {
                @Override
                public void onComplete(Bundle values) {
                    Oauth2AccessToken t = Oauth2AccessToken.parseAccessToken(values);
                    if (t.isSessionValid()) {
                        // Written before sending, so the next share can skip sign-in.
                        AccessTokenKeeper.writeAccessToken(ShareResponseActivity.this, t);
                        send(t);
                    } else {
                        done(R.string.send_failed);
                    }
                }

                @Override
                public void onCancel() {
                    done(R.string.send_canceled);
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    done(R.string.send_failed);
                }
            });
        }
    }

    /** Posts the message with the link, and the local picture when one is given, as a Weibo status. */
    private void send(Oauth2AccessToken token) {
        // With no message and url "u", the text is the share title plus " u". With message "hi"
        // and no url, it is just "hi".
        String text = (LangUtils.isEmpty(msg) ? getString(R.string.weibo_share_title) : msg)
                + (LangUtils.isEmpty(url) ? "" : " " + url);
        // BitmapFactory.decodeFile returns null for an unreadable file, so a bad path silently
        // falls back to a text-only update.
        Bitmap picture = LangUtils.isEmpty(bmpPath) ? null : BitmapFactory.decodeFile(bmpPath);
        RequestListener listener = new RequestListener() {
            @Override
            public void onComplete(String response) {
                done(R.string.send_done);
            }

            @Override
            public void onWeiboException(WeiboException e) {
                done(R.string.send_failed);
            }
        };
        // With a picture the status goes through upload; otherwise it goes through update, with
        // the same text and listener.
        if (picture != null) {
            new StatusesAPI(this, WEIBO_APP_KEY, token).upload(text, picture, null, null, listener);
        } else {
            new StatusesAPI(this, WEIBO_APP_KEY, token).update(text, null, null, listener);
        }
    }

    private void done(final int msgResId) {
        // Request and sign-in callbacks may not arrive on the main thread, so the toast and finish
        // are posted to it.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.showToast(getString(msgResId), Toast.LENGTH_SHORT);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSsoHandler != null) {
            // Passes the sign-in activity's result to the SSO handler; without this, the
            // WeiboAuthListener in onCreate is never called.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
