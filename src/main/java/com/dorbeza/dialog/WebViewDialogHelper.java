/*
 * Builds and shows a dialog that hosts a WebView, then turns links clicked in its page into app
 * navigation. Callers set the url, inline data and size ratio through the setters, then call
 * showWebViewDialog, which reads those fields once to size and fill a new dialog. The inner client
 * intercepts each navigation. Links with the custom scheme are read as a command taken from the
 * host, with arguments in the query string, and sent to app screens, main-activity tabs, a share
 * helper or a JavaScript callback. Other links reload in the same WebView. The webViewDialog field
 * is shared: showWebViewDialog writes it, and the client dismisses it after every scheme command
 * except the device-id request.
 */
package com.dorbeza.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.ShareActivity;
import com.dorbeza.activity.circle.CircleActivity;
import com.dorbeza.activity.circle.CommentListActivity;
import com.dorbeza.activity.circle.MessagePostActivity;
import com.dorbeza.activity.circle.MessagePostEmptyActivity;
import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.activity.pay.BuyCardActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardActivityManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.ShowNickNameDlgHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.WebViewDialog;
import com.dorbeza.xx.R;

import java.util.Date;

public class WebViewDialogHelper {

    /**
     * Context given at construction; it builds the dialog and supplies string resources, and the
     * invite and nickname paths cast it to Activity and BaseActivity, so those commands need an
     * activity here.
     */
    private Context mContext;

    /**
     * Command names the page can send as the link host; each is matched with equals against
     * uri.getHost(). They are public non-final statics, so reassigning one changes which host
     * triggers its branch.
     */
    public static String WEB_VIEW_JUMP_TAB_ORDER = "order"; // 切换到我的课程
    public static String WEB_VIEW_JUMP_TAB_FIT = "gymlist"; // 点开我的健身房
    public static String WEB_VIEW_JUMP_MERCHANT_INFO = "gym"; // 打开某个gym的详情页
    public static String WEB_VIEW_JUMP_CLASS_INFO = "class"; // 打开某个class的详情页
    public static String WEB_VIEW_JUMP_CARD_CIRCLE = "circle"; // 点击某张卡的动态
    public static String WEB_VIEW_JUMP_LOGIN = "login"; // 跳转到登录界面
    public static String WEB_VIEW_GET_DEVICE_ID = "device"; // 获取device_id
    public static String WEB_VIEW_JUMP_BUY_CARD = "purchase"; // 跳转到买卡界面
    public static String WEB_VIEW_JUMP_SHARE = "share"; // 跳转到分享界面
    public static String WEB_VIEW_CLOSE = "close";  // 关闭webview

    public static String WEB_VIEW_JUMP_MESG_POST_INVITE = "invitegym";  // 跳转到邀请发布动态页面
    public static String WEB_VIEW_JUMP_CIRCLE_DETAILS = "circledetails";  // 跳转到某个圈子的详情页
    public static String WEB_VIEW_JUMP_INVITE = "inviteothers";  // 跳转到邀请有优惠页面

    public static String WEB_VIEW_JUMP_POST = "publishcircle";  // 跳转到发布动态页面
    public static String WEB_VIEW_JUMP_GYM_COMMENT = "comment";  // 跳转到该gym的评论页面
    public static String WEB_VIEW_JUMP_INVITE_CHECKIN = "invitecheckin";  // 跳转到打开健身房签到页面


    // data
    private String url;
    /**
     * Inline content for the dialog; null when unset or empty, which makes showWebViewDialog skip
     * it.
     */
    private String loadData;
    /**
     * Written by showWebViewDialog and dismissed by the client, so it holds the most recently
     * shown dialog.
     */
    WebViewDialog webViewDialog;
    /**
     * Width divided by height; -1.0 means unset, and height then falls back to a share of
     * SysUtils.HEIGHT.
     */
    double proportion = -1.0;



    public WebViewDialogHelper (Context context) {
        this.mContext = context;
    }

    /**
     * Empty input is stored as null, so a later isNotEmpty check leaves the dialog's url
     * untouched.
     */
    public void setUrl (String d) {
        if( LangUtils.isEmpty(d) ){
            this.url = null;
        }else{
            this.url = d;
        }
    }

    /**
     * Same empty-to-null rule as setUrl; when both are set, the url is passed to the dialog before
     * the data.
     */
    public void setLoadData (String d) {
        if( LangUtils.isEmpty(d) ){
            this.loadData = null;
        }else{
            this.loadData = d;
        }
    }

    public void setLenWidthRatio (String d){
        // Text that does not parse gives the -1.0 fallback, which keeps the default height mode;
        // "1.4" gives a ratio of 1.4.
        this.proportion = LangUtils.parseDouble(d, -1.0);
    }

