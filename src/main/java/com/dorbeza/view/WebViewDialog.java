/*
 * Shows a web page inside a dialog with no title and a transparent window background, closing on a
 * touch outside it. The page comes either from a URL through setAdData or from an HTML string
 * through setLoadData, and setLenWidthRatio sets a width-to-height ratio that onStart uses to size
 * the WebView.
 */
package com.dorbeza.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * 显示一段网页（广告地址或服务器给的 HTML）的对话框，大小由调用者在 getWindow() 上设置，
 * setLenWidthRatio 给出网页的宽高比。
 */
public class WebViewDialog extends Dialog {

    private final WebView mWebView;
    /**
     * Values of 0 or less, the default -1 included, leave the WebView's height as laid out.
     */
    private double mLenWidthRatio = -1.0;

    public WebViewDialog(Context context) {
        super(context);
        // Comes before setContentView, since window features must be requested before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        FrameLayout layout = new FrameLayout(context);
        layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(true);
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * 打开广告的网址
     */
    public void setAdData(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * 显示一段 HTML
     */
    public void setLoadData(String html) {
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * 宽高比（宽 / 高），显示时按窗口宽度算出网页的高度
     */
    public void setLenWidthRatio(double ratio) {
        mLenWidthRatio = ratio;
    }

    @Override
    protected void onStart() {
        super.onStart();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Only a window width set in pixels counts, as MATCH_PARENT and WRAP_CONTENT are negative.
        // With width 600 and ratio 1.5 the WebView becomes 400 px tall.
        if (mLenWidthRatio > 0 && lp.width > 0) {
            ViewGroup.LayoutParams params = mWebView.getLayoutParams();
            params.height = (int) (lp.width / mLenWidthRatio);
            mWebView.setLayoutParams(params);
        }
    }
}
