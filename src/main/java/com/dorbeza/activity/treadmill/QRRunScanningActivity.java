/*
 * Gives the scanning base class the views it works with and returns the scanned text to the
 * caller. getViewfinderView and getHandler hand over the viewfinder found in onCreate and a
 * main-thread handler. handleDecode ends the screen with the decoded text as its result.
 */
package com.dorbeza.activity.treadmill;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.Result;
import com.dorbeza.base.QRScanBaseActivity;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;
import com.dorbeza.zxing.view.ViewfinderView;

/**
 * 扫描跑步机二维码页面：扫到的文字以 "code_string" 放在结果 Intent 里交回（RESULT_OK），
 * 由跑步页面拿去开始跑步。扫描由基类 QRScanBaseActivity 进行。
 */
public class QRRunScanningActivity extends QRScanBaseActivity {

    private ViewfinderView viewfinderView;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_run_scanning);
        setTitle(getString(R.string.activity_qr_run_scanning_title), true);

        viewfinderView = ViewUtils.find(this, R.id.qr_run_scan_viewfinder);
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void drawViewfinder() {
        // viewfinderView stays null until onCreate has looked it up, so a redraw asked for before
        // then does nothing.
        if (viewfinderView != null) {
            viewfinderView.invalidate();
        }
    }

    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        Intent data = new Intent();
        data.putExtra("code_string", result.getText());
        // The result is set before finish so that the caller receives RESULT_OK together with the
        // text.
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
