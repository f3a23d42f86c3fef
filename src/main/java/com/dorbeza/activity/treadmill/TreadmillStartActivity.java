/*
 * Entry screen of the treadmill feature for the gym in the "gym_id" extra. Each onResume sets the
 * start button label from TreadmillPollManager.isRunning and fetches lifetime totals from the
 * record-count endpoint. When no run is active, the button opens the QR scanner; a scanned code is
 * sent to start-running, and on success the running screen opens and the status is refreshed a
 * second later. When a run is active, the button reopens the running screen with the poll
 * manager's record id and "not_start" set to 1. The right title text opens the history list.
 */
package com.dorbeza.activity.treadmill;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.TreadmillPollManager;
import com.dorbeza.model.treadmill.TreadmillRecord;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.HashMap;

public class TreadmillStartActivity extends BaseActivity {
    private TextView mDistanceTextView;
    private TextView mTimeTextView;
    private TextView mCalorieTextView;
    private TextView mStartTextView;
    private TextView mCountTextView;
    private long gymId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 if missing, and is forwarded to every screen and request this activity
        // starts.
        gymId = getIntent().getLongExtra("gym_id", 0);

        setContentView(R.layout.activity_treadmill_start);
        setTitle(getString(R.string.treadmill_running_start), true);
        // The text set here is the mRightText compared in onClick to open the history list.
        setRight(R.string.treadmill_start_right);

        mStartTextView = (TextView) findViewById(R.id.treadmill_start_text);
        mDistanceTextView = (TextView) findViewById(R.id.treadmill_start_km);
        mTimeTextView = (TextView) findViewById(R.id.treadmill_start_time);
        mCalorieTextView = (TextView) findViewById(R.id.treadmill_start_cal);
        mCountTextView = (TextView) findViewById(R.id.treadmill_start_count);

        mStartTextView.setOnClickListener(this);

    }

    /**
     * Both branches fetch the totals; only the button label depends on the running state.
     */
    public void updateRunStatus() {
        if(TreadmillPollManager.getManager().isRunning()) {
            mStartTextView.setText(R.string.treadmill_running);
            fetchTotalRecord();

        } else {
            mStartTextView.setText(R.string.treadmill_running_start);
            fetchTotalRecord();
        }
    }

    @Override
    protected boolean isTitleBarOverlay() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if(v == mStartTextView) {
            // With no active run the scanner opens under request 0. With an active run the running
            // screen opens under request 1, which onActivityResult ignores, with not_start 1 so it
            // skips its start overlay.
            if(!TreadmillPollManager.getManager().isRunning()) {
                Intent i = new Intent(this, QRRunScanningActivity.class);
                startActivityForResult(i, 0);
            } else {
                Intent i = new Intent(this, TreadmillRunningActivity.class);
                i.putExtra("record_id",TreadmillPollManager.getManager().getRecordId());
                i.putExtra("gym_id",gymId);
                i.putExtra("not_start", 1);
                startActivityForResult(i, 1);
            }
            // Logged for both branches, at the tap and before any request is made.
            CardManager.logUmengEvent("Successful_connection");

        } else if(v == mRightText){ // 右边的小文字
            Intent i = new Intent(this, TreadmillRecordActivity.class);
            i.putExtra("gym_id",gymId);
            startActivity(i);
            CardManager.logUmengEvent("Running_data_history");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the label and totals catch up after the running
        // screen or the history list closes.
        updateRunStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scanner returns its text as "code_string"; a null intent, such as a cancelled scan,
        // sends no request.
        if (requestCode == 0 && data != null) { // 调起扫图页面
            String codeString = data.getStringExtra("code_string");
            requestServerStartRun(codeString);
        }
    }


    /**
     * 获取总的跑步记录
     */
    private void fetchTotalRecord() {
        // Only the gym id is sent; the response is read as raw JSON even though a model class is
        // set.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("gym_id", gymId);

        UrlRequest r = new UrlRequest("/client/treadmill/record-count", params);
        r.setModelClass(TreadmillRecord.class);
        r.setDelegate(new UrlRequest.RequestDelegate() {

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
            }

            @Override
            public void requestFinished(UrlRequest request) {
                final JSONObject record = request.getJsonData();
                if(record != null) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            updateData(record);
                        }
                    });
                }
            }

        });
        r.start();
    }

    /**
     * 更新数据
     */
    private void updateData(JSONObject record) {
        // getFloatValue returns 0 for a missing key, so absent totals show as zero. Run time
        // arrives in seconds and is shown in hours, e.g. 5400 becomes "1.5".
        float second = record.getFloatValue("total_run_time");
        mTimeTextView.setText(String.format("%.1f", second / 3600));
        // Distance uses two decimals and calories one, e.g. 12.345 becomes "12.35" and 250.06
        // becomes "250.1", formatted in the default locale.
        mDistanceTextView.setText(String.format("%.2f",record.getFloatValue("total_distance")));
        mCalorieTextView.setText(String.format("%.1f",record.getFloatValue("total_cal")));
        mCountTextView.setText(String.valueOf(record.getIntValue("total_count")));
    }

    /**
     * 使用二维码扫描
     */
    private void requestServerStartRun(String code) {
        showLoadingDialog();
        // Same start-running call as in TreadmillRunningActivity: the scanned code and gym id go
        // out, and a TreadmillRecord comes back.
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
                        // Status 2001 gets a dialog whose positive button rescans under request 0.
                        // Any other failure shows the no-network toast.
                        if (statusCode == 2001) {
                            CustomDialog.Builder builder = new CustomDialog.Builder(TreadmillStartActivity.this)
                                    .setTitle(R.string.treadmill_running_start_failed_title)
                                    .setMessage(R.string.treadmill_running_start_failed_msg)
                                    .setPositiveButton(R.string.treadmill_running_start_rescan, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(TreadmillStartActivity.this, QRRunScanningActivity.class);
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

                // With no record in the response, only the loading dialog is dismissed and no
                // screen opens.
                final TreadmillRecord record = (TreadmillRecord) request.getModelObject();
                if(record != null) {
                    LogUtils.w("record id %s  status %s", record.getId() , record.getStatus());
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(TreadmillStartActivity.this, TreadmillRunningActivity.class);
                            // No not_start extra is sent, so the running screen shows its start
                            // overlay and passes this id to TreadmillPollManager in its onCreate.
                            i.putExtra("record_id", record.getId());
                            i.putExtra("gym_id",gymId);
                            startActivityForResult(i, 1);
                            // 延迟1秒钟更新下
                            ViewUtils.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // updateRunStatus reads isRunning from the poll manager, which
                                    // this request does not set itself. The onResume after the
                                    // running screen closes refreshes the label again.
                                    updateRunStatus();
                                }
                            }, 1000);
                        }
                    });

                }

            }

        });
        r.start();
    }


}
