/*
 * Shows an invitation screen. On creation it asks the server for an invite link and share texts,
 * fills the message view, and passes per-channel titles and descriptions to a ShareHelper; the
 * invite button then hands the link to that helper. inviteUrl is the shared state that gates
 * sharing: while it is empty the button only warns, and a network-back-online event triggers
 * another fetch. The activity registers with EventBus in onCreate and unregisters in onDestroy.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.event.NetWorkChangedEvent;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareActivity extends BaseActivity {

    private TextView tvMsg;
    private Button btnInvite;

    private ImageView ivShareLogo;
    private ShareHelper mShareHelper;
    /**
     * Set from the response, and false when the key is missing.
     */
    private boolean isNewUser;
    /**
     * Empty until a fetch succeeds. Both onClick and the network event check it.
     */
    private String inviteUrl;
    private String couponDec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        setTitle(getString(R.string.share_act_title), true);

        initUI();
        fetchInviteCode();

        initShare();
        // Paired with unregister in onDestroy, so the event bus drops its reference to this
        // activity when it is destroyed.
        EventBus.getDefault().register(this);
    }

    /**
     * 获取邀请分享码
     */
    private void fetchInviteCode() {
        // The dialog is dismissed on both the success path and the failure path below.
        showLoadingDialog();

        UrlRequest inviteRequest = new UrlRequest("/client/invite");
        inviteRequest.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(final UrlRequest request) {
                // The response is handled in a runnable posted through ViewUtils, because it
                // writes view text and the share helper's texts.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = request.getJsonData();
                        LogUtils.d("#### fetchInviteCode=%s", data);

                        // Top-level response keys: invite_url, is_new_user (false when missing)
                        // and desc, which is the text for the message view.
                        inviteUrl = WebUtils.getJsonString(data, "invite_url");
                        isNewUser = WebUtils.getJsonBoolean(data, "is_new_user",false);
                        couponDec = WebUtils.getJsonString(data, "desc");

                        // The optional "share" object holds one sub-object per channel.
                        // wechat_friend, wechat_circle and qq each give a title and a desc; weibo
                        // gives only a desc. When "share" is absent, no share texts are passed to
                        // the helper.
                        JSONObject share = WebUtils.getJsonObject(data, "share");
                        if (share != null) {
                            JSONObject wechatFriend = WebUtils.getJsonObject(share,"wechat_friend");
                            String wechatFriendDec = WebUtils.getJsonString(wechatFriend, "desc");
                            String wechatFriendTitle = WebUtils.getJsonString(wechatFriend,"title");
                            JSONObject wechatAll = WebUtils.getJsonObject(share,"wechat_circle");
                            String wechatAllDec = WebUtils.getJsonString(wechatAll,"desc");
                            String wechatAllTitle = WebUtils.getJsonString(wechatAll,"title");
                            JSONObject qqShare = WebUtils.getJsonObject(share,"qq");
                            String qqShareDec = WebUtils.getJsonString(qqShare,"desc");
                            String qqShareTitle = WebUtils.getJsonString(qqShare,"title");
                            JSONObject weiboShare = WebUtils.getJsonObject(share,"weibo");
                            String weiboShareDec = WebUtils.getJsonString(weiboShare,"desc");

                            mShareHelper.setWxFriendShareDec(wechatFriendTitle,wechatFriendDec);
                            mShareHelper.setWxAllShareDec(wechatAllTitle,wechatAllDec);
                            mShareHelper.setQQShareDec(qqShareTitle,qqShareDec);
                            mShareHelper.setWeiboShareDec(weiboShareDec);

                            LogUtils.d("ddddddddd wechatFriendDec:%s wechatFriendTitle:%s  wechatAllDec:%s   wechatAllTitle:%s  qqShareDec:%s qqShareTitle:%s",wechatFriendDec,wechatFriendTitle,wechatAllDec,wechatAllTitle,qqShareDec,qqShareTitle);
                        }

                        updateUI();
                    }
                });

                // Dismissal is posted as its own runnable, after the one that applies the
                // response.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                });
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String message) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed request only warns and hides the dialog. inviteUrl stays empty,
                        // which lets the network event try again.
                        ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
                        dismissLoadingDialog();
                    }
                });
            }
        });

        inviteRequest.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    private void initUI() {
        ivShareLogo = (ImageView)findViewById(R.id.iv_share_logo);
        // Loading the title image falls back twice. On OutOfMemoryError it retries with
        // ViewUtils.readBitmap, and if that also runs out of memory it shows the launcher icon.
        // Other exceptions are only logged.
        try {
            ivShareLogo.setImageResource(R.drawable.image_share_act_title);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            try {
                ivShareLogo.setImageBitmap(ViewUtils.readBitmap(this, R.drawable.image_share_act_title));
            } catch (OutOfMemoryError error1) {
                error1.printStackTrace();
                ivShareLogo.setImageResource(R.mipmap.ic_launcher);
            }
        }

        btnInvite = (Button)findViewById(R.id.btn_invite_friends);
        btnInvite.setOnClickListener(this);

        tvMsg = (TextView)findViewById(R.id.tv_msg);
    }

    private void updateUI() {
        // Keeps the layout's own text when the server sent no description.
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
            // Without a link, a tap shows a warning instead of opening the share options.
            if (LangUtils.isNotEmpty(inviteUrl)) {
                mShareHelper.inviteMyFriends(inviteUrl);
            } else {
                ViewUtils.showToast(getString(R.string.share_act_warn), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 网络状态变更事件
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChangedEventMainThread(NetWorkChangedEvent event) {
        // Refetches only when the session goes online and no link has been received yet, so
        // reconnecting after a successful fetch does nothing.
        if (event.sessionMode == CardSessionManager.SessionMode.OnLine && LangUtils.isEmpty(inviteUrl)) {
            fetchInviteCode();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