    /**
     * Call after the setters. Each call creates a new dialog and replaces webViewDialog.
     */
    public void showWebViewDialog () {
        // The application context is used only to look up the background color.
        Context context = CardManager.getApplicationContext();

        webViewDialog = new WebViewDialog(mContext);

        WindowManager.LayoutParams lp = webViewDialog.getWindow().getAttributes();
        lp.width = ViewUtils.rp(280);

        // Height follows the ratio, e.g. a width of 560 px with ratio 1.4 gives (int)(560 / 1.4) =
        // 400 px.
        if (proportion != -1.0){
            lp.height = (int) ((double)lp.width/proportion);
        }else{
            // Without a ratio, height is 70% of SysUtils.HEIGHT, e.g. 1920 gives 1344.
            lp.height = (int) ( SysUtils.HEIGHT * 0.7);
        }

        // The edited params take effect only once they are written back to the window.
        webViewDialog.getWindow().setAttributes(lp);
        if ( LangUtils.isNotEmpty(url) ){
            webViewDialog.setAdData(url);
        }
        if ( LangUtils.isNotEmpty(loadData) ){
            webViewDialog.setLoadData(loadData);
        }
        if (proportion != -1.0){
            webViewDialog.setLenWidthRatio(proportion);
        }
        WebView mWebView = webViewDialog.getWebView();
        // Transparent background, so areas the page leaves unpainted do not show the WebView's
        // default white.
        mWebView.setBackgroundColor(context.getResources().getColor(R.color.transparency));
        // Routes link clicks in the page through the command handler below.
        mWebView.setWebViewClient(new MyCustomWebViewClient());

        webViewDialog.show();
    }

    /**
     * Non-static inner class, so it reads the helper's mContext and webViewDialog.
     */
    public class MyCustomWebViewClient extends WebViewClient {
        // Handles "xxkuaipao://<command>" links from the page;
        // any other url is loaded in the same webview

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The foreground activity is the launch origin for most jumps. With none, the url is
            // swallowed by returning true and the dialog stays open.
            Activity parentActivity = CardActivityManager.getActiveActivity();
            if ( parentActivity == null ) {
                return true;
            }

            LogUtils.d("2525 webview url:%s", url);
            Uri uri = Uri.parse(url);
            LogUtils.d("2525 webview uri.getScheme():%s uri.getHost():%s",
                    uri.getScheme(), uri.getHost());

