/*
 * Shows a signed-in user's fitness history: profile name and logo, city, business and gym counts,
 * total hours and calories, total check-ins, and a six-bar diagram of check-ins per category. It
 * also lets the user share a screenshot of that layout. onCreate binds the views and creates the
 * share helper, then starts one request. That request's callback parses the JSON into the
 * activity's fields and then posts updateUI, which only reads those fields, through
 * ViewUtils.runInHandlerThread. The share button goes through onClick and onRightClick to
 * ScreenShotAsync, which writes a PNG of layoutContent in the background and passes its path to
 * ShareHelper.
 */
package com.dorbeza.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.HistoryDiagramVertical;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class HistoryDetailActivity extends BaseActivity{
    private RelativeLayout layoutContent;
    private RoundLazyImageView ivUserLogo;
    private TextView tvUserName;
    private TextView tvUserDate;
    private TextView tvUserCity;
    private TextView tvUserBds;
    private TextView tvUserGym;
    
    private TextView tvFitTime;
    private TextView tvEnergySum;
    private TextView tvRegSum;
    private TextView tvRegDiagramMax;
    private HistoryDiagramVertical historyDiagramVertical;
    
    /**
     * These fields are written only by the request callback and read only by updateUI. Until a
     * response arrives, strings are null and numbers are zero.
     */
    private String strUserLogoUrl;
    private String strUserName;
    private String strUserDateDesc;
    private int nRegisterSum;
    private int nUserCities;
    private int nUserGyms;
    private int nUserBds;
    private double nEnergySum;
    private double nFitTime;
    /**
     * Top of the diagram scale, derived from registerDetailValues so the tallest bar always stays
     * below it.
     */
    private int nRegisterMaxValue;
    /**
     * Holds six bar values in display order. It stays null when category_count is missing or
     * empty, and updateUI then passes null to the diagram.
     */
    private int[] registerDetailValues;
    
    private ShareHelper mShareHelper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        setTitle(getString(R.string.tab_user_viewpager_history_title), true);
        getTitleTextView().setTextColor(getResources().getColor(R.color.text_color_gray_black));
        mTitleBar.setBackgroundColor(Color.WHITE);
        mTitleBar.setBackPressedImageResource(R.drawable.btn_back_black);
        setRightImg(R.drawable.ic_share_solid_gray);
        
        // initUI must run before the fetch because updateUI writes into the bound views. initShare
        // must run before any share, which can only start from a click after onCreate.
        initUI();
        initShare();
        fetchHistoryDetail();
    }

    /**
     * Called from onClick rather than by the base class directly. Each click logs the event and
     * starts a new ScreenShotAsync, so repeated taps start repeated captures.
     */
    protected boolean onRightClick(View view) {
        CardManager.logUmengEvent("History_details_share_click");
        new ScreenShotAsync().execute();
        return true;
    }
    
    /** initialize all UI elements */
    private void initUI() {
        layoutContent = (RelativeLayout) findViewById(R.id.layout_share);
        
        ivUserLogo = (RoundLazyImageView) findViewById(R.id.iv_history_user_logo);
        tvUserName = (TextView) findViewById(R.id.tv_history_user_name);
        tvUserDate = (TextView) findViewById(R.id.tv_history_user_date);
        tvUserCity = (TextView) findViewById(R.id.tv_history_user_city_count);
        tvUserBds = (TextView) findViewById(R.id.tv_history_user_bd_count);
        tvUserGym = (TextView) findViewById(R.id.tv_history_user_gym_count);
        
        tvFitTime = (TextView) findViewById(R.id.tv_history_data_fit_time);
        tvEnergySum = (TextView) findViewById(R.id.tv_history_energy);
        tvRegSum = (TextView) findViewById(R.id.tv_history_register);
        tvRegDiagramMax = (TextView) findViewById(R.id.tv_history_register_details_max);
        historyDiagramVertical = (HistoryDiagramVertical) findViewById(R.id.vertical_diagram);
    }
    
    /**
     * fetch user's history data detail
     */
    private void fetchHistoryDetail() {
        // When no user is logged in, nothing is requested, no dialog is shown and the views keep
        // their layout defaults.
        if (CardSessionManager.getSessionManager().isLogin()) {
            showLoadingDialog();
            UrlRequest request = new UrlRequest("client/fitness/my-history-detail");
            LogUtils.d("2525 fetchHistoryDetail url=%s", request.getUrl());
            request.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(UrlRequest request) {
                    // The loading dialog is dismissed before parsing, whatever the response holds,
                    // so it never stays up when updateUI is skipped.
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                        }
                    });
                    JSONObject jsonResult = request.getJsonData();
                    // A null or empty response leaves every field untouched and never posts
                    // updateUI.
                    if (jsonResult != null && jsonResult.size() > 0) {
                        //user profile logo & name
                        JSONObject userJson = WebUtils.getJsonObject(jsonResult, "user_profile");
                        if (userJson != null && userJson.size() > 0) { 
                            strUserName = WebUtils.getJsonString(userJson, "nickname");
                            JSONObject headJson = WebUtils.getJsonObject(userJson, "headimg_thumb");
                            if (headJson != null && headJson.size() > 0) {
                                //choose proper size of logo from config size params with kind of resolution
                                double density = getResources().getDisplayMetrics().density;
                                if (density >= 4.0) {
                                    strUserLogoUrl = WebUtils.getJsonString(headJson, "large", "");
                                }
                                if (density >= 3.0 && density < 4.0) {
                                    strUserLogoUrl = WebUtils.getJsonString(headJson, "medium", "");
                                }
                                if (density >= 2.0 && density < 3.0) {
                                    strUserLogoUrl = WebUtils.getJsonString(headJson, "medium", "");
                                }
                                if (density >= 1.5 && density < 2.0) {
                                    strUserLogoUrl = WebUtils.getJsonString(headJson, "small", "");
                                }
                                if (density >= 1.0 && density < 1.5) {
                                    strUserLogoUrl = WebUtils.getJsonString(headJson, "tiny", "");
                                }
                                if (density < 1.0) {
                                    strUserLogoUrl = WebUtils.getJsonString(headJson, "tiny", "");
                                }
                            }
                        }
                        // Both strUserName and this description come back without a default, so
                        // they may be null and then reach setText as null.
                        strUserDateDesc = WebUtils.getJsonString(jsonResult, "desc");
                        
                        //total register check in data
                        nRegisterSum = WebUtils.getJsonInt(jsonResult, "total_checkin", 0);
                        nUserCities = WebUtils.getJsonInt(jsonResult, "city_count", 0);
                        nUserBds = WebUtils.getJsonInt(jsonResult, "business_count", 0);
                        nUserGyms = WebUtils.getJsonInt(jsonResult, "gym_count", 0);
                        nEnergySum = WebUtils.getJsonDouble(jsonResult, "total_calories", 0.00d);
                        nFitTime = WebUtils.getJsonDouble(jsonResult, "total_hours", 0.00d);
                        
                        //detail register data
                        JSONObject categoryJson = WebUtils.getJsonObject(jsonResult, "category_count");
                        if (categoryJson != null && categoryJson.size() > 0) {
                            int qixie = WebUtils.getJsonInt(categoryJson, "1", 0);
                            int youyong = WebUtils.getJsonInt(categoryJson, "2", 0);
                            int yujia = WebUtils.getJsonInt(categoryJson, "3", 0);
                            int wudao = WebUtils.getJsonInt(categoryJson, "4", 0);
                            int danche = WebUtils.getJsonInt(categoryJson, "5", 0);
                            int wushu = WebUtils.getJsonInt(categoryJson, "6", 0);
                            
                            //fill in arrays
                            registerDetailValues = new int[6];
                            registerDetailValues[0] = qixie;
                            registerDetailValues[1] = danche;
                            registerDetailValues[2] = yujia;
                            registerDetailValues[3] = youyong;
                            registerDetailValues[4] = wudao;
                            registerDetailValues[5] = wushu;
                            
                            //find max & round up
                            nRegisterMaxValue = 0;
                            for (int value : registerDetailValues) {
                                if (value > nRegisterMaxValue) {
                                    nRegisterMaxValue = value;
                                }
                            }
                            //round max value up to the next multiple of 10
                            if (nRegisterMaxValue < 10) {
                               // if max value less than 10,just add 1
                                nRegisterMaxValue += 1;
                            } else {
                                nRegisterMaxValue = ((nRegisterMaxValue / 10) + 1) * 10;
                            }
                        }
                        // Posted only after every field is assigned, so updateUI never sees a
                        // half-parsed response.
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                updateUI();
                            }
                        });
                    }
                }
                @Override
                public void requestFailed(UrlRequest request, int errorCode, String errorStatusDesc) {
                    LogUtils.d("2525 fetchHistoryDetail requestFailed statusCode=%s", errorCode);
                    ViewUtils.showToast(getString(R.string.fetch_history_detail_failed_tip), 1);
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                        }
                    });
                }
            });
            request.start();
        }
    }
    
    /** update ui elements with data when request finished. */
    private void updateUI() {
        // Groups thousands and keeps up to three decimals with no trailing zeros. For example,
        // 1234.5 becomes "1,234.5" and 12.0 becomes "12".
        NumberFormat nf1 = new DecimalFormat("#,###,###.###");
        
        tvUserCity.setText(LangUtils.parseString(nUserCities));
        tvUserBds.setText(LangUtils.parseString(nUserBds));
        tvUserGym.setText(LangUtils.parseString(nUserGyms));
        
        tvFitTime.setText(nf1.format(nFitTime));
        tvEnergySum.setText(nf1.format(nEnergySum));
        tvRegSum.setText(LangUtils.parseString(nRegisterSum));
        //user percents details view
        tvRegDiagramMax.setText(getString(R.string.tab_user_history_register_details, nRegisterMaxValue));
        historyDiagramVertical.setData(nRegisterMaxValue, registerDetailValues);
        historyDiagramVertical.setPercent(1.0f);
        
        // The loading placeholder is set first. A null URL, meaning there was no thumbnail object,
        // switches to the default image without loading. An empty URL, meaning the size key was
        // missing, also sets the default but still calls setImageKey with "".
        ivUserLogo.setDefaultImageResId(R.drawable.ic_user_logo_loading_132_in_user_home);
        if (strUserLogoUrl != null) {
            if (strUserLogoUrl.equals("")) {
                ivUserLogo.setDefaultImageResId(R.drawable.ic_user_logo_default_132_in_user_home);
            }
            ivUserLogo.setImageKey(strUserLogoUrl);
        } else {
            ivUserLogo.setDefaultImageResId(R.drawable.ic_user_logo_default_132_in_user_home);
        }
        tvUserName.setText(strUserName);
        tvUserDate.setText(strUserDateDesc);
    }
    
    private void initShare() {
        mShareHelper = new ShareHelper(this);
    }
    
    @Override
    public void onClick(View v) {
        // Only the title bar's right button or right text starts a share.
        if (v == mRightBtn || v == mRightText) {
            onRightClick(v);
        }
    }
    
    /**
     * Takes a screenshot of the share layout in the background, then shares it when done.
     */
    private class ScreenShotAsync extends AsyncTask<Void, String, String> {
        /** Override this method to perform a computation on a background thread. */
        @Override
        protected String doInBackground(Void... params) {
            // The empty string is the failure signal that onPostExecute checks.
            String result = "";
            // A null bitmap skips file writing entirely and returns "".
            Bitmap bitmap = ViewUtils.doScreenShot(layoutContent);
            LogUtils.d("2525 bitmap=%s", bitmap);
            if (bitmap != null) {
                try {
                    result = ViewUtils.createImageFile();
                    LogUtils.d("2525 screenshotPath=%s", result);
                    // The finally block closes the stream even if compress throws. Any exception
                    // from creating, opening or writing the file resets result to "", so a partly
                    // written file's path is never shared.
                    FileOutputStream fos = new FileOutputStream(result);
                    try {
                        // PNG is lossless, and Bitmap.compress ignores the quality argument of 75
                        // for this format.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
                    } finally {
                        fos.close();
                    }
                } catch (Exception e) {
                    LogUtils.d("2525 e=%s", e.toString());
                    e.printStackTrace();
                    result = "";
                }
            }
            return result;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shown here is dismissed in onPostExecute on both the success and failure
            // paths.
            showLoadingDialog();
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissLoadingDialog();
            // An empty path means the capture or the write failed, so the user gets a toast and
            // nothing is shared.
            if (LangUtils.isEmpty(result)) {
                ViewUtils.showToast(ViewUtils.getString(R.string.tab_user_viewpager_dialog_share_failed), 0);
                return;
            }
            // Exceptions from the share helper are only printed, and no failure toast appears in
            // that case.
            try {
                mShareHelper.setBmpPath(result);
                mShareHelper.shareImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
