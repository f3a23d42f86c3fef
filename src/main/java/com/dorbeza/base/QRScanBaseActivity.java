/*
 * Scans for QR codes while the activity is in the foreground. onResume starts a daemon decode
 * thread that takes a CameraManager frame every 300 ms and decodes it with zxing, limited to QR
 * codes. On the first hit it clears scanning and posts handleDecode to getHandler(). onPause calls
 * stopScan, which clears the shared volatile flags so the thread quits at its next check.
 * scanThread gives one thread ownership, so a thread left from an earlier start stops even after a
 * new startScan sets scanning again.
 */
package com.dorbeza.base;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.dorbeza.zxing.camera.CameraManager;
import com.dorbeza.zxing.view.ViewfinderView;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫描二维码页面的基类：页面显示时（onResume）开始扫描，离开时（onPause）停止。解码线程每隔一会儿从相机
 * （CameraManager）取一帧，用 zxing 解码，解出二维码后停止扫描，并在 getHandler() 的线程上交给
 * handleDecode。getHandler() 为 null 的页面不扫描。
 */
public abstract class QRScanBaseActivity extends BaseActivity {

    /** Time between two frames while nothing is decoded. */
    private static final long FRAME_INTERVAL_MS = 300;

    /**
     * Written by both the UI thread and the decode thread; volatile makes each write visible to
     * the other without locking.
     */
    private volatile boolean scanning;

    /** The decode thread that currently owns the scan; any other decode thread stops. */
    private volatile Thread scanThread;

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

    @Override
    protected void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    protected void onPause() {
        stopScan();
        super.onPause();
    }

    /**
     * Starts taking frames, unless already scanning or there is no handler to hand results to.
     */
    protected void startScan() {
        final Handler handler = getHandler();
        if (scanning || handler == null) {
            return;
        }
        scanning = true;
        drawViewfinder();
        Thread decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checking scanThread as well stops an old thread: after stopScan and then
                // startScan, scanning is true again, but scanThread names only the new thread.
                while (scanning && scanThread == Thread.currentThread()) {
                    final Bitmap frame = CameraManager.takeFrame();
                    final Result result = frame == null ? null : decode(frame);
                    if (result != null && scanning && scanThread == Thread.currentThread()) {
                        // Cleared on the decode thread so no later frame is handled; scanning
                        // resumes only when startScan runs again, for example at the next
                        // onResume.
                        scanning = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The post can run after the activity began finishing, and a
                                // finishing activity gets no result.
                                if (!isFinishing()) {
                                    handleDecode(result, frame);
                                }
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "qr-decode");
        decodeThread.setDaemon(true);
        // Set before start() so the loop's first ownership check passes.
        scanThread = decodeThread;
        decodeThread.start();
    }

    /**
     * Stops taking frames; a frame being decoded is dropped.
     */
    protected void stopScan() {
        scanning = false;
        scanThread = null;
    }

    /**
     * The QR code in the frame, or null when none is found.
     */
    private static Result decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        // One int per pixel, so a 1280x720 frame needs 921,600 entries.
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (ReaderException e) {
            return null;
        }
    }
}
