/*
 * Fetches a shower QR code for one gym from the server, draws it into the image view, and keeps it
 * fresh by fetching again shortly before it expires. onCreate reads the gym id from the extras,
 * creates the one FetchShowerQR runnable and sends the first ShowerQR request. onResponseSuccess
 * passes that response to updateUI, which renders the code and posts the runnable on QRPic; the
 * runnable calls startRequest again, so each response schedules the next fetch. The right title
 * button forces a fetch at any time, and onDestroy sets the runnable's stop flag so a refresh
 * still queued does nothing.
 */
package com.dorbeza.activity.shower;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.request.ShowerQRRequest;
import com.dorbeza.model.response.ShowerQRResponse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;
import com.dorbeza.zxing.decoding.BitmapUtils;

public class ShowerQRActivity extends BaseActivity {

    @From(R.id.open_door_merchant_qr)
    private ImageView QRPic;
    /**
     * Stays -1 when the activity starts without extras; then no request is sent on create, though
     * the right button still sends one with this value.
     */
    private long gymID = -1;
    /**
     * One instance per activity, reused for every scheduled refresh so removeCallbacks can find
     * and cancel the pending one.
     */
    FetchShowerQR runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shower_qr);
        setTitle("", true);
        setRight(R.string.merchant_net_fail_btn);
        Bundle bundle = getIntent().getExtras();
        mTitleBar.setBackPressedImageResource(R.drawable.gym_card_manager_close_white);
        if (bundle != null) {
            gymID = bundle.getLong("key_shower_balance_gy_id");
            // Created only when extras exist, which is why onDestroy checks it for null.
            runnable = new FetchShowerQR();
            startRequest();
        }
    }

    private void startRequest(){
        ShowerQRRequest request = new ShowerQRRequest();
        // The gym id goes into the request URL, not the body.
        request.addUrlParams(gymID);
        startRequest(XService.ShowerQR, request);
    }

    private void updateUI(ShowerQRResponse data){
        String qrcodeStr = data.data.qrcode;
        // An empty code leaves the previous image and schedules no refresh, which ends the refresh
        // loop.
        if(!LangUtils.isEmpty(qrcodeStr)) {
            try {
                // The QR bitmap is built at ViewUtils.rp(250) pixels per side.
                Bitmap bitmap = BitmapUtils.createQRCode(qrcodeStr,ViewUtils.rp(250));
                if(bitmap != null){
                    Drawable drawable = new BitmapDrawable(bitmap);
                    QRPic.setImageDrawable(drawable);
                    //定时刷新二维码
                    if(data.data.expires_in > 0) {
                        // Drops any refresh already queued, so a manual refresh arriving first
                        // never leaves two fetches pending.
                        QRPic.removeCallbacks(runnable);
                        // Fires 3 seconds before expiry: expires_in 60 gives a 57000 ms delay;
                        // expires_in of 3 or less gives a delay of zero or below, so the fetch
                        // runs on the next pass of the message queue.
                        QRPic.postDelayed(runnable,(data.data.expires_in - 3)*1000);
                    }
                }
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onResponseSuccess(UrlRequest request, BaseResult data) {
        super.onResponseSuccess(request, data);
        if(isSameUrl(XService.ShowerQR,request)){
            ShowerQRResponse qrResponse = (ShowerQRResponse)data;
            updateUI(qrResponse);
        }
    }

    @Override
    protected void onResponseError(UrlRequest request, int errorCode, String errorString) {
        super.onResponseError(request, errorCode, errorString);
    }

    @Override
    protected void onNetError(UrlRequest request, int netState) {
        super.onNetError(request, netState);
    }

    @Override
    protected boolean isTitleBarOverlay() {
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The right title button is a manual refresh of the code.
        if(v == getRightTv()){
            startRequest();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only sets a flag; the posted runnable stays queued but skips the request when it runs.
        if (runnable != null)
            runnable.stopFetch(true);
    }

    class FetchShowerQR implements Runnable{
        /**
         * Checked on each run; once set by onDestroy, no further requests come from this runnable.
         */
        private boolean needStop = false;

        public void stopFetch(boolean stop){
            needStop = stop;
        }
        @Override
        public void run() {
            if(!needStop)
                startRequest();
        }
    }

}
