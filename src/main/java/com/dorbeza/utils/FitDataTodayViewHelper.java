/*
 * Loads today's fitness data and shows a post-workout share dialog. fetchFitData asks
 * CardDataManager for today's figures and posts a FitDataTodayDataEvent on EventBus, falling back
 * to the JSON cached in preferences when the request fails. showShareAfterFinishDialog inflates
 * the dialog, fills in the description, calories and time with the unit text drawn smaller, and
 * wires the share buttons to clickListener. A click captures the share layout to a PNG through
 * saveBmpToFile, which leaves the path in screenshotPath for clickListener to hand to ShareHelper
 * before the dialog is dismissed.
 */
package com.dorbeza.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.FitDataToday;
import com.dorbeza.model.event.FitDataTodayDataEvent;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.view.SelectableRoundedImageView0;
import com.dorbeza.xx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Helper for control TodayFit data's view.
 */
public class FitDataTodayViewHelper {

    /**
     * Text views filled by showShareAfterFinishDialog and the two span helpers; they stay null
     * until that method has run.
     */
    private TextView descTv, timeTv, caroliTv;

    /**
     * Layout that is captured for sharing; its drawing cache is released after each share attempt.
     */
    View shareUI;

    /**
     * Written by saveBmpToFile and read by clickListener right after; set to null when writing the
     * file throws.
     */
    private String screenshotPath;
    private ShareHelper mShareHelper;
    LinearLayout dialogLayout;

    // share buttons
    View shareWx, shareWxZone, shareSina, shareQQ;
    SelectableRoundedImageView0 topView;

    /**
     * Dialog created by showShareAfterFinishDialog and dismissed by clickListener.
     */
    Dialog d;

