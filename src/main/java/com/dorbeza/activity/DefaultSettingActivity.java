/*
 * Runs the settings screen: feedback, update check, about, push settings, logout, a Wi-Fi-only
 * picture switch, and a cache row that shows the cache size and clears it. onCreate reads the
 * saved switch state, looks up the views and wires their clicks to onClick, then draws the switch
 * and the cache size, and updateUI depends on that order. The flag isShowPicOnlyInWifi is shared
 * by updateUI and onClick, and each toggle is written back through CardManager. Clearing runs in
 * AsyncTaskClearCache, which shows the loading dialog, clears on a worker thread and then
 * refreshes the size label.
 */
package com.dorbeza.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardCacheManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.AppUpdateHelper;
import com.dorbeza.utils.DataCleanManager;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

public class DefaultSettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvFeedBack;
    private TextView tvCheckVersion;
    private TextView tvAbout;
    private TextView tvChangeAccount;
    private TextView tvPushSetting;
    private ImageView ivShowPicOnlyInWifi;
    /**
     * Holds the stored preference: it is false until initData reads it, then flipped by each tap
     * on the switch icon.
     */
    private boolean isShowPicOnlyInWifi = false;
    private TextView tvCacheFileSize;
    private RelativeLayout layoutClearCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_default_setting);
        setTitle(getString(R.string.main_setting), true);

        initData();
        initUI();
        updateUI();
    }

    private void initData() {
        this.isShowPicOnlyInWifi = CardManager.isDownloadPicOnlyInWifi();

    }

    private void initUI() {
        this.tvFeedBack = (TextView) findViewById(R.id.setting_feedback);
        this.tvCheckVersion = (TextView) findViewById(R.id.check_upgrade);
        this.tvAbout = (TextView) findViewById(R.id.setting_about);
        this.tvChangeAccount = (TextView) findViewById(R.id.setting_change_account);
        this.tvPushSetting = (TextView) findViewById(R.id.push_setting);
        this.ivShowPicOnlyInWifi = (ImageView) findViewById(R.id.show_pic_state);

        layoutClearCache = (RelativeLayout) findViewById(R.id.clear_caches_layout);
        layoutClearCache.setOnClickListener(this);
        this.tvCacheFileSize = (TextView) findViewById(R.id.chaches_size);

        String strTip = getString(R.string.setting_download_in_wifi);
        SpannableString span = new SpannableString(strTip);
        ForegroundColorSpan spanColor = new ForegroundColorSpan(getResources().getColor(
                R.color.text_color_gray));
        // The gray colour and the 12 size span from index 7 to the end, so the tip string needs at
        // least 7 characters; the true flag makes 12 a dp value rather than pixels.
        span.setSpan(spanColor, 7, strTip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        AbsoluteSizeSpan spanSize = new AbsoluteSizeSpan(12, true);
        span.setSpan(spanSize, 7, strTip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ivShowPicOnlyInWifi.setOnClickListener(this);

        tvFeedBack.setOnClickListener(this);
        tvCheckVersion.setOnClickListener(this);
        tvAbout.setOnClickListener(this);
        tvPushSetting.setOnClickListener(this);

        tvChangeAccount.setOnClickListener(this);

        // check login status
        if (!CardSessionManager.getSessionManager().isLogin()) {
            tvChangeAccount.setVisibility(View.GONE);
        }

    }

    private void updateUI() {

        // The switch icon is chosen from the flag that initData loaded, so this must run after
        // both initData and initUI.
        if (isShowPicOnlyInWifi) {
            ivShowPicOnlyInWifi.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            ivShowPicOnlyInWifi.setBackgroundResource(R.drawable.ic_switch_off);
        }

        updateCacheSize();

    }


    /**
     * Total size of the internal, external and card cache directories.
     *
     * @return long
     */
    public long getAllCacheSize() {
        long size = 0;
        // The three folder sizes are summed in a single expression, so if any lookup throws, the
        // sum is never assigned and 0 is returned; onClick then treats this the same as an empty
        // cache.
        try {
            size = DataCleanManager.getFolderSize(DefaultSettingActivity.this.getCacheDir())
                    + DataCleanManager.getFolderSize(getExternalCacheDir())
                    + DataCleanManager.getFolderSize(CardCacheManager.getManager().getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    private void updateCacheSize() {
        // getFormatSize turns the summed size into readable text, which fills the placeholder of
        // setting_size_cache.
        String strCacheSize = DataCleanManager.getFormatSize(getAllCacheSize());
        this.tvCacheFileSize.setText(getString(R.string.setting_size_cache,
                new Object[] {strCacheSize}));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 returning result code 1 closes this screen; any other result is
        // ignored.
        if (requestCode == 1) {
            if (resultCode == 1) {
                finish();
            }
        }
    }

    private void showLogoutDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(getString(R.string.setting_logout_confirm_title));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.city_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The session is logged out first, then just_logout is saved as "true" and
                // PhoneConfirmActivity is opened with last_tab_item 0; finish then takes settings
                // off the back stack.
                CardManager.logout();
                ViewUtils.showToast(getString(R.string.logout_succ), 0);
                IOUtils.savePreferenceValue("just_logout", "true");
                Bundle bundle=new Bundle();
                bundle.putInt("last_tab_item", 0);
                JumpCenter.Jump2Activity(DefaultSettingActivity.this, PhoneConfirmActivity.class, -1, bundle);
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.city_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        if (v == this.tvFeedBack) {
            Intent intent = new Intent();
            intent.setClass(this, FeedbackActivity.class);
            startActivity(intent);

        } else if (v == this.tvCheckVersion) {
            new AppUpdateHelper(this).checkUpdate(false);

        } else if (v == this.tvAbout) {
            JumpCenter.Jump2Activity(this, AboutActivity.class, -1, null);
            
        } else if (v == this.tvChangeAccount) {
            showLogoutDialog();
            
        } else if (v == this.ivShowPicOnlyInWifi) {
            // Each tap flips the flag and the icon together, so the icon always matches the value
            // saved below.
            if (isShowPicOnlyInWifi) {
                ivShowPicOnlyInWifi.setBackgroundResource(R.drawable.ic_switch_off);
                isShowPicOnlyInWifi = false;
            } else {
                ivShowPicOnlyInWifi.setBackgroundResource(R.drawable.ic_switch_on);
                isShowPicOnlyInWifi = true;
            }
            // The new state is saved on every tap, not when the screen closes.
            CardManager.setDownloadPicOnlyInWifi(isShowPicOnlyInWifi);

        } else if (v == this.layoutClearCache) {
            // A total of 0, whether the caches are empty or the size lookup failed, skips the task
            // and only shows the finished toast.
            if (getAllCacheSize() != 0) {
                new AsyncTaskClearCache().execute();
            } else {
                ViewUtils.showToast(getString(R.string.setting_size_cache_finished), 0);
            }
        } else if (v == this.tvPushSetting) {
            JumpCenter.Jump2Activity(this, PushSettingActivity.class, -1, null);
        }
    }

    private void clearCache() {
        // Clears the external cache, then the internal cache, through DataCleanManager; it is
        // called from doInBackground, so it runs off the UI thread.
        DataCleanManager.cleanExternalCache(this);
        DataCleanManager.cleanInternalCache(this);
    }

    /**
     * Per AsyncTask, onPreExecute and onPostExecute run on the UI thread around doInBackground,
     * which runs on a worker thread; this is why the dialog calls and the label update stay out of
     * doInBackground.
     */
    private class AsyncTaskClearCache extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            DefaultSettingActivity.this.showLoadingDialog();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            clearCache();
            try {
                // A one-second pause after clearing keeps the loading dialog up for at least that
                // long; an interrupt only prints its trace, and the task still completes.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            DefaultSettingActivity.this.dismissLoadingDialog();
            // The size is measured again after clearing, so the label shows what remains rather
            // than the old total.
            updateCacheSize();
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The loading dialog is dismissed when the screen stops, so it does not stay up if the
        // screen leaves while the clear task is still running.
        this.dismissLoadingDialog();
    }
}
