/*
 * Hosts a WebView that acts as an in-app browser for the URL passed in the starting Intent's "url"
 * extra. onCreate inflates the layout and reads the extra. It then sets up the WebView with
 * JavaScript, DOM storage, blocked mixed content and a bridge object named xxkuaipaoClient.
 * MyWebViewClient intercepts every navigation. Links with the xxkuaipao scheme are treated as
 * commands, and their host picks a screen to open through JumpCenter; any other URL loads in the
 * same WebView. Page start and finish show and hide a loading dialog and update the title, and the
 * Back key steps through the WebView history before leaving the activity.
 */
package com.dorbeza.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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
import com.dorbeza.dialog.WebViewDialogHelper;
import com.dorbeza.manager.CardActivityManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.xx.R;

import java.util.Date;

/**
 * 内部浏览器
 *
 */
public class CardWebActivity extends BaseActivity {

    private WebView mWebView;
    /**
     * Start URL from the Intent; it stays null when the extra is missing, and then nothing is
     * loaded.
     */
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        mWebView = (WebView)findViewById(R.id.web_view);
        setTitle("",true);
        // initPageParam must run before initWebView, because initWebView reads mUrl to decide what
        // to load.
        initPageParam();
        initWebView();
    }

    private void initPageParam(){
        Intent intent = getIntent();
        if(intent != null){
            mUrl = intent.getStringExtra("url");
        }
    }

    @Override
    protected void onPause() {
        // Hides the loading dialog so it is not left showing when the activity leaves the
        // foreground while a page is still loading.
        dismissLoadingDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;
        // Back first steps through the WebView history; only when there is no earlier page does
        // the key go to the superclass handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()){
            mWebView.goBack();
            result = true;
        }else{
            result = super.onKeyDown(keyCode,event);
        }
        return result;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(){

        // The cache, including disk files because of the true argument, is cleared each time the
        // activity is created, so pages are fetched fresh.
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);

        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, http subresources on an https page are blocked.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Page scripts can call the XXDorbezaJavaScript methods through the global name
        // xxkuaipaoClient.
        mWebView.addJavascriptInterface(new XXDorbezaJavaScript(this), "xxkuaipaoClient");

        // Loading happens only after the clients and the bridge are set, so the first page already
        // uses them.
        if(LangUtils.isNotEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Commands act on whichever activity is in front, which is not necessarily this one.
            Activity activeActivity = CardActivityManager.getActiveActivity();
            Uri uriInfo = Uri.parse(url);
            String scheme = uriInfo.getScheme();
            if (scheme.equals("xxkuaipao")) {
                // With no active activity, a command URL is dropped and nothing happens.
                if (activeActivity != null) {
                    String action = uriInfo.getHost();
                    MainActivity mainActivity;
                    Bundle reqParams = new Bundle();
                    // Each action constant is compared in turn; an action that matches no branch
                    // does nothing.
                    if (action.equals(WebViewDialogHelper.WEB_VIEW_CLOSE)) {
                        //关闭页面：不做处理
                    } else if (action.equals(WebViewDialogHelper.WEB_VIEW_JUMP_TAB_ORDER)) {
                        if (activeActivity instanceof MainActivity) {
                            mainActivity = (MainActivity) activeActivity;
                            mainActivity.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_HOME);
                        } else {
                            // When MainActivity is not in front, it is started and the active
                            // activity is read again; the tab is switched only if that lookup
                            // already returns a MainActivity.
                            JumpCenter.Jump2Activity(activeActivity, MainActivity.class, -1, null);
                            activeActivity = CardActivityManager.getActiveActivity();
                            if (activeActivity instanceof MainActivity) {
                                mainActivity = (MainActivity) activeActivity;
                                mainActivity.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_HOME);
                            }
                        }
                    } else if (action.equals(WebViewDialogHelper.WEB_VIEW_JUMP_TAB_FIT)) {
                        if (activeActivity instanceof MainActivity) {
                            mainActivity = (MainActivity) activeActivity;
                            mainActivity.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_HOME);
                        } else {
                            JumpCenter.Jump2Activity(activeActivity, MainActivity.class, -1, null);
                            activeActivity = CardActivityManager.getActiveActivity();
                            if (activeActivity instanceof MainActivity) {
                                mainActivity = (MainActivity) activeActivity;
                                mainActivity.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_HOME);
                            }
                        }
                    } else if (action.equals(WebViewDialogHelper.WEB_VIEW_JUMP_MERCHANT_INFO)) {
                        reqParams.clear();
                        // A missing or unparsable gym_id becomes 0 through the default argument.
                        long merchantId = LangUtils.parseLong(uriInfo.getQueryParameter("gym_id"), 0L);
                        //场馆id
                        reqParams.putLong("single_card_merchant_id", merchantId);
                        JumpCenter.Jump2Activity(activeActivity, MerchantActivity.class, -1, reqParams);
                    } else if (action.equals(WebViewDialogHelper.WEB_VIEW_JUMP_CLASS_INFO)) {
                        reqParams.clear();
                        // class_id is passed on as a string, which is null when the parameter is
                        // absent; the current date is sent as the selected date.
                        String classID = uriInfo.getQueryParameter("class_id");
                        reqParams.putString("single_card_class_id", classID);
                        reqParams.putSerializable("card_merchant_select_date", new Date());
                        JumpCenter.Jump2Activity(activeActivity, ClassInfoActivity.class, -1, reqParams);
                    } else if (action.equals(WebViewDialogHelper.WEB_VIEW_JUMP_CARD_CIRCLE)) {
                        if (activeActivity instanceof MainActivity) {
                            mainActivity = (MainActivity) activeActivity;
                            mainActivity.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_CIRCLE);
                        } else {
                            JumpCenter.Jump2Activity(activeActivity, MainActivity.class, -1, null);
                            activeActivity = CardActivityManager.getActiveActivity();
                            if (activeActivity instanceof MainActivity) {
                                mainActivity = (MainActivity) activeActivity;
                                mainActivity.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_CIRCLE);
                            }
                        }
                    } else if (action.equals(WebViewDialogHelper.WEB_VIEW_JUMP_LOGIN)) {
                        JumpCenter.Jump2Activity(activeActivity, PhoneConfirmActivity.class, -1, null);
                    } else if (action.equals(WebViewDialogHelper.WEB_VIEW_GET_DEVICE_ID)) {
                        String deviceID = SysUtils.TELE_DEVICE_ID;
                        // The ID is JSON-encoded so the page's setDevice function receives a
                        // quoted, escaped string literal; for example, abc becomes
                        // setDevice("abc").
                        String jsStr = String.format("javascript:setDevice(%s)", JSONObject.toJSONString(deviceID));
                        view.loadUrl(jsStr);
                    } else if (action.equals(WebViewDialogHelper.WEB_VIEW_JUMP_BUY_CARD)) {
                        reqParams.clear();
                        reqParams.putString("title_key",getString(R.string.buy_card_now));
                        JumpCenter.Jump2Activity(activeActivity, BuyCardActivity.class, -1, reqParams);
                    } else if (action.equals(WebViewDialogHelper.WEB_VIEW_JUMP_SHARE)) {
                        ShareHelper shareHelper = new ShareHelper(activeActivity);
                        shareHelper.inviteMerchantOrClass("test", "test", "test", "test");
                    } else if (action.equals(WebViewDialogHelper.WEB_VIEW_JUMP_MESG_POST_INVITE)) {
                        reqParams.clear();
                        // Each numeric query value falls back to 0 when it is absent or malformed,
                        // and gym_name is null when absent.
                        long gymId = LangUtils.parseLong(uriInfo.getQueryParameter("gym_id"), 0L);
                        String gymName = uriInfo.getQueryParameter("gym_name");
                        int orderId = LangUtils.parseInt(uriInfo.getQueryParameter("order_id"), 0);
                        int courseType = LangUtils.parseInt(uriInfo.getQueryParameter("course_type"), 0);
                        // msy_type is 0 here, while the post branch sends 2 under the same key.
                        reqParams.putInt("msy_type", 0);
                        reqParams.putLong("msg_gym_id", gymId);
                        reqParams.putString("msg_gym_name", gymName);
                        reqParams.putInt("msg_order_id", orderId);
                        reqParams.putInt("msg_course_type", courseType);
                        JumpCenter.Jump2Activity(activeActivity, MessagePostActivity.class, -1, reqParams);
                    } else if (action.equals(WebViewDialogHelper.WEB_VIEW_JUMP_CIRCLE_DETAILS)) {
                        reqParams.clear();
                        long unreadMessageID = LangUtils.parseLong(uriInfo.getQueryParameter("message_id"), 0L);
                        reqParams.putLong("unread_msg_id", unreadMessageID);
                        JumpCenter.Jump2Activity(activeActivity, CircleActivity.class, -1, reqParams);
                    } else if (action.equals(WebViewDialogHelper.WEB_VIEW_JUMP_INVITE)) {
                        // Logged-out users are sent to PhoneConfirmActivity; unlike the other
                        // branches, this one starts from this activity rather than the active one.
                        if (!CardSessionManager.getSessionManager().isLogin()) {
                            Intent intent = new Intent(CardWebActivity.this, PhoneConfirmActivity.class);
                            CardWebActivity.this.startActivity(intent);
                        } else {
                            JumpCenter.Jump2Activity(CardWebActivity.this, ShareActivity.class, -1, null);
                        }
                    } else if (action.equals(WebViewDialogHelper.WEB_VIEW_JUMP_POST)) {
                        reqParams.clear();
                        reqParams.putInt("msy_type", 2);
                        reqParams.putBoolean("msg_go_to_select_pics", true);
                        // This jump passes 1124 where the other jumps pass -1.
                        JumpCenter.Jump2Activity(activeActivity, MessagePostEmptyActivity.class, 1124, reqParams);

                    }else if(action.equals(WebViewDialogHelper.WEB_VIEW_JUMP_GYM_COMMENT)){
                        reqParams.clear();
                        // gym_id is parsed as an int here, while the merchant and invite branches
                        // parse it as a long.
                        int gymId = LangUtils.parseInt(uriInfo.getQueryParameter("gym_id"), 0);
                        reqParams.putInt("publish_comment_merchant_id", gymId);
                        JumpCenter.Jump2Activity(activeActivity, CommentListActivity.class, -1, reqParams);
                    }
                }
            } else {
                // Any URL that is not a command, http or https alike, loads into this same
                // WebView.
                view.loadUrl(url);
            }
            return true;

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs for each page load, including loads started by the loadUrl calls above.
            showLoadingDialog();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissLoadingDialog();
            // The page's own title replaces the empty title set in onCreate.
            setTitle(mWebView.getTitle(), true);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of letting it proceed.
            handler.cancel();
        }
    }

    private static class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    }

    private static class XXDorbezaJavaScript {
        private BaseActivity mActivity;

        public XXDorbezaJavaScript(BaseActivity activity) {
            this.mActivity = activity;
        }

        @JavascriptInterface
        public void test() {
            LogUtils.e("wwww");
        }

        @JavascriptInterface
        public void onBackPressedEvent() {
            if (this.mActivity != null) {
                // Bridge methods are called on a WebView background thread, so onBackPressed is
                // posted to the UI thread.
                this.mActivity.runOnUiThread(this.mActivity::onBackPressed);
            }
        }
    }
}
