/*
 * Wraps the WeChat and QQ SDKs, plus an activity hand-off for Weibo, so one Activity can share
 * links or a local image from a bottom-sheet dialog. The constructor creates both SDK clients. The
 * setters fill per-channel titles, descriptions and the image path, which the dialog methods read
 * only when a channel icon is tapped. Each dialog puts the same share layout in its window, hides
 * the channels that do not apply, and wires every icon to one send method followed by cancelling
 * the dialog. QQ results come back as toasts through BaseUiListener, while WeChat requests are
 * only sent and no result is handled in this class.
 */
package com.dorbeza.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.activity.ShareResponseActivity;
import com.dorbeza.pay.WXUtil;
import com.dorbeza.xx.R;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.List;

public class ShareHelper {
    /**
     * Host activity used for SDK calls, resources, toasts, dialogs and starting other activities,
     * held for the helper's whole life.
     */
    private Activity mActivity;
    public static final String KEY_SHARE_URL = "url";
    public static final String KEY_SHARE_TITLE = "title";
    public static final String KEY_SHARE_DESC = "desc";
    public static final String KEY_SHARE_PENG_YOU_QUAN = "wechat_circle";
    public static final String KEY_SHARE_WEI_XIN = "wechat_friend";
    public static final String KEY_SHARE_WEI_BO = "weibo";
    public static final String KEY_SHARE_QQ = "qq";
    public static final String KEY_SHARE = "share";
    private Bitmap bitmap = null;
    /**
     * Plain file-system path of the image to share, null until setBmpPath is called; the QQ and
     * Weibo paths check it before use, while the WeChat image paths use it directly.
     */
    private String bmpPath = null;
    private IWXAPI wxApi;
    /**
     * Per-channel texts filled by the setters and read only by the private wxShare(boolean,
     * String) and shareToQQ(String); the public overloads take their texts as arguments instead.
     */
    private String wechatFriendTitle;
    private String wechatFriendDec;
    private String wechatAllTitle;
    private String wechatAllDec;
    private String qqShareTitle;
    private String qqShareDec;
    /**
     * Message for the link-dialog Weibo hand-off; when it is null, those dialogs fall back to
     * R.string.weibo_share_title.
     */
    private String weiboShareDec;
    private Tencent mTencent;
    private static final String defaultWeiboUrl = "http://www.runapp.example/";
    private static final String SHARE_IMAGE_URL = "http://cdn.runapp.example/static/images/logo.jpg";
    /**
     * Creating the SDK clients here lets every share method assume that wxApi and mTencent are
     * non-null.
     */
    public ShareHelper(Activity activity){
        mActivity = activity;
        init();
    }

    private void init(){
        // Registers the app ID on the WeChat client before any isWXAppInstalled or sendReq call;
        // the QQ client is created for the same activity.
        wxApi = WXAPIFactory.createWXAPI(mActivity, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity);
    }

    /**
     * The click handlers read these fields at tap time, so the setters only need to run before a
     * channel is tapped; unset fields leave the message title and description null.
     */
    public void setWxFriendShareDec(String title,String dec){
        wechatFriendTitle = title;
        wechatFriendDec = dec;
    }

    public void setWxAllShareDec(String title,String dec){
        wechatAllTitle = title;
        wechatAllDec = dec;
    }

    public void setQQShareDec(String title,String dec){
        qqShareTitle =title;
        qqShareDec = dec;
    }

    public void setWeiboShareDec(String weiboShareDec){
        this.weiboShareDec = weiboShareDec;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBmpPath(String bmpPath) {
        this.bmpPath = bmpPath;
    }

    /**
     * Sends a web-page card to WeChat using the texts passed in rather than the fields; only the
     * friend pair is used when bWXFriend is true, and only the moments pair otherwise.
     */
    public void wxShare(boolean bWXFriend,String url,String wechatFriendTitle,String wechatFriendDec,
                        String wechatAllTitle,String wechatAllDec){
        // Without the WeChat app installed, shows a toast and returns before anything is built.
        if(!wxApi.isWXAppInstalled()){
            Toast.makeText(mActivity,mActivity.getString(R.string.warning_for_no_weixin) ,Toast.LENGTH_LONG).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl =  url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if(bWXFriend) {
            msg.title =wechatFriendTitle;
            msg.description =wechatFriendDec;
        }else{
            msg.title =wechatAllTitle;
            msg.description =wechatAllDec;
        }
        // The thumbnail is always the launcher icon resource, whatever bmpPath names.
        Bitmap thumb = BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher_rect);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond timestamp serves as the transaction ID, so two sends within the same
        // millisecond share an ID.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // true targets a chat session (WXSceneSession) and false the moments timeline
        // (WXSceneTimeline).
        if (bWXFriend) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        wxApi.sendReq(req);
    }

    /**
     * Same flow as the public overload, but the texts come from the fields set by
     * setWxFriendShareDec and setWxAllShareDec; the dialog click handlers call this one.
     */
    private void wxShare(boolean bWXFriend, String url) {
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(mActivity, mActivity.getString(R.string.warning_for_no_weixin), Toast.LENGTH_LONG).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if (bWXFriend) {
            msg.title = wechatFriendTitle;
            msg.description = wechatFriendDec;
        } else {
            msg.title = wechatAllTitle;
            msg.description = wechatAllDec;
        }
        Bitmap thumb = BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher_rect);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if (bWXFriend) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        wxApi.sendReq(req);
    }