            if ( uri.getScheme().equals("xxkuaipao") ){
                String command = uri.getHost();

                // One Bundle shared by the branches; those that fill it clear it first.
                Bundle extras = new Bundle();

                if( command.equals(WEB_VIEW_CLOSE) ){
                    if(webViewDialog != null){
                        webViewDialog.dismiss();
                    }
                }else if( command.equals(WEB_VIEW_JUMP_TAB_ORDER) ) {
                    // If MainActivity is in front, only its tab changes. Otherwise MainActivity is
                    // launched, the active activity is read again, and the tab is switched only if
                    // that is now a MainActivity.
                    if( parentActivity != null  && parentActivity instanceof MainActivity ) {
                        ((MainActivity) parentActivity).setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_HOME);
                    } else {
                        JumpCenter.Jump2Activity(parentActivity, MainActivity.class, -1, null);
                        parentActivity = CardActivityManager.getActiveActivity();
                        if ( parentActivity instanceof MainActivity ) {
                            ((MainActivity) parentActivity).setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_HOME);
                        }
                    }
                }else if( command.equals(WEB_VIEW_JUMP_TAB_FIT) ){
                    // The gym-list command selects the same home tab as the order command.
                    if( parentActivity != null  && parentActivity instanceof MainActivity ) {
                        ((MainActivity) parentActivity).setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_HOME);
                    } else {
                        JumpCenter.Jump2Activity(parentActivity, MainActivity.class, -1, null);
                        parentActivity = CardActivityManager.getActiveActivity();
                        if ( parentActivity instanceof MainActivity ) {
                            ((MainActivity) parentActivity).setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_HOME);
                        }
                    }

                }else if( command.equals(WEB_VIEW_JUMP_MERCHANT_INFO) ){
                    extras.clear();
                    // A missing or unparsable gym_id becomes 0.
                    long merchantId = LangUtils.parseLong( uri.getQueryParameter("gym_id"), 0L);
                    extras.putLong("single_card_merchant_id", merchantId);
                    JumpCenter.Jump2Activity(parentActivity, MerchantActivity.class, -1, extras);
                }else if( command.equals(WEB_VIEW_JUMP_CLASS_INFO) ){
                    extras.clear();
                    // Passed as a raw string, so it is null when the link has no class_id.
                    String classId = uri.getQueryParameter("class_id");
                    extras.putString("single_card_class_id", classId);
                    // The class screen opens with the current date selected.
                    extras.putSerializable("card_merchant_select_date", new Date());
                    JumpCenter.Jump2Activity(parentActivity, ClassInfoActivity.class, -1, extras);
                }else if( command.equals(WEB_VIEW_JUMP_CARD_CIRCLE) ){
                    // Same launch-then-switch flow as the order command, but on the circle tab.
                    if( parentActivity != null  && parentActivity instanceof MainActivity ) {
                        ((MainActivity) parentActivity).setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_CIRCLE);
                    } else {
                        JumpCenter.Jump2Activity(parentActivity, MainActivity.class, -1, null);
                        parentActivity = CardActivityManager.getActiveActivity();
                        if ( parentActivity instanceof MainActivity ) {
                            ((MainActivity) parentActivity).setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_CIRCLE);
                        }
                    }
                }else if( command.equals(WEB_VIEW_JUMP_LOGIN) ) {
                    JumpCenter.Jump2Activity(parentActivity, PhoneConfirmActivity.class, -1, null);
                }else if( command.equals(WEB_VIEW_GET_DEVICE_ID) ) {
                    // compose javascript expression with function name and its parameter(s)
                    // and then load the url with this javascript expression by appending
                    // its content to append to "javascript:"
                    view.loadUrl(String.format("javascript:setDevice(%s)", JSONObject.toJSONString(SysUtils.TELE_DEVICE_ID)));
                    // Returning here skips the dismissal below, so the page stays open to receive
                    // the id; toJSONString quotes and escapes the id so it forms a valid
                    // JavaScript string argument.
                    return true;
                }else if( command.equals(WEB_VIEW_JUMP_BUY_CARD) ){
                    extras.clear();
                    // The buy screen's title comes from a string resource, not from the link.
                    extras.putString("title_key", mContext.getString(R.string.buy_card_now));
                    JumpCenter.Jump2Activity(parentActivity, BuyCardActivity.class, -1, extras);
                }else if( command.equals(WEB_VIEW_JUMP_SHARE) ){
                    // xxkuaipao://share?dict={"invite_url":...,"desc":...,"share":{"wechat_friend":{"title","desc"},"wechat_circle":{...},"qq":{...},"sms":{...},"weibo":{...}}}
                    String uriStr = uri.getQueryParameter("dict");

                    // The dict parameter is a JSON object holding the invite link and per-channel
                    // titles and descriptions.
                    JSONObject uriJson = WebUtils.parseJsonObject(uriStr);

                    // The single invite_url fills all four link arguments of
                    // inviteMerchantOrClass.
                    String invite_url = WebUtils.getJsonString(uriJson, "invite_url");
                    WebUtils.getJsonString(uriJson, "desc");

                    JSONObject share = WebUtils.getJsonObject(uriJson, "share");

                    JSONObject wx = WebUtils.getJsonObject(share, "wechat_friend");
                    String wxTitle = WebUtils.getJsonString(wx, "title");
                    String wxDesc = WebUtils.getJsonString(wx, "desc");

                    JSONObject wxZone = WebUtils.getJsonObject(share, "wechat_circle");
                    String wxZoneTitle = WebUtils.getJsonString(wxZone, "title");
                    String wxZoneDesc = WebUtils.getJsonString(wxZone, "desc");

                    JSONObject qq = WebUtils.getJsonObject(share, "qq");
                    String qqTitle = WebUtils.getJsonString(qq, "title");
                    String qqDesc = WebUtils.getJsonString(qq, "desc");

                    JSONObject sms = WebUtils.getJsonObject(share, "sms");
                    WebUtils.getJsonString(sms, "title");
                    WebUtils.getJsonString(sms, "desc");

                    JSONObject sina = WebUtils.getJsonObject(share, "weibo");
                    String sinaTitle = WebUtils.getJsonString(sina, "title");
                    String sinaDesc = WebUtils.getJsonString(sina, "desc");

                    // Share targets are launched from the foreground activity, not from mContext.
                    ShareHelper mShareHelper = new ShareHelper( parentActivity );
                    mShareHelper.setWxFriendShareDec(wxTitle, wxDesc);
                    mShareHelper.setWxAllShareDec(wxZoneTitle, wxZoneDesc);
                    mShareHelper.setQQShareDec(qqTitle, qqDesc);
                    // Weibo takes one text made of the title and description on separate lines,
                    // e.g. "Title\nDesc".
                    mShareHelper.setWeiboShareDec( sinaTitle +"\n"+ sinaDesc);
                    mShareHelper.inviteMerchantOrClass(invite_url, invite_url, invite_url, invite_url);
                }else if( command.equals(WEB_VIEW_JUMP_MESG_POST_INVITE) ){
                    extras.clear();

                    long gymId = LangUtils.parseLong(uri.getQueryParameter("gym_id"), 0L);
                    String gymName = uri.getQueryParameter("gym_name");
                    int orderId = LangUtils.parseInt(uri.getQueryParameter("order_id"), 0);
                    int courseType = LangUtils.parseInt(uri.getQueryParameter("course_type"), 0);

                    // Without a nickname, the nickname dialog receives the gym arguments instead
                    // of the post screen opening.
                    if( LangUtils.isEmpty(CardManager.getCardUser().getNickname()) ){
                        new ShowNickNameDlgHelper((BaseActivity)mContext).showNicknameDialog(gymId, gymName, orderId, courseType, 0);
                    }else {
                        // msy_type picks the post screen's mode: 0 here, 1 for the check-in invite
                        // and 2 for a plain post.
                        extras.putInt("msy_type", 0);
                        extras.putLong("msg_gym_id", gymId);
                        extras.putString("msg_gym_name", gymName);
                        extras.putInt("msg_order_id", orderId);
                        extras.putInt("msg_course_type", courseType);
                        JumpCenter.Jump2Activity(parentActivity, MessagePostActivity.class, -1, extras);

                    }
                }else if( command.equals(WEB_VIEW_JUMP_CIRCLE_DETAILS) ){
                    extras.clear();
                    // A missing message_id is passed on as 0.
                    long messageId = LangUtils.parseLong(uri.getQueryParameter("message_id"), 0L);

                    extras.putLong("unread_msg_id", messageId);
                    JumpCenter.Jump2Activity(parentActivity, CircleActivity.class, -1, extras);

                }else if( command.equals(WEB_VIEW_JUMP_INVITE) ){
                    // This branch starts from mContext, not the foreground activity: it opens
                    // login when there is no session and the share screen otherwise.
                    if( !CardSessionManager.getSessionManager().isLogin() ) {
                        Intent i = new Intent(mContext, PhoneConfirmActivity.class);
                        mContext.startActivity(i);
                    }else{
                        JumpCenter.Jump2Activity((Activity)mContext, ShareActivity.class, -1, null);
                    }

                }else if ( command.equals(WEB_VIEW_JUMP_POST) ){
                    extras.clear();
                    extras.putInt("msy_type", 2);

                    extras.putBoolean("msg_go_to_select_pics", true);

                    // Passes request code 1124 where every other jump passes -1.
                    JumpCenter.Jump2Activity(parentActivity, MessagePostEmptyActivity.class,
                            1124, extras);

                }else if ( command.equals(WEB_VIEW_JUMP_GYM_COMMENT) ){
                    extras.clear();
                    // gym_id is parsed as an int here, unlike the long used by the gym-detail
                    // branch; 0 if missing.
                    int merchantId = LangUtils.parseInt(uri.getQueryParameter("gym_id"), 0);
                    extras.putInt("publish_comment_merchant_id", merchantId);
                    JumpCenter.Jump2Activity(parentActivity, CommentListActivity.class, -1, extras);
                }else if ( command.equals(WEB_VIEW_JUMP_INVITE_CHECKIN) ){
                    extras.clear();

                    long gymId = LangUtils.parseLong(uri.getQueryParameter("gym_id"), 0L);
                    String gymName = uri.getQueryParameter("gym_name");
                    int orderId = LangUtils.parseInt(uri.getQueryParameter("order_id"), 0);
                    int courseType = LangUtils.parseInt(uri.getQueryParameter("course_type"), 0);

                    // Same extras as the invite-post branch with mode 1, and no nickname check.
                    extras.putInt("msy_type", 1);
                    extras.putLong("msg_gym_id", gymId);
                    extras.putString("msg_gym_name", gymName);
                    extras.putInt("msg_order_id", orderId);
                    extras.putInt("msg_course_type", courseType);
                    JumpCenter.Jump2Activity(parentActivity, MessagePostActivity.class, -1, extras);

                }

                // Reached by every scheme command except the device-id request, including
                // unrecognized ones, so the dialog always closes after a command.
                webViewDialog.dismiss();

            }else {
                // Non-scheme links replace the current page inside the dialog.
                view.loadUrl(url);
            }
            // True tells the WebView that navigation was handled here, so it does not load the url
            // itself.
            return true;
        }
    }
}
