/*
 * Shows an image captcha fetched from the server's /captcha/ path, and fetches a new one on each
 * click. The constructor starts the first load. refreshImage uses a loading flag so only one
 * request runs at a time. The request delegate puts a bordered copy of the downloaded bitmap on
 * the view through the handler thread, or shows a toast if the download fails.
 */
package com.dorbeza.view.floatingbtn;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorbeza.base.CardConfig;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 显示图片验证码，点击刷新
 */
public class VerifyCodeImageView extends ImageView {

    /**
     * Set when a request starts and cleared in both delegate callbacks, so clicks made during a
     * download are ignored.
     */
    private boolean mIsLoading = false;

    public VerifyCodeImageView(Context context) {
        this(context,null);
    }

    public VerifyCodeImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The first captcha is requested as soon as the view is built, before any click.
        refreshImage();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshImage();
            }
        });
    }

    public void refreshImage(){
        if(!mIsLoading) {
            mIsLoading = true;
            Map<String, Object> reqParams = new HashMap();
            // An 8-character random value is added so that each captcha request carries a
            // different parameter.
            reqParams.put("rnd", LangUtils.getRandomString(8));
            UrlRequest request = new UrlRequest("/captcha/", reqParams, CardConfig.DEFAULT_SSL_WEB_URL);
            request.setDelegate(new UrlRequest.RequestDelegate() {

                @Override
                public void requestFailed(UrlRequest req, int statusCode, String errorString) {
                    mIsLoading = false;
                    ViewUtils.showToast(getContext().getString(R.string.login_dialog_verify_code_failed), Toast.LENGTH_SHORT);
                }

                @Override
                public void requestFinished(UrlRequest req) {
                    final Bitmap bitmap = req.getImageData();
                    LogUtils.w("bitmap %s url = %s", bitmap, req.getUrl());
                    if (bitmap != null) {
                        // Makes the bordered copy that gets displayed; the source bitmap is
                        // recycled on the next line, so only roundedBitmap may be touched after
                        // this.
                        final Bitmap roundedBitmap = ViewUtils.borderRoundedBitmap(bitmap, 0, 1, 0xFFdddddd);
                        bitmap.recycle();
                        // Setting the image is posted through ViewUtils.runInHandlerThread instead
                        // of being done directly in the callback.
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                setImageBitmap(roundedBitmap);
                            }
                        });
                    } else {
                        ViewUtils.showToast(getContext().getString(R.string.login_dialog_verify_code_failed), Toast.LENGTH_SHORT);
                    }
                    // Reset for both a decoded and a null bitmap, so a failed result still lets
                    // the next click retry; this happens before the posted Runnable sets the
                    // image.
                    mIsLoading = false;

                }
            });
            request.startImmediate(true);
        }
    }
}
