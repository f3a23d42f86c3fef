/*
 * Loads invite data from "/client/invite" and lets the user share an invite link. On a success
 * code the response supplies the invite URL, a new-user flag, a description shown in tvMsg, and
 * per-channel share texts that are passed to ShareHelper. Fields and views are only touched inside
 * runnables sent through ViewUtils.runInHandlerThread. The invite button shares inviteUrl once it
 * is known and otherwise shows a warning. When the network listener reports the online state and
 * no URL has arrived yet, the request is sent again.
 */
package com.dorbeza.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import org.json.JSONObject;

public class ShareActivity extends BaseActivity implements View.OnClickListener, CardSessionManager.OnStatusChangedListener {
    private TextView tvMsg;
    private Button btnInvite;
    private String inviteUrl;
    private boolean isNewUser;
    private String couponDec;

    private ShareHelper mShareHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        setTitle(getString(R.string.share_act_title));
        setLeft("");

        initUI();
        // The request starts before initShare creates mShareHelper. The success runnable calls its
        // setters, so the helper must exist by the time that runnable runs.
        fetchInviteCode();
        initShare();
    }

    private void fetchInviteCode() {
        // The loading dialog is dismissed in both the finished and failed callbacks.
        showLoadingDialog();
        UrlRequest urlRequest = new UrlRequest("/client/invite");
        urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                final JSONObject json = request.getJsonData();
                // The "code" field defaults to -1 when missing, so only an explicit 0 counts as
                // success.
                int succ = WebUtils.getJsonInt(json, "code", -1);
                if (succ == 0) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject data = WebUtils.getJsonObject(json, "data");
                            LogUtils.d("#### fetchInviteCode=%s", data);
                            inviteUrl = WebUtils.getJsonString(data, "invite_url");
                            isNewUser = WebUtils.getJsonBoolean(data, "is_new_user", false);
                            couponDec = WebUtils.getJsonString(data, "desc");

                            JSONObject share = WebUtils.getJsonObject(data, "share");
                            // The "share" block is optional. Without it none of the ShareHelper
                            // setters run, and only the description is applied.
                            if (share != null) {
                                JSONObject wxFriend = WebUtils.getJsonObject(share, "wechat_friend");
                                String wxFriendDec = WebUtils.getJsonString(wxFriend, "desc");
                                String wxFriendTitle = WebUtils.getJsonString(wxFriend, "title");
                                JSONObject wxAll = WebUtils.getJsonObject(share, "wechat_circle");
                                String wxAllDec = WebUtils.getJsonString(wxAll, "desc");
                                String wxAllTitle = WebUtils.getJsonString(wxAll, "title");
                                JSONObject qq = WebUtils.getJsonObject(share, "qq");
                                String qqAllDec = WebUtils.getJsonString(qq, "desc");
                                String qqAllTitle = WebUtils.getJsonString(qq, "title");
                                JSONObject weibo = WebUtils.getJsonObject(share, "weibo");
                                String weiboAllDec = WebUtils.getJsonString(weibo, "desc");
                                mShareHelper.setWxFriendShareDec(wxFriendTitle, wxFriendDec);
                                mShareHelper.setWxAllShareDec(wxAllTitle, wxAllDec);
                                mShareHelper.setQQShareDec(qqAllTitle, qqAllDec);
                                // Weibo gets only a description, unlike the other three channels,
                                // which get a title and a description.
                                mShareHelper.setWeiboShareDec(weiboAllDec);


                                LogUtils.d("ddddddddd wechatFriendDec:%s wechatFriendTitle:%s  wechatAllDec:%s   wechatAllTitle:%s  qqShareDec:%s qqShareTitle:%s", wxFriendDec, wxFriendTitle, wxAllDec, wxAllTitle, qqAllDec, qqAllTitle);
                            }
                            updateUI();
                        }
                    });
                } else {
                    // A reply that arrives but carries a non-zero code gets the same no-network
                    // toast as a failed request.
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.showToast(getString(R.string.no_network_warn), 0);
                        }
                    });
                }

                // Posted whatever the code was, so the dialog closes after both success and error
                // replies.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                });
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode) {
                // Transport failure: one runnable shows the toast and closes the dialog; the
                // status code is not used.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.showToast(getString(R.string.no_network_warn), 0);
                        dismissLoadingDialog();
                    }
                });
            }
        });
        urlRequest.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void initUI() {
        btnInvite = (Button) findViewById(R.id.btn_invite_friends);
        btnInvite.setOnClickListener(this);
        tvMsg = (TextView) findViewById(R.id.tv_msg);
    }

    /**
     * An empty description leaves whatever text tvMsg already had.
     */
    private void updateUI() {
        if (LangUtils.isNotEmpty(couponDec)) {
            tvMsg.setText(couponDec);
        }
    }

    private void initShare() {
        mShareHelper = new ShareHelper(this);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(btnInvite)) {
            // An empty inviteUrl means the fetch has not succeeded yet, so the user is warned
            // instead.
            if (LangUtils.isNotEmpty(inviteUrl)) {
                mShareHelper.inviteMyFriends(inviteUrl);
            } else {
                ViewUtils.showToast(getString(R.string.share_act_warn), 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNetWorkChanged(CardSessionManager.SessionMode mode) {
        // Refetches only when coming online with no URL yet, so an already loaded URL does not
        // trigger another request.
        if (mode == CardSessionManager.SessionMode.OnLine) {
            if (LangUtils.isEmpty(inviteUrl)) {
                // Posted through ViewUtils.post rather than called directly, so fetchInviteCode
                // runs later from that queue instead of inside the status callback.
                ViewUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchInviteCode();
                    }
                });
            }
        }
    }

    @Override
    public void onSessionChanged(CardSessionManager.SessionStatus mode) {
    }

    @Override
    public void onUserInfoUpdated() {
    }

    @Override
    public void onOrdersChanged(boolean isWaitPayed) {
    }
}
