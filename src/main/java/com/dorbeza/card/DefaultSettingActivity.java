/*
 * A settings screen with two stored switches (auto upgrade, and pictures only over Wi-Fi), the
 * total cache size, and entries for feedback, update check, about and logout. onCreate reads the
 * stored switch values into fields, binds the views and listeners, then draws the switches and
 * cache size from those fields. onClick routes every tap by comparing the clicked view with the
 * stored view fields. Each switch tap flips its field, redraws its drawable and writes the new
 * value back through CardManager. Clearing the cache runs on a background AsyncTask that deletes
 * three cache locations and then recomputes the size shown.
 */
package com.dorbeza.card;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardCacheManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.AppUpdateHelper;
import com.dorbeza.utils.DataCleanManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;
import com.umeng.fb.FeedbackAgent;

public class DefaultSettingActivity extends BaseActivity implements View.OnClickListener{
    private TextView tvFeedBack;
    private TextView tvCheckVersion;
    private TextView tvAbout;
    private TextView tvChangeAccount;
    /**
     * These defaults are replaced by the stored values in initData before updateUI reads them.
     */
    private boolean  isAutoUpgradeOn = true;
    private boolean  isShowPicOnlyInWifi = false;
    private TextView tvUpdateTitle;
    private ImageView ivAutoUpgradeState;
    private ImageView ivShowPicOnlyInWifi;
    private TextView tvCacheFileSize;
    private RelativeLayout layoutClearCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_setting);
        setTitle(getResources().getString(R.string.main_setting));
        setLeft("");
        // Order matters: updateUI needs both the flags filled by initData and the views found by
        // initUI.
        initData();
        initUI();
        updateUI();
    }

    private void initData() {
        isAutoUpgradeOn = CardManager.isAutoUpgradeOn();
        isShowPicOnlyInWifi = CardManager.isDownloadPicOnlyInWifi();
    }

    private void initUI() {
        tvFeedBack = (TextView)findViewById(R.id.setting_feedback);
        tvCheckVersion = (TextView)findViewById(R.id.check_upgrade);
        tvAbout  = (TextView)findViewById(R.id.setting_about);
        tvChangeAccount = (TextView)findViewById(R.id.setting_change_account);

        tvUpdateTitle = (TextView)findViewById(R.id.update_title);
        ivAutoUpgradeState = (ImageView)findViewById(R.id.update_state);
        ivShowPicOnlyInWifi = (ImageView)findViewById(R.id.show_pic_state);
        layoutClearCache = (RelativeLayout)findViewById(R.id.clear_caches_layout);
        layoutClearCache.setOnClickListener(this);
        tvCacheFileSize = (TextView)findViewById(R.id.chaches_size);

        String strTip = getString(R.string.setting_download_in_wifi);
        SpannableString span = new SpannableString(strTip);
        ForegroundColorSpan spanColor = new ForegroundColorSpan(getResources().getColor(R.color.text_color_gray));
        // Characters from index 7 to the end of the string are styled gray at 12dp, and the true
        // flag makes that size density-independent; the first seven characters keep the TextView's
        // own style.
        span.setSpan(spanColor, 7, strTip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        AbsoluteSizeSpan spanSize = new AbsoluteSizeSpan(12,true);
        span.setSpan(spanSize, 7, strTip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvUpdateTitle.setText(span);

        ivAutoUpgradeState.setOnClickListener(this);
        ivShowPicOnlyInWifi.setOnClickListener(this);
        tvFeedBack.setOnClickListener(this);
        tvCheckVersion.setOnClickListener(this);
        tvAbout.setOnClickListener(this);
        tvChangeAccount.setOnClickListener(this);

        // The logout entry is hidden when there is no session, so showLogoutDialog can only be
        // reached while logged in.
        if(!CardSessionManager.getSessionManager().isLogin()){
            tvChangeAccount.setVisibility(View.GONE);            
        }
    }

    private void updateUI() {
        if(isAutoUpgradeOn){
            ivAutoUpgradeState.setBackgroundResource(R.drawable.ic_switch_on);
        }else{
            ivAutoUpgradeState.setBackgroundResource(R.drawable.ic_switch_off);
        }
        if(isShowPicOnlyInWifi){
            ivShowPicOnlyInWifi.setBackgroundResource(R.drawable.ic_switch_on);
        }else{
            ivShowPicOnlyInWifi.setBackgroundResource(R.drawable.ic_switch_off);
        }

        updateCacheSize();
    }
    
    /**
     * Adds up the app's internal cache, its external cache and the CardCacheManager directory. If
     * any size lookup throws, the sum is never assigned and 0 is returned, which onClick then
     * treats as an empty cache.
     */
    public long getAllCacheSize(){
    	long size = 0;
		try {
			size = DataCleanManager.getFolderSize(this.getCacheDir())
					+ DataCleanManager.getFolderSize(this
							.getExternalCacheDir())
					+ DataCleanManager.getFolderSize(CardCacheManager
							.getManager().getCacheDir());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
    }

    /**
     * Called when the screen is first shown and again after a clear, so the text always reflects a
     * fresh sum of all three locations.
     */
    private void updateCacheSize() {
		String strCacheSize = DataCleanManager.getFormatSize(getAllCacheSize());
		tvCacheFileSize.setText(getString(R.string.setting_size_cache,
				strCacheSize));
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 for request code 1 closes this screen; any other result leaves it
        // open.
        if(requestCode == 1 && resultCode == 1){
            finish();
        }
    };

    private void showLogoutDialog(){
        CustomDialog.Builder  builer = new CustomDialog.Builder(this);
        builer.setTitle("");
        builer.setMessage(getString(R.string.setting_logout_confirm_title));
        builer.setCancelable(true);
        builer.setPositiveButton(getString(R.string.city_yes), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming ends the session through CardManager.logout, opens
                // PhoneConfirmActivity and finishes settings, so pressing back does not return to
                // a logged-out settings page.
                CardManager.logout();
                ViewUtils.showToast(getString(R.string.logout_succ), 0);
                JumpCenter.Jump2Activity(DefaultSettingActivity.this, PhoneConfirmActivity.class, -1, null);
                finish();
            }});

        builer.setNegativeButton(getString(R.string.city_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builer.show();
    }
    @Override
    public void onClick(View v) {
        if(v == tvFeedBack){
            Intent intent = new Intent();
            intent.setClass(this, FeedbackActivity.class);
            // The feedback screen receives the id of the default conversation as the
            // conversation_id extra.
            FeedbackAgent agent = new FeedbackAgent(this);
            String id = agent.getDefaultConversation().getId();
            intent.putExtra("conversation_id", id);
            startActivity(intent);
        }else if(v == tvCheckVersion){
            AppUpdateHelper helper = new AppUpdateHelper(this);
            helper.checkUpdate(true); 
        }else if(v == tvAbout){
            JumpCenter.Jump2Activity(this, AboutActivity.class, -1, null);
        }else if(v == tvChangeAccount){
            showLogoutDialog();
        }else if(v == ivAutoUpgradeState){
            // Each switch flips its field and its drawable together and then persists the new
            // value, which keeps the field, the picture and the stored setting in step.
            if(isAutoUpgradeOn){
                ivAutoUpgradeState.setBackgroundResource(R.drawable.ic_switch_off);
                isAutoUpgradeOn = false;
            }else{
                ivAutoUpgradeState.setBackgroundResource(R.drawable.ic_switch_on);
                isAutoUpgradeOn = true;
            }
            CardManager.setAutoUpgradeOn(isAutoUpgradeOn);
        }else if(v == ivShowPicOnlyInWifi){
            if(isShowPicOnlyInWifi){
                ivShowPicOnlyInWifi.setBackgroundResource(R.drawable.ic_switch_off);
                isShowPicOnlyInWifi = false;
            }else{
                ivShowPicOnlyInWifi.setBackgroundResource(R.drawable.ic_switch_on);
                isShowPicOnlyInWifi = true;
            }
            CardManager.setDownloadPicOnlyInWifi(isShowPicOnlyInWifi);
        }
    	else if( v== layoutClearCache){
        	// The size is recomputed at tap time instead of relying on the displayed text; a zero
        	// size shows only a toast and starts no task.
        	if (getAllCacheSize() != 0) {
				new AsyncTaskClearCache().execute();
            }else{
            	ViewUtils.showToast(getString(R.string.setting_size_cache_finished), 0);
            }
        }
    }
    /**
     * This runs on the AsyncTask worker thread. The CardCacheManager directory itself is kept, and
     * only its contents are removed.
     */
    private void clearCache() {
		DataCleanManager.cleanExternalCache(this);
		DataCleanManager.cleanInternalCache(this);
		deleteFolderContents(CardCacheManager.getManager().getCacheDir());
	}

	/**
	 * Deletes depth first, so a subdirectory's contents go before the subdirectory itself, because
	 * File.delete fails on a non-empty directory. A null dir, or a listing that returns null, ends
	 * the call quietly, and failed deletes are ignored.
	 */
	private void deleteFolderContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteFolderContents(f);
			}
			f.delete();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Removes the loading dialog if the screen leaves the foreground while a clear is still
		// running.
		dismissLoadingDialog();
	}
	private class AsyncTaskClearCache extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			clearCache();
			try {
				// Keeps the loading dialog visible for at least one second after the deletion
				// finishes.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dismissLoadingDialog();
			// This runs on the UI thread, so the recomputed size can be set on the TextView
			// directly.
			updateCacheSize();
			super.onPostExecute(result);
		}
	}
}
