/*
 * Sends a decoded door QR code, with the chosen action, to the gym's scan endpoint and acts on the
 * answer. onCreateView reads the gym id and action from the arguments; the scanning host then
 * feeds results into handleDecode, and draws through getViewfinderView and drawViewfinder.
 * handleDecode lets a code through only when a gym id is known and no request is pending, and
 * isSending blocks further decodes until a callback clears it. On success, action 1 records the
 * entry time and opens the time count screen; any other action shows a toast and closes the
 * activity.
 */
package com.dorbeza.fragment.opendoor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.Result;
import com.dorbeza.activity.gym.MerchantTimeCountActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;
import com.dorbeza.zxing.view.ViewfinderView;

/**
 * 开门页面的"扫码开门"页：扫描场馆门口设备上的二维码，连同动作（1 入场、2 结束、3 暂停，与二维码页相同）
 * 提交给服务器（client/gym/{gid}/scan-qrcode）。入场成功后与二维码页一样记下入场时间并打开计时页面，
 * 其他动作成功后提示并关闭开门页面。扫描由宿主 MerchantOpenDoorActivity 通过
 * getViewfinderView / getHandler / drawViewfinder / handleDecode 驱动（见 QRScanBaseActivity）。
 * 参数与二维码页相同（"merchant_open_door_merchant_id"、
 * "bundle_jump_to_open_door_action"）。
 */
public class OpenDoorQRScanFragment extends BaseFragment {

    /**
     * %s takes the gym id, so merchantID 12 gives client/gym/12/scan-qrcode.
     */
    private static final String SCAN_DOOR_QR_CODE_URL = "client/gym/%s/scan-qrcode";

    private View layoutContent;
    private ViewfinderView viewfinderView;
    /**
     * Built on the main looper, so anything the host posts through getHandler runs on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * -1 means no gym id came in the arguments, and handleDecode then ignores every result.
     */
    private long merchantID = -1;
    /** 1 enter, 2 finish, 3 pause, as the "action" of the door QR code. */
    private int action = 1;
    /**
     * True while a request is in flight, so repeated decodes of the same code are not posted
     * again; both callbacks reset it.
     */
    private boolean isSending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutContent = inflater.inflate(R.layout.fragment_open_door_qr_scan, container, false);
        viewfinderView = ViewUtils.find(layoutContent, R.id.open_door_scan_viewfinder);

        Bundle b = getArguments();
        // Without arguments merchantID stays -1 and action stays 1, so no scan is ever sent.
        if (b != null) {
            merchantID = b.getLong("merchant_open_door_merchant_id", -1);
            // Same shift as the picture page: 0 enter gives 1, 1 finish gives 2, 2 pause gives 3.
            action = b.getInt("bundle_jump_to_open_door_action") + 1;
        }
        return layoutContent;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void drawViewfinder() {
        if (viewfinderView != null) {
            viewfinderView.invalidate();
        }
    }

    public void handleDecode(Result result, Bitmap barcode) {
        // Drops the result when the gym is unknown, a request is still pending, or the decoder
        // gave nothing.
        if (merchantID == -1 || isSending || result == null) {
            return;
        }
        sendScannedCode(result.getText());
    }

    private void sendScannedCode(String qrCode) {
        isSending = true;
        UrlRequest r = new UrlRequest(String.format(SCAN_DOOR_QR_CODE_URL, merchantID));
        r.addPostParam("qrcode", qrCode);
        r.addPostParam("action", action);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                // The toast, finishing the activity and starting a screen all run inside
                // ViewUtils.runInHandlerThread, not directly in the request callback.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        isSending = false;
                        // The fragment may have been detached, or its activity closed, while the
                        // request ran. There is then nothing to show or finish, though isSending
                        // is already reset.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        // Only entry (1) leads to the time count screen. Finish (2) and pause (3)
                        // just confirm and close the open door screen.
                        if (action == 1) {
                            openDoor();
                        } else {
                            ViewUtils.showToast(getString(R.string.fragment_open_door_qr_scan_succ), Toast.LENGTH_SHORT);
                            getActivity().finish();
                        }
                    }
                });
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, final String errorString) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the toast, so the next decoded frame can try again after
                        // a failure.
                        isSending = false;
                        // The server's error text is preferred; a null or empty one falls back to
                        // the no-network message.
                        ViewUtils.showToast(LangUtils.isNotEmpty(errorString) ? errorString
                                : ViewUtils.getString(R.string.no_network_warn), Toast.LENGTH_LONG);
                    }
                });
            }
        });
        r.start();
    }

    /**
     * As the picture page does on entry: the entry time is what the time count measures from.
     */
    private void openDoor() {
        // The key is the gym id followed by the suffix, so gym 12 uses
        // "12merchant_time_start_time". The value is the current time in milliseconds, stored as
        // text.
        IOUtils.savePreferenceValue(merchantID + "merchant_time_start_time", String.valueOf(System.currentTimeMillis()));
        Bundle bundle = new Bundle();
        bundle.putLong("merchant_open_door_merchant_id", merchantID);
        bundle.putInt("state_in_or_out_merchant", 1);
        JumpCenter.Jump2Activity(getActivity(), MerchantTimeCountActivity.class, 289, bundle);
    }
}
