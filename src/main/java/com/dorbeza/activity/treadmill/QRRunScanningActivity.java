package com.dorbeza.activity.treadmill;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.dorbeza.base.QRScanBaseActivity;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;
import com.dorbeza.zxing.view.ViewfinderView;

/**
 * 扫描跑步机二维码页面：扫到的文字以 "code_string" 放在结果 Intent 里交回（RESULT_OK），
 * 由跑步页面拿去开始跑步。没有相机时可在"输入二维码"框里输入二维码内容，效果与扫到一样。
 */
public class QRRunScanningActivity extends QRScanBaseActivity {

    private ViewfinderView viewfinderView;
    private EditText edtCode;
    private Button btnConfirm;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_run_scanning);
        setTitle(getString(R.string.activity_qr_run_scanning_title), true);

        viewfinderView = ViewUtils.find(this, R.id.qr_run_scan_viewfinder);
        edtCode = ViewUtils.find(this, R.id.qr_run_scan_input_code);
        btnConfirm = ViewUtils.find(this, R.id.qr_run_scan_confirm_btn);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnConfirm) {
            String code = edtCode.getText().toString().trim();
            if (LangUtils.isEmpty(code)) {
                ViewUtils.showToast(getString(R.string.qr_scan_input_code_empty), Toast.LENGTH_SHORT);
            } else {
                handleDecode(new Result(code, null, null, BarcodeFormat.QR_CODE), null);
            }
        } else {
            super.onClick(v);
        }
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
        if (viewfinderView != null) {
            viewfinderView.invalidate();
        }
    }

    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        Intent data = new Intent();
        data.putExtra("code_string", result.getText());
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