    /**
     * Load Today fitness data; falls back to the cached data on failure.
     */
    public void fetchFitData() {
        // Both branches post their event through ViewUtils.runInHandlerThread rather than directly
        // from the listener callback.
        CardDataManager.fetchTodayFitData(new CardDataManager.DataResultListener() {
            @Override public void onFinish(boolean ret, Object... params) {
                // Success needs ret to be true and at least one parameter; params[0] is cast to
                // FitDataToday, and a null value posts nothing and leaves the stored fetch time
                // unchanged.
                if (ret && params.length > 0) {
                    FitDataToday today = (FitDataToday) params[0];
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override public void run() {
                            if (today != null) {
                                FitDataTodayDataEvent event = new FitDataTodayDataEvent(true);
                                event.today = today;
                                EventBus.getDefault().post(event);
                                // The fetch time is stored as epoch milliseconds in string form,
                                // and only after a non-null successful result.
                                IOUtils.savePreferenceValue("last_fetch_fit_data_time", String.valueOf(new Date().getTime()));
                            }
                        }
                    });
                } else {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override public void run() {
                            // Fallback path: a missing or empty cached string still posts an
                            // event, carrying a blank FitDataToday, so listeners get a result
                            // either way, again constructed with true.
                            String todayFitDataJson = IOUtils.getPreferenceValue("fit_data_today_json_string");
                            FitDataToday today = new FitDataToday();
                            if (LangUtils.isNotEmpty(todayFitDataJson)) {
                                JSONObject json = WebUtils.parseJsonObject(todayFitDataJson);
                                today = FitDataToday.fromJson(json);
                            }
                            FitDataTodayDataEvent event = new FitDataTodayDataEvent(true);
                            event.today = today;
                            EventBus.getDefault().post(event);
                        }
                    });
                }
            }
        });
    }

    /**
     * 健身结束后显示分享弹框
     *
     * @param activity
     * @param desc
     */
    public void showShareAfterFinishDialog(Context activity, String desc, int time, int calori) {
        // The Context is cast to Activity for ShareHelper, so passing any other kind of Context
        // throws ClassCastException.
        mShareHelper = new ShareHelper((Activity) activity);
        // Each call builds a new dialog and replaces the shared fields that clickListener and
        // saveBmpToFile read.
        d = new Dialog(activity, R.style.MyDialog);
        dialogLayout = (LinearLayout) View
                .inflate(activity, R.layout.dialog_fit_data_end_pro_share, null);
        RoundLazyImageView logoImg = (RoundLazyImageView) ViewUtils
                .find(dialogLayout, R.id.fit_data_share_usr_logo_img);

        shareUI = ViewUtils.find(dialogLayout, R.id.fit_data_share_total_layout);
        shareWx = ViewUtils.find(dialogLayout, R.id.iv_wx);
        shareWxZone = ViewUtils.find(dialogLayout, R.id.iv_wx_all);
        shareSina = ViewUtils.find(dialogLayout, R.id.iv_weibo);
        shareQQ = ViewUtils.find(dialogLayout, R.id.iv_qq);

        descTv = (TextView) ViewUtils.find(dialogLayout, R.id.fit_data_share_desc_tv);
        timeTv = (TextView) ViewUtils.find(dialogLayout, R.id.fit_data_tv_num_of_time);
        caroliTv = (TextView) ViewUtils.find(dialogLayout, R.id.fit_data_tv_num_of_pro);

        shareQQ.setOnClickListener(clickListener);
        shareSina.setOnClickListener(clickListener);
        shareWx.setOnClickListener(clickListener);
        shareWxZone.setOnClickListener(clickListener);
        // No signed-in user or an empty logo URL leaves this empty, which selects the default
        // avatar drawable below.
        String logoUrl = "";
        if (CardSessionManager.getSessionManager().getCardUser() != null) {
            logoUrl = CardSessionManager.getSessionManager().getCardUser().getLogoUrl();
        }
        logoImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
        if (LangUtils.isNotEmpty(logoUrl)) {
            logoImg.setImageKey(logoUrl);
        } else {
            logoImg.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
        }

        descTv.setText(desc);
        setCaroliUI(calori);
        setFitTimeUI(time);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Dialog width is three quarters of SysUtils.WIDTH, for example 720 gives 540.
        params.width = SysUtils.WIDTH * 3 / 4;
        d.addContentView(dialogLayout, params);
        d.show();
    }

    /**
     * Formats the calorie count into its string resource, then sizes the text from the first
     * occurrence of the unit string to the end at ViewUtils.rp(14); for a hypothetical "320 kcal"
     * with unit "kcal" the span covers indices 4 to 8. The formatted text must contain the unit,
     * since setSpan throws on a negative start from indexOf.
     */
    private void setCaroliUI(int caroli) {
        String caroliSpanStr = String.format(ViewUtils.getString(R.string.user_today_fit_caroli), caroli);
        String caroliUnit = ViewUtils.getString(R.string.user_today_fit_caroli_unit);
        SpannableString carolispan = new SpannableString(caroliSpanStr);
        carolispan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)),
                caroliSpanStr.indexOf(caroliUnit), caroliSpanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        caroliTv.setText(carolispan);

    }

    /**
     * Same scheme as setCaroliUI, applied to the time value and its own unit resource.
     */
    private void setFitTimeUI(int time) {
        String timeSpanStr = String.format(ViewUtils.getString(R.string.user_today_fit_time), time);
        String timeUnit = ViewUtils.getString(R.string.user_today_fit_time_unit);
        SpannableString timeSpan = new SpannableString(timeSpanStr);
        timeSpan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)),
                timeSpanStr.indexOf(timeUnit), timeSpanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeTv.setText(timeSpan);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the four share buttons act; clicks from other views are ignored.
            if (v == shareWx || v == shareWxZone || v == shareSina || v == shareQQ) {
                //背景
                if (topView != null)
                    topView.setCornerRadiiDP(0, 0, 0, 0);
                // White backgrounds are set on the dialog and the share layout before capture, so
                // the saved image is drawn on white.
                dialogLayout.setBackgroundResource(R.color.white);
                if (shareUI != null)
                    shareUI.setBackgroundResource(R.color.white);
                // saveBmpToFile runs synchronously and updates screenshotPath before it is checked
                // below.
                saveBmpToFile();
                // screenshotPath is updated when a screenshot was taken and a file was created,
                // and cleared when writing it fails; otherwise the earlier value is passed on.
                if (screenshotPath == null) {
                    d.dismiss();
                    // Releasing the drawing cache frees the bitmap doScreenShot built, so the next
                    // capture renders afresh.
                    shareUI.destroyDrawingCache();
                    return;
                }
                mShareHelper.setBmpPath(screenshotPath);
                if (v == shareQQ) {
                    mShareHelper.shareToQQ();
                } else if (v == shareWx) {
                    mShareHelper.sendImgToWX(true);
                } else if (v == shareWxZone) {
                    mShareHelper.sendImgToWX(false);
                } else if (v == shareSina) {
                    mShareHelper.sendImgToSina();
                }
                d.dismiss();
                shareUI.destroyDrawingCache();
            }
        }
    };

    /**
     * Only a non-null capture touches screenshotPath: on success it holds the new file's path, and
     * on any exception it is set to null.
     */
    private void saveBmpToFile() {
        Bitmap bitmap = doScreenShot(shareUI);
        if (bitmap != null) {
            try {
                screenshotPath = createImageFile();
                File file = new File(screenshotPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(screenshotPath);
                // PNG is lossless, so the quality value of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                screenshotPath = null;
            }
        }
    }

    /**
     * 截图
     *
     * @param layout
     * @return
     */
    private Bitmap doScreenShot(View layout) {
        // Enabling and building the cache renders the view into a bitmap held by the view; that
        // bitmap stays usable until destroyDrawingCache, which clickListener calls after sharing.
        layout.setDrawingCacheEnabled(true);
        layout.buildDrawingCache();

        Bitmap bitmap = layout.getDrawingCache();
        if (bitmap == null) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * createTempFile adds a unique part between the prefix and ".png", so two calls in the same
     * millisecond still get distinct files in CardManager.getOfficialRootFile().
     */
    private String createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "xxkuaipao." + System.currentTimeMillis();
        // createTempFile creates the empty file under CardManager.getOfficialRootFile() and throws
        // IOException if it cannot, which saveBmpToFile turns into a null path.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                CardManager.getOfficialRootFile()
        );
        return image.getAbsolutePath();
    }
}
