/*
 * Share screen for users whose card has zero or fewer remaining days. It fetches an invite link,
 * and the user can then either buy a card or share the link to WeChat (a friend chat or the
 * timeline) or to QQ from a bottom dialog. Each onResume checks the session user and sends anyone
 * without a user, or with remaining days above zero, to ShareActivity and closes this screen. The
 * buttons get their listeners only after a successful fetch. The WeChat and QQ SDK handles are
 * created in initShare, and QQ results reach BaseUiListener through onActivityResult.
 */
package com.dorbeza.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.pay.BuyCardActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.event.NetWorkChangedEvent;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareAuthorityActivity extends BaseActivity {
    private Button btnShare;
    private Button btnToBuy;
    private boolean isNewUser;
    /**
     * Set only from a successful response. The share button does nothing while it is empty, and
     * the network event refetches.
     */
    private String inviteUrl;

    /**
     * SDK handles created in initShare. wxApi is used by wxShare; mTencent is used by shareToQQ
     * and onActivityResult.
     */
    private IWXAPI wxApi;
    private Tencent mTencent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_authority);
        setTitle(getString(R.string.share_warn_title), true);

        fetchInviteCode();
        initShare();

        EventBus.getDefault().register(this);
    }

    private void fetchInviteCode() {
        showLoadingDialog();

        UrlRequest inviteRequest = new UrlRequest("/client/invite");
        inviteRequest.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {

                final JSONObject json = request.getJsonData();
                // Unlike ShareActivity, this response is an envelope: "code" must be 0, and the
                // fields live under "data". A missing code reads as -1, so for example a finished
                // request with code 3 or no code still shows the network warning.
                int succ = WebUtils.getJsonInt(json,"code",-1);
                if (succ == 0) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject data = WebUtils.getJsonObject(json,"data");

                            inviteUrl = WebUtils.getJsonString(data, "invite_url");
                            isNewUser = WebUtils.getJsonBoolean(data, "is_new_user",false);

                            // The buttons get their click listeners here, so they stay inert until
                            // a fetch succeeds. A later successful refetch runs this again and
                            // just reassigns the same listeners.
                            initUI();
                        }
                    });
                } else{
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
                        }
                    });
                }

                // Dismissal runs whether the code was 0 or not.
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
                        ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
                        dismissLoadingDialog();
                    }
                });
            }
        });

        inviteRequest.start();
    }

    private void initUI() {
        btnToBuy = (Button) findViewById(R.id.btn_buy);
        btnToBuy.setOnClickListener(this);
        btnShare = (Button) findViewById(R.id.btn_share);
        btnShare.setOnClickListener(this);
    }

    private void initShare() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        wxApi.registerApp("YOUR_WX_APP_ID");

        // If the QQ instance cannot be created, the user gets a toast and mTencent is left
        // unassigned.
        try {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        } catch (Exception e) {
            ViewUtils.showToast("qq 分享的app_id不对", Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
        // A missing user, or one with days left (for example 5), is sent to ShareActivity; only
        // users with 0 or negative days stay. This check runs on every resume, so it also applies
        // on return from BuyCardActivity.
        if (cardUser == null || cardUser.getRamainDays() > 0) {
            JumpCenter.Jump2Activity(this,ShareActivity.class,-1,null);
            finish();
        }
    }

    private void inviteMyFriends(final String url) {

        // show() comes before the window content is set, because AlertDialog installs its own
        // layout when first shown, and that would replace any content set earlier.
        final AlertDialog dlg = new AlertDialog.Builder(this, R.style.BkgAlphaBlackDialog).create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);

        // A positive SysUtils.WIDTH becomes the dialog width, with -2 meaning wrap-content height.
        // Otherwise the window keeps its default size.
        int width = SysUtils.WIDTH;
        if (width > 0) {
            dlg.getWindow().setLayout(width, -2);
        }

        Window window = dlg.getWindow();
        window.setContentView(R.layout.ui_share_to_friends);
        window.setGravity(Gravity.BOTTOM);

        // 设置控件
        ImageView wechat = (ImageView) window.findViewById(R.id.wechat_icon);
        ImageView wechatZone =  (ImageView) window.findViewById(R.id.wechat_zone);
        ImageView qqShare =  (ImageView) window.findViewById(R.id.qq_share);
        Button cancelButton = (Button) window.findViewById(R.id.cancel_share);
        // Each option shares the same url and then cancels the dialog. The wechat icon passes true
        // (friend chat) and wechatZone passes false (timeline).
        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxShare(true,url);
                dlg.cancel();
            }
        });
        wechatZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               wxShare(false,url);
                dlg.cancel();
            }
        });
        qqShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToQQ(url);

                dlg.cancel();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });
    }

    private void shareToQQ(String url) {
        final Bundle params = new Bundle();
        // Default QQ share type with a title, a summary and the target link. The outcome comes
        // back through BaseUiListener.
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, getString(R.string.wx_qq_share_title2));
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY,  getString(R.string.wx_qq_share_dec2));
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL,  url);

        mTencent.shareToQQ(this, params, new BaseUiListener());
    }

    /**
     * 微信分享
     *
     * @param session  true：好友，false：朋友圈
     * @param shareUrl 分享的链接url（必填）
     */
    private void wxShare(boolean session, String shareUrl) {
        // Without the WeChat app installed nothing is sent, and the user sees a long toast.
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, getString(R.string.warning_for_no_weixin), Toast.LENGTH_LONG).show();
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // Friend chat and timeline get different titles but the same description and the same
        // launcher thumbnail.
        if (session) {
            msg.title = getString(R.string.wx_qq_share_title2);
        } else {
            msg.title = getString(R.string.wx_all_share_title);
        }
        msg.description = getString(R.string.wx_qq_share_dec2);
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_rect);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        // The current time in milliseconds serves as the transaction id, so successive requests
        // carry different ids.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if (session) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        wxApi.sendReq(req);
    }

    /**
     * 网络状态变更事件
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChangedEventMainThread(NetWorkChangedEvent event) {
        // Same rule as ShareActivity: refetch on going online only while no link has arrived yet.
        if (event.sessionMode == CardSessionManager.SessionMode.OnLine && LangUtils.isEmpty(inviteUrl)) {
            fetchInviteCode();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(btnToBuy)) {
            JumpCenter.Jump2Activity(this, BuyCardActivity.class, -1, null);
        } else if (v.equals(btnShare)) {
            // Tapping share before a link exists does nothing.
            if (LangUtils.isNotEmpty(inviteUrl)) {
                inviteMyFriends(inviteUrl);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the QQ SDK deliver the share outcome to the listener passed
        // in shareToQQ.
        mTencent.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns each QQ share outcome into a long toast: cancelled, done or failed.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onCancel() {
            Toast.makeText(ShareAuthorityActivity.this, getString(R.string.send_canceled), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onComplete(Object response) {
            Toast.makeText(ShareAuthorityActivity.this, getString(R.string.send_done), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(UiError error) {
            Toast.makeText(ShareAuthorityActivity.this, getString(R.string.send_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