    /**
     * Shares a default-type QQ link card with the given texts and the fixed remote image; the
     * outcome arrives as a toast through a fresh BaseUiListener.
     */
    public void shareToQQ(String url,String qqShareTitle,String qqShareDec){
        final Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, qqShareTitle);//标题
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, qqShareDec);//摘要
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, SHARE_IMAGE_URL);
        mTencent.shareToQQ(mActivity, params, new BaseUiListener());
    }
    /**
     * QQ分享
     * @param url
     */
    private void shareToQQ(String url) {
        final Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, qqShareTitle);//标题
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, qqShareDec);//摘要
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        // The local image is added only when a path is set, and the remote image URL is put in
        // either case.
        if(bmpPath != null){
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL,bmpPath);
        }
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, SHARE_IMAGE_URL);
        mTencent.shareToQQ(mActivity, params, new BaseUiListener());
    }

    /**
     * 分享图片到qq
     */
    public void shareToQQ(){
        final Bundle params = new Bundle();
        // Image-only QQ share: no target URL or summary is sent, and when bmpPath is null the
        // bundle carries no image at all.
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
        if(bmpPath != null){
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL,bmpPath);
        }
        params.putString(QQShare.SHARE_TO_QQ_TITLE, mActivity.getString(R.string.share_img_name));
        mTencent.shareToQQ(mActivity, params, new BaseUiListener());
    }

    /**
     * 邀请商家
     * @param qqUrl
     * @param weiboUrl
     * @param weixinUrl
     * @param pyqUrl
     */
    public void inviteMerchantOrClass(final String qqUrl,final String weiboUrl,final String weixinUrl,final String pyqUrl){
        // Only the dialog title differs from inviteMyFriends with four URLs; both delegate to the
        // private five-argument version.
        String title = ViewUtils.getString(R.string.share_dialog_title_2);
        inviteMyFriends(title,qqUrl,weiboUrl,weixinUrl,pyqUrl);
    }

    /**
     * 邀请朋友
     * @param qqUrl
     * @param weiboUrl
     * @param weixinUrl
     * @param pyqUrl
     */
    public void inviteMyFriends(final String qqUrl,final String weiboUrl,final String weixinUrl,final String pyqUrl){
        String title = ViewUtils.getString(R.string.share_dialog_title);
        inviteMyFriends(title,qqUrl,weiboUrl,weixinUrl,pyqUrl);
    }

    /**
     * 邀请朋友
     *
     * @param qqUrl
     * @param weiboUrl
     * @param weixinUrl
     * @param pyqUrl
     */
    private void inviteMyFriends(String title,final String qqUrl,final String weiboUrl,final String weixinUrl,final String pyqUrl){
        // All four URLs are required; if any is empty, the method returns without showing a
        // dialog.
        if (LangUtils.isEmpty(qqUrl)||LangUtils.isEmpty(weiboUrl)||LangUtils.isEmpty(weixinUrl)||LangUtils.isEmpty(pyqUrl)){
            return;
        }
        final AlertDialog dlg = new AlertDialog.Builder(mActivity, R.style.BkgAlphaBlackDialog).create();
        // The window is sized and given the custom layout only after show(), so that content
        // replaces what AlertDialog built when it was shown.
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        // The full width is applied only when SysUtils.WIDTH is positive, with -2 (WRAP_CONTENT)
        // as the height; otherwise the dialog keeps its default size.
        if (SysUtils.WIDTH > 0) {
            dlg.getWindow().setLayout(SysUtils.WIDTH, -2);
        }
        Window window = dlg.getWindow();
        window.setContentView(R.layout.ui_share_to_friends);
        // Anchors the sheet to the bottom of the screen.
        window.setGravity(Gravity.BOTTOM);
        TextView tvTitle = (TextView) window.findViewById(R.id.tv_share_title);

        tvTitle.setText(title);
        ImageView wechat = (ImageView) window.findViewById(R.id.wechat_icon);
        ImageView wechatZone = (ImageView) window.findViewById(R.id.wechat_zone);
        ImageView qqShare = (ImageView) window.findViewById(R.id.qq_share);
        ImageView weiboShare = (ImageView) window.findViewById(R.id.weibo_share);
        LinearLayout weiboLayout = (LinearLayout) window.findViewById(R.id.four);
        // The Weibo row is hidden when the manufacturer name contains the checked string.
        if (SysUtils.MANIFACTURE_NAME.contains("Meizu")) {
            weiboLayout.setVisibility(View.GONE);
        }
        Button cancelButton = (Button) window.findViewById(R.id.cancel_share);
        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler sends first and then cancels, so the dialog also closes when the
                // install check only shows its toast.
                wxShare(true, weixinUrl);
                dlg.cancel();
            }
        });
        wechatZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxShare(false, pyqUrl);
                dlg.cancel();
            }
        });
        qqShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToQQ(qqUrl);
                dlg.cancel();
            }
        });
        weiboShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Weibo is not sent from here: the URL, message and optional image path go into a
                // Bundle under these string keys, and ShareResponseActivity is opened through
                // JumpCenter.
                Bundle bundle = new Bundle();
                bundle.putString("weibo_share_url_key", weiboUrl);
                bundle.putString("weibo_share_msg_key", weiboShareDec == null ? mActivity.getString(R.string.weibo_share_title) : weiboShareDec);
                if (LangUtils.isNotEmpty(bmpPath)) {
                    bundle.putString("weibo_share_bmp_key", bmpPath);
                }

                JumpCenter.Jump2Activity(mActivity, ShareResponseActivity.class, -1, bundle);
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
    /**
     * 邀请朋友
     *
     * @param title
     * @param weixinUrl
     * @param pyqUrl
     */
    public void shareToFriends(String title,final String weixinUrl,final String pyqUrl){
        // Only the two WeChat URLs are needed; an empty one ends the method before any dialog
        // appears.
        if ( LangUtils.isEmpty(weixinUrl)||LangUtils.isEmpty(pyqUrl)){
            return;
        }
        final AlertDialog dlg = new AlertDialog.Builder(mActivity, R.style.BkgAlphaBlackDialog).create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        if (SysUtils.WIDTH > 0) {
            dlg.getWindow().setLayout(SysUtils.WIDTH, -2);
        }
        Window window = dlg.getWindow();
        window.setContentView(R.layout.ui_share_to_friends);
        window.setGravity(Gravity.BOTTOM);
        TextView tvTitle = (TextView) window.findViewById(R.id.tv_share_title);
        tvTitle.setText(title);
        ImageView wechat = (ImageView) window.findViewById(R.id.wechat_icon);
        ImageView wechatZone = (ImageView) window.findViewById(R.id.wechat_zone);
        LinearLayout weiboLayout = (LinearLayout) window.findViewById(R.id.four);
        LinearLayout qqLayout = (LinearLayout) window.findViewById(R.id.three);
        // The QQ and Weibo rows are hidden unconditionally, so only the two WeChat icons and
        // Cancel get listeners and are shown.
        weiboLayout.setVisibility(View.GONE);
        qqLayout.setVisibility(View.GONE);
        if (SysUtils.MANIFACTURE_NAME.contains("Meizu")) {
            weiboLayout.setVisibility(View.GONE);
        }
        Button cancelButton = (Button) window.findViewById(R.id.cancel_share);
        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxShare(true, weixinUrl);
                dlg.cancel();
            }
        });
        wechatZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxShare(false, pyqUrl);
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
    /**
     * 用同一个链接分享到各平台
     * @param url
     */
    public void inviteMyFriends(final String url){
        // One URL drives all four channels, and an empty URL means no dialog.
        if ( LangUtils.isEmpty(url)){
            return;
        }
        final AlertDialog dlg = new AlertDialog.Builder(mActivity, R.style.BkgAlphaBlackDialog).create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        if (SysUtils.WIDTH > 0) {
            dlg.getWindow().setLayout(SysUtils.WIDTH, -2);
        }
        Window window = dlg.getWindow();
        window.setContentView(R.layout.ui_share_to_friends);
        window.setGravity(Gravity.BOTTOM);
        // No text is set on tv_share_title here, so the title stays as the layout defines it.
        ImageView wechat = (ImageView) window.findViewById(R.id.wechat_icon);
        ImageView wechatZone = (ImageView) window.findViewById(R.id.wechat_zone);
        ImageView qqShare = (ImageView) window.findViewById(R.id.qq_share);
        ImageView weiboShare = (ImageView) window.findViewById(R.id.weibo_share);
        LinearLayout weiboLayout = (LinearLayout) window.findViewById(R.id.four);
        if (SysUtils.MANIFACTURE_NAME.contains("Meizu")) {
            weiboLayout.setVisibility(View.GONE);
        }
        Button cancelButton = (Button) window.findViewById(R.id.cancel_share);
        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxShare(true, url);
                dlg.cancel();
            }
        });
        wechatZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxShare(false, url);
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
        weiboShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Weibo gets the same URL as the other channels; the message and image follow the
                // same rules as in the four-URL dialog.
                bundle.putString("weibo_share_url_key", url);
                bundle.putString("weibo_share_msg_key", weiboShareDec == null ? mActivity.getString(R.string.weibo_share_title) : weiboShareDec);
                if (LangUtils.isNotEmpty(bmpPath)) {
                    bundle.putString("weibo_share_bmp_key", bmpPath);
                }

                JumpCenter.Jump2Activity(mActivity, ShareResponseActivity.class, -1, bundle);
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

    /**
     * 分享图片
     */
    public void shareImage(){
        shareImage(false);
    }
    /**
     * Same bottom sheet, but every channel shares the image at bmpPath rather than a link, so
     * bmpPath should be set before a channel is tapped.
     */
    public void shareImage(boolean isFromSign){
        final AlertDialog dlg = new AlertDialog.Builder(mActivity, R.style.BkgAlphaBlackDialog).create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        if (SysUtils.WIDTH > 0) {
            dlg.getWindow().setLayout(SysUtils.WIDTH, -2);
        }
        Window window = dlg.getWindow();
        window.setContentView(R.layout.ui_share_to_friends);
        window.setGravity(Gravity.BOTTOM);
        ImageView wechat = (ImageView) window.findViewById(R.id.wechat_icon);
        ImageView wechatZone = (ImageView) window.findViewById(R.id.wechat_zone);
        ImageView qqShare = (ImageView) window.findViewById(R.id.qq_share);
        ImageView weiboShare = (ImageView) window.findViewById(R.id.weibo_share);
        LinearLayout weiboLayout = (LinearLayout) window.findViewById(R.id.four);
        LinearLayout qqLayout = (LinearLayout) window.findViewById(R.id.three);
        View palceView = window.findViewById(R.id.five);
        // When isFromSign is true, the QQ and Weibo rows are hidden, the R.id.five view is made
        // visible and the manufacturer check is skipped; otherwise only that check can hide Weibo.
        if(isFromSign){
            weiboLayout.setVisibility(View.GONE);
            qqLayout.setVisibility(View.GONE);
            palceView.setVisibility(View.VISIBLE);
        }else if (SysUtils.MANIFACTURE_NAME.contains("Meizu")) {
            weiboLayout.setVisibility(View.GONE);
        }
        Button cancelButton = (Button) window.findViewById(R.id.cancel_share);
        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true goes through WeChat's share-image activity and false through the SDK as a
                // timeline image; see sendImgToWX.
                sendImgToWX(true);
                dlg.cancel();
            }
        });
        wechatZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendImgToWX(false);
                dlg.cancel();
            }
        });
        qqShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The no-argument shareToQQ sends only the local image, titled with
                // R.string.share_img_name.
                shareToQQ();
                dlg.cancel();
            }
        });
        weiboShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendImgToSina();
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

    /**
     * Weibo image share: the link is always defaultWeiboUrl and the message is the image-title
     * string, ignoring weiboShareDec; the image path is added only when it is non-empty.
     */
    public void sendImgToSina() {

        Bundle bundle = new Bundle();
        bundle.putString("weibo_share_url_key", defaultWeiboUrl);
        bundle.putString("weibo_share_msg_key", mActivity.getString(R.string.weibo_share_image_title));
        if (LangUtils.isNotEmpty(bmpPath)) {
            bundle.putString("weibo_share_bmp_key", bmpPath);
        }

        JumpCenter.Jump2Activity(mActivity, ShareResponseActivity.class, -1, bundle);
    }


    /**
     * The friend branch starts WeChat's share-image activity directly with an explicit Intent, and
     * the other branch builds an SDK image message.
     */
    public void sendImgToWX(boolean bWXFriend){
        if(bWXFriend){//朋友
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            String path=bmpPath;
            // setFlags replaces any flags already on the Intent with FLAG_ACTIVITY_NEW_TASK and
            // FLAG_GRANT_READ_URI_PERMISSION.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ComponentName cop = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            shareIntent.setComponent(cop);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://" + path)); //指定其中的某一张路径的图片
            mActivity.startActivity(shareIntent);
        }else {
            WXImageObject imgObj = new WXImageObject();
            // The SDK message refers to the full image by path, and only the thumbnail bytes are
            // embedded.
            imgObj.setImagePath(bmpPath);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // Decodes the full image only to build a 100x100 thumbnail, which does not keep the
            // aspect ratio. The full bitmap is recycled right away unless scaling returned it as
            // the thumbnail.
            Bitmap bmp = BitmapFactory.decodeFile(bmpPath);
            // If the file cannot be decoded, the method returns without sending anything.
            if (bmp == null) {
                return;
            }
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
            if (thumbBmp != bmp) {
                bmp.recycle();
            }
            // thumbData holds the scaled thumbnail as bytes produced by WXUtil.bmpToByteArray.
            msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);

            msg.title = mActivity.getString(R.string.share_img_name);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The "img" prefix separates image transaction IDs from the plain timestamps used by
            // the link shares.
            req.transaction = "img" + String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // Inside this branch bWXFriend is false, so the request targets the timeline.
            if (bWXFriend) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }

            wxApi.sendReq(req);
        }
    }

    /**
     * 分享到好友
     */
    private void shareToFriend() {
        // Starts WeChat's share-image activity for bmpPath via Uri.fromFile; new File(null) throws
        // NullPointerException, so bmpPath must be set first.
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        intent.setComponent(componentName);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(bmpPath)));
        mActivity.startActivity(intent);
    }


    /**
     * 分享到朋友圈
     */
    private void shareToTimeLine() {
        // Like shareToFriend, but targets the timeline share activity.
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(componentName);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(bmpPath)));

        intent.setType("image/*");
        mActivity.startActivity(intent);
    }

    /**
     * 分享条目
     * @param type
     */
    private void initShareIntent(String type) {
        // Picks the first activity accepting an image ACTION_SEND whose lowercased package or
        // class name contains type; only the names are lowercased, so type "mail" matches package
        // com.example.mail while "Mail" matches nothing.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        PackageManager pm = mActivity.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            boolean have = false;
            for (ResolveInfo info : resInfo) {
                LogUtils.d("dddddddddd info.activityInfo.packageName:%s info.activityInfo:%s",info.activityInfo.packageName,info.activityInfo);
                if (info.activityInfo.packageName.toLowerCase().contains(type)
                        || info.activityInfo.name.toLowerCase().contains(type)) {
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(bmpPath)));
                    share.setPackage(info.activityInfo.packageName);
                    have = true;
                    break;
                }
            }
            // An empty result or no match returns silently; otherwise the Intent, pinned to the
            // matched package, is shown in a chooser titled Select.
            if (!have)
                return;
            mActivity.startActivity(Intent.createChooser(share, "Select"));
        }
    }


    /**
     * Takes the title and description directly, with the same install check, launcher thumbnail
     * and scene choice as the other wxShare overloads.
     */
    private void wxShare(boolean bWXFriend, String url,String title,String desc) {
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(mActivity, mActivity.getString(R.string.warning_for_no_weixin), Toast.LENGTH_LONG).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        Bitmap thumb = BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher_rect);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if (bWXFriend) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        wxApi.sendReq(req);
    }

    /**
     * Maps the three QQ SDK outcomes to toasts on the host activity; each shareToQQ call passes a
     * new instance.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            Toast.makeText(mActivity, mActivity.getString(R.string.send_done), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(UiError e) {
            Toast.makeText(mActivity, mActivity.getString(R.string.send_failed), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(mActivity, mActivity.getString(R.string.send_canceled), Toast.LENGTH_LONG).show();
        }
    }
}
