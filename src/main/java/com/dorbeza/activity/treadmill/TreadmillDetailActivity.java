/*
 * Loads one treadmill run record by id and shows its date, distance, duration, speed, calories,
 * gym and month and total run counts. onCreate reads the record id, binds views in initViews, then
 * fetchRecordDetail sends a UrlRequest whose delegate shows updateViews on success or a toast on
 * failure. The right title button starts a ScreenShotAsync: it shows a loading dialog, then in the
 * background captures the root layout, stamps the app's code image and two text lines at the
 * bottom with addCodeToShareImage and saves a PNG, then on the main thread dismisses the dialog
 * and passes the file path to ShareHelper.
 */
package com.dorbeza.activity.treadmill;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.treadmill.TreadmillRecord;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.io.FileOutputStream;
import java.util.HashMap;

public class TreadmillDetailActivity extends BaseActivity {
    private long mRecordId;
    /**
     * The view captured as the share image.
     */
    private View mRootLayout;
    private TextView mTitleDateTextView;
    private TextView mDisTextView;
    private TextView mDurationTextView;
    private TextView mSpeedTextView;
    private TextView mCalTextView;
    private TextView mMonthCountTextView;
    private TextView mTotalCountTextView;
    private TextView mGymNameTextView;

    /**
     * Created on the first share tap, before the task starts, so onPostExecute can use it.
     */
    private ShareHelper mShareHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, and the request then asks for record 0.
        mRecordId = intent.getLongExtra("record_id", 0);

        setContentView(R.layout.activity_treadmill_detail);
        mTitleBar.setBackgroundColor(Color.WHITE);
        mTitleBar.setTitleColor(getResources().getColor(R.color.merchant_logo_default_color));
        setTitle(getString(R.string.treadmill_detail_title), R.drawable.ic_back_pressed);
        setRightImg(R.mipmap.treadmill_detail_more_gray);

