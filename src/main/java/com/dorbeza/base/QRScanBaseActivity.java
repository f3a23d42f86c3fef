package com.dorbeza.base;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.dorbeza.zxing.view.ViewfinderView;

/**
 * 扫描二维码页面的基类：扫描取景框和解码线程通过这几个方法与页面交互。
 */
public abstract class QRScanBaseActivity extends BaseActivity {

    /**
     * 取景框
     */
    public abstract ViewfinderView getViewfinderView();

    /**
     * 接收解码结果的 Handler
     */
    public abstract Handler getHandler();

    /**
     * 重画取景框
     */
    public abstract void drawViewfinder();

    /**
     * 解码成功，barcode 是解出结果的图像
     */
    public abstract void handleDecode(Result result, Bitmap barcode);
}
