/*
 * Submits a scanned check-in code for a booked order, then hands control back to MainActivity. The
 * scanning base class drives the preview through getViewfinderView, getHandler and drawViewfinder,
 * and passes each decoded result to handleDecode. handleDecode forwards the text to registerOrder
 * unless no order came in or a request is already running. Both request answers clear the loading
 * dialog and isRegistering on the main thread. Success posts OrdersChangedEvent, opens
 * MainActivity with the order and the returned alert fields, and closes this screen. Failure shows
 * a toast and leaves the screen open for another scan.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.Result;
import com.dorbeza.base.QRScanBaseActivity;
import com.dorbeza.model.CardOrder;
import com.dorbeza.model.event.OrdersChangedEvent;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;
import com.dorbeza.zxing.view.ViewfinderView;

import org.greenrobot.eventbus.EventBus;

/**
 * 上课签到扫码页面：扫描场馆的签到二维码，连同预约的订单号（extra "qr_code_order"，CardOrder）
 * 提交签到（client/order/register）。签到成功后回到首页 MainActivity，由它转到订单列表弹出签到成功对话框
 * （"scan_or_order_result_jump_to_mainactivity"、"register_succ_code" 与订单）。
 * 扫描由基类 QRScanBaseActivity 进行。
 */
public class QRCodeScanningActivity extends QRScanBaseActivity {

    private static final String REGISTER_ORDER_URL = "client/order/register";

    private ViewfinderView viewfinderView;
    private TextView tvOrder;
    /**
     * Bound to the main looper, so anything posted through the Handler that getHandler returns
     * runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Stays null when the "qr_code_order" extra is missing; handleDecode then ignores every scan.
     */
    private CardOrder mOrder;
    /**
     * Set before the request starts and cleared in both callbacks on the main thread. While it is
     * true, further decodes are dropped, so one scan produces at most one register request at a
     * time.
     */
    private boolean isRegistering;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scanning);
        setTitle(getString(R.string.activity_qr_code_scanning_title), true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mOrder = (CardOrder) extras.getSerializable("qr_code_order");
        }

        viewfinderView = ViewUtils.find(this, R.id.qr_scan_viewfinder);
        tvOrder = ViewUtils.find(this, R.id.qr_scan_order_tv);

        if (mOrder != null) {
            // Missing names become empty strings, so the label never contains the word "null".
            String merchant = mOrder.getMerchantName() != null ? mOrder.getMerchantName() : "";
            String course = mOrder.getClassName() != null ? mOrder.getClassName() : "";
            tvOrder.setText(merchant + "  " + course);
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
        // Guards against sending without an order and against a second request while the first is
        // pending.
        if (mOrder == null || isRegistering) {
            return;
        }
        registerOrder(result.getText());
    }

    /**
     * Sends the scanned code with the order's code. The answer may carry "alert_html" and
     * "alert_proportion", which the order list shows instead of its own success dialog.
     */
    private void registerOrder(String qrCode) {
        isRegistering = true;
        showLoadingDialog();
        UrlRequest r = new UrlRequest(REGISTER_ORDER_URL);
        // Sends an empty order code rather than null when the order has none.
        r.addPostParam("order_code", mOrder.getOrderCode() != null ? mOrder.getOrderCode() : "");
        r.addPostParam("qrcode", qrCode);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                // The alert fields are read on the callback's thread before switching to the UI
                // thread. A missing key yields "", which is what MainActivity receives.
                JSONObject data = request.getJsonData();
                final String alertHtml = WebUtils.getJsonString(data, "alert_html", "");
                final String alertProportion = WebUtils.getJsonString(data, "alert_proportion", "");
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        isRegistering = false;
                        // Posted before MainActivity starts, so listeners of OrdersChangedEvent
                        // can refresh the orders.
                        EventBus.getDefault().post(new OrdersChangedEvent());
                        Intent i = new Intent(QRCodeScanningActivity.this, MainActivity.class);
                        i.putExtra("scan_or_order_result_jump_to_mainactivity", true);
                        i.putExtra("register_succ_code", true);
                        i.putExtra("qr_code_order", mOrder);
                        i.putExtra("xx_course_alert_html", alertHtml);
                        i.putExtra("xx_course_aldert_proportion", alertProportion);
                        startActivity(i);
                        // Closing here keeps the scanner off the back stack after a successful
                        // check-in.
                        finish();
                    }
                });
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, final String errorString) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        isRegistering = false;
                        // The server's message is shown when present; otherwise the generic
                        // scan-failed text is used.
                        ViewUtils.showToast(LangUtils.isNotEmpty(errorString) ? errorString
                                : getString(R.string.activity_qr_code_scanning_failed), Toast.LENGTH_LONG);
                    }
                });
            }
        });
        r.start();
    }
}