        initViews();
        fetchRecordDetail();
    }

    @Override
    public void onClick(View v) {
        // Only the right title button is handled here.
        if (v == mRightBtn) {
            if (mShareHelper == null) {
                mShareHelper = new ShareHelper(this);
            }
            // A new task is created on every tap, since an AsyncTask runs once.
            new ScreenShotAsync().execute();
            CardManager.logUmengEvent("Share_Running_data_");
        }
    }

    private void initViews() {
        mRootLayout = findViewById(R.id.treadmill_detail_root_layout);
        mTitleDateTextView = (TextView) findViewById(R.id.treadmill_detail_date_text);
        mDisTextView = (TextView) findViewById(R.id.treadmill_detail_dis_text);
        mDurationTextView = (TextView) findViewById(R.id.treadmill_detail_time_text);
        mSpeedTextView = (TextView) findViewById(R.id.treadmill_detail_speed_text);
        mCalTextView = (TextView) findViewById(R.id.treadmill_detail_cal_text);
        mMonthCountTextView = (TextView) findViewById(R.id.treadmill_detail_month_count_text);
        mTotalCountTextView = (TextView) findViewById(R.id.treadmill_detail_all_count_text);
        mGymNameTextView = (TextView) findViewById(R.id.treadmill_detail_gym_name_text);
    }

    private void updateViews(TreadmillRecord record) {
        // A null record leaves the views as they are.
        if (record != null) {
            mTitleDateTextView.setText(record.getShowStartTime());
            mDisTextView.setText(String.valueOf(record.getDistance()));
            mDurationTextView.setText(record.getShowDuration());
            mSpeedTextView.setText(String.valueOf(record.getSpeed()));
            mCalTextView.setText(String.valueOf(record.getCal()));
            mGymNameTextView.setText(record.getMerchantName());
            mMonthCountTextView.setText(String.valueOf(record.getMonthCount()));
            mTotalCountTextView.setText(String.valueOf(record.getTotalCount()));
        }
    }

    private void fetchRecordDetail() {
        showLoadingDialog();
        HashMap<String, Object> params = new HashMap<>();
        // Both counts are requested; they come back in the record and are shown by updateViews.
        params.put("total_count", 1);
        params.put("month_count", 1);
        // The record id is part of the path, so each record has its own URL.
        UrlRequest urlRequest = new UrlRequest("/client/treadmill/record/" + mRecordId, params);
        // The response is parsed into a TreadmillRecord, which requestFinished reads back with
        // getModelObject.
        urlRequest.setModelClass(TreadmillRecord.class);
        urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, int errorCode, String errorString) {
                // Every failure shows the same no-network toast, whatever the error code.
                ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
                dismissLoadingDialog();
            }

            @Override
            public void requestFinished(UrlRequest request) {
                // Dismissed before the branch, so the dialog closes both when a record arrives and
                // when it is null.
                dismissLoadingDialog();
                final TreadmillRecord record = (TreadmillRecord) request.getModelObject();
                if (record != null) {
                    // success
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            updateViews(record);
                        }
                    });
                } else {
                    ViewUtils.showToast(getString(R.string.treadmill_detail_fetch_empty), Toast.LENGTH_SHORT);
                }
            }
        });
        urlRequest.start();
    }

    /**
     * Scales a 1080 by 1741 reference layout to the screenshot width. For a 540 by 800 shot,
     * widthRate is 0.5, the image grows by 70 to 870, and the 78-pixel code sits at x 150 to 228
     * and y 762 to 840. Text starts at x 252 with baselines at 798 and 831. A shot already taller
     * than the scaled base keeps its height, and the code is drawn over its bottom.
     */
    private Bitmap addCodeToShareImage(Bitmap srcBitmap) {
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        // layout is measured against a base image of width = 1080, height = 1741
        int baseWidth = 1080;
        int baseHeight = 1741;
        int qrcodeSizeInBase = 156;
        float widthRate = (float) width / baseWidth;
        // How far the shot falls short of the reference proportions at this width; zero or below
        // means no extra height.
        int addedHeight = (int) (baseHeight * widthRate - height);
        int newHeight = height;
        if (addedHeight > 0) {
            // image should add
            newHeight = height + addedHeight;
        }
        // add qrcode to bottom
        int qrcodeBottomPadding = (int) (60 * widthRate);
        int qrcodeSize = (int) (qrcodeSizeInBase * widthRate);
        int qrcodeLeftPadding = (int) (300 * widthRate);
        int textMarginLeft = (int) (48 * widthRate);
        int rowTextSpace = (int) (66 * widthRate);
        // new bitmap
        Bitmap resultBitmap = Bitmap.createBitmap(width, newHeight, Bitmap.Config.ARGB_8888);
        // add old
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        Rect src = new Rect(0, 0, width, height);
        RectF dest = new RectF(src);
        canvas.drawBitmap(srcBitmap, src, dest, paint);
        if (addedHeight > 0) {
            // stretch the last row of the source to fill the added height
            canvas.drawBitmap(srcBitmap, new Rect(0, height - 1, width, height),
                    new RectF(0, height, width, newHeight), paint);
        }
        // add code image
        Bitmap codeImage = BitmapFactory.decodeResource(getResources(), R.mipmap.treadmill_share_code);
        // draw code image
        RectF dest2 = new RectF(qrcodeLeftPadding, newHeight - qrcodeBottomPadding - qrcodeSize,
                qrcodeLeftPadding + qrcodeSize, newHeight - qrcodeBottomPadding);
        // A null source rect draws the whole resource scaled into dest2.
        canvas.drawBitmap(codeImage, null, dest2, paint);
        // draw string
        {
            // Opaque color in ARGB form, shared by both text lines.
            paint.setColor(0xffffc4c4);
            paint.setTextSize(ViewUtils.rp(15));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // The first baseline sits 1.5 text margins below the code's top edge; the second line
            // is rowTextSpace lower.
            canvas.drawText(getString(R.string.app_name), qrcodeLeftPadding + qrcodeSize + textMarginLeft,
                    newHeight - qrcodeBottomPadding - qrcodeSize + (int) (1.5 * textMarginLeft), paint);
        }
        {
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(ViewUtils.rp(13));
            canvas.drawText(getString(R.string.treadmill_detail_share_toast), qrcodeLeftPadding + qrcodeSize + textMarginLeft,
                    newHeight - qrcodeBottomPadding - qrcodeSize + (int) (1.5 * textMarginLeft) + rowTextSpace, paint);
        }
        return resultBitmap;
    }

    private class ScreenShotAsync extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Runs on the AsyncTask worker thread, so the capture and drawing happen off the main
            // thread.
            Bitmap bitmap = ViewUtils.doScreenShot(mRootLayout);
            bitmap = addCodeToShareImage(bitmap);
            LogUtils.d("2525 bitmap=%s h %s", bitmap.getWidth(), bitmap.getHeight());
            // An empty path is the failure signal that onPostExecute checks.
            String screenshotPath = "";
            if (bitmap != null) {
                try {
                    screenshotPath = ViewUtils.createImageFile();
                    LogUtils.d("2525 screenshotPath=%s", screenshotPath);
                    FileOutputStream fos = new FileOutputStream(screenshotPath);
                    // PNG is lossless, so Android ignores the quality value of 75.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
                    fos.close();
                } catch (Exception e) {
                    LogUtils.d("2525 e=%s", e.toString());
                    // Cleared on any exception so a half-written file is never shared.
                    screenshotPath = "";
                    e.printStackTrace();
                }
            }
            return screenshotPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog();
        }

        @Override
        protected void onPostExecute(String screenshotPath) {
            super.onPostExecute(screenshotPath);
            dismissLoadingDialog();
            if (LangUtils.isEmpty(screenshotPath)) {
                // fail
                ViewUtils.showToast(ViewUtils.getString(R.string.tab_user_viewpager_dialog_share_failed), Toast.LENGTH_SHORT);
            } else {
                // success
                try {
                    // The path must be set before shareImage, which shares the image at that path.
                    mShareHelper.setBmpPath(screenshotPath);
                    mShareHelper.shareImage(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
