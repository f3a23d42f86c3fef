/*
 * Screen shown while a treadmill run is in progress. It animates a running bear every 100 ms and
 * passes the run's record id to TreadmillPollManager. Unless the "not_start" extra is 1, it first
 * lays a two-second "started" overlay over the content. The rescan link opens the QR scanner. A
 * scanned code is sent to the start-running endpoint with the gym id, and the returned record's id
 * replaces the current one both here and in the poll manager.
 */
package com.dorbeza.activity.treadmill;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.TreadmillPollManager;
import com.dorbeza.model.treadmill.TreadmillRecord;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.Timer;
import java.util.TimerTask;

public class TreadmillRunningActivity extends BaseActivity {
    private ImageView mRunningBearImageView;
    private TextView mRescanTextView;
    private Timer mTimer;
    private int count = 0;
    private long recordId; // 记录id
    private long gymId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treadmill_running);
        setTitle(getString(R.string.treadmill_running_start),true);
        // Both extras default to 0 when missing. The record id is handed to the poll manager at
        // the end of onCreate even if it is 0.
        recordId = getIntent().getLongExtra("record_id",0);
        gymId = getIntent().getLongExtra("gym_id", 0);
        mRunningBearImageView = (ImageView) findViewById(R.id.treadmill_running_bear_image);
        mRescanTextView = (TextView) findViewById(R.id.treadmill_running_rescan_text);

        mRescanTextView.setOnClickListener(this);
        // TreadmillStartActivity sets not_start to 1 when it reopens this screen for a run that is
        // already going, so the overlay appears only right after a run starts.
        if (getIntent().getIntExtra("not_start", 0) != 1) {
            showRunningDialog();
        }

        mTimer = new Timer();

        // The timer starts with no delay and fires every 100 ms on its own thread, so each frame
        // change is posted to the handler.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        // Frame ids are computed as running_bear_icon_0 plus an offset, so the
                        // eight frames must have consecutive resource ids. count runs 0 through 7,
                        // then after frame 7 it becomes 8 and resets to 0, so one cycle lasts 800
                        // ms.
                        mRunningBearImageView.setImageResource(R.drawable.running_bear_icon_0 + (count++));
                        if (count > 7) {
                            count = 0;
                        }
                    }
                });

            }
        }, 0, 100);
        TreadmillPollManager manager = TreadmillPollManager.getManager();
        manager.setRecordId(recordId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks, so no frame updates are posted for a destroyed activity.
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected boolean isTitleBarOverlay() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if(v == mRescanTextView) {
            Intent i = new Intent(this, QRRunScanningActivity.class);
            startActivityForResult(i, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the scanner, which returns the scanned text as "code_string". A null
        // intent, such as a cancelled scan, sends nothing.
        if (requestCode == 0 && data != null) { // 调起扫图页面
            String codeString = data.getStringExtra("code_string");
            requestServerStartRun(codeString);
        }
    }


    /**
     *  展示跑步弹层
     */
    private void showRunningDialog() {
        final RelativeLayout relativeLayout = new RelativeLayout(this);
        // ARGB colour: black at alpha 0xC0 (192 of 255), dimming the screen behind the centred
        // 180-unit square.
        relativeLayout.setBackgroundColor(0xC0000000);

        int size = ViewUtils.rp(180);
        RelativeLayout circleRootLayout = new RelativeLayout(this);
        circleRootLayout.setBackgroundResource(R.drawable.treadmill_gradient_corner_bg);

        TextView textView = new TextView(this);
        textView.setBackgroundResource(R.drawable.treadmill_run_bear_icon);
        textView.setTextSize(20);
        textView.setTextColor(0xFFFFFFFF);
        textView.setText(R.string.treadmill_running_start_toast);
        textView.setGravity(Gravity.CENTER);
        circleRootLayout.addView(textView, new RelativeLayout.LayoutParams(size, size));

        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(size, size);
        rootParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        relativeLayout.addView(circleRootLayout, rootParams);
        addContentView(relativeLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // After 2000 ms the overlay empties itself and detaches from the content parent it was
        // added to.
        ViewUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                relativeLayout.removeAllViews();
                ((ViewGroup)relativeLayout.getParent()).removeView(relativeLayout);
            }
        },2000);
    }


    /**
     * 使用二维码扫描
     */
    private void requestServerStartRun(String code) {
        showLoadingDialog();
        // The server receives the scanned code and the gym id, and its response is parsed into a
        // TreadmillRecord.
        UrlRequest r = new UrlRequest("/client/treadmill/start-running");
        r.addPostParam("qrcode", code);
        r.addPostParam("gym_id", gymId);
        r.setModelClass(TreadmillRecord.class);
        r.setDelegate(new UrlRequest.RequestDelegate() {

            @Override
            public void requestFailed(UrlRequest request, final int statusCode, final String errorString) {

                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        // Status 2001 gets a dialog whose positive button reopens the scanner with
                        // request 0, so a new code comes back through onActivityResult. Any other
                        // failure shows the no-network toast. Either way the loading dialog is
                        // dismissed.
                        if (statusCode == 2001) {
                            CustomDialog.Builder builder = new CustomDialog.Builder(TreadmillRunningActivity.this)
                                    .setTitle(R.string.treadmill_running_start_failed_title)
                                    .setMessage(R.string.treadmill_running_start_failed_msg)
                                    .setPositiveButton(R.string.treadmill_running_start_rescan, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(TreadmillRunningActivity.this, QRRunScanningActivity.class);
                                            startActivityForResult(i, 0);
                                        }
                                    })
                                    .setNegativeButton(R.string.no, null);
                            builder.show();
                        } else {
                            ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
                        }

                        dismissLoadingDialog();
                    }
                });

            }

            @Override
            public void requestFinished(UrlRequest request) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                });

                // If the response holds no record, only the loading dialog is dismissed, and
                // recordId and the poll manager keep their previous id.
                final TreadmillRecord record = (TreadmillRecord) request.getModelObject();
                if(record != null) {
                    LogUtils.w("record id %s  status %s", record.getId() , record.getStatus());
                    recordId = record.getId();
                    TreadmillPollManager manager = TreadmillPollManager.getManager();
                    // The poll manager gets the new run's id, replacing the id this screen was
                    // opened with.
                    manager.setRecordId(recordId);
                }

            }

        });
        r.start();
    }
}
