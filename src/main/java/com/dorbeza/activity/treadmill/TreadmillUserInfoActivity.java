/*
 * Collects a treadmill user's gender, birthday, height and weight, posts them to the server and
 * then opens the start screen for the same gym. Every tap goes through onClick: the birthday row
 * opens a date picker, and the height and weight rows open an input dialog. Each result is stored
 * in a field and redrawn by updateUserInfo. The chosen gender is held only in the clickable state
 * of the two gender images, and the confirm button only becomes clickable once a gender has been
 * picked. On success the incoming gym id is forwarded and this screen finishes.
 */
package com.dorbeza.activity.treadmill;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.Calendar;
import java.util.Date;

public class TreadmillUserInfoActivity extends BaseActivity {

	private TextView mMaleTextView, mFemaleTextView;
	private ImageView mMaleImageView, mFemaleImageView;
	private RelativeLayout mBirthdayLayout, mHeightLayout, mWeightLaout;
	private TextView mOkTextView;
	private TextView mAgeTextView, mHeightTextView, mWeightTextView;
	/**
	 * Read from the launching intent's "gym_id" extra, 0 if absent; it is only passed on to the
	 * start screen.
	 */
	private long gymId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gymId = getIntent().getLongExtra("gym_id", 0);
		setContentView(R.layout.activity_treadmill_userinfo);
		setTitle(getString(R.string.treadmill_userinfo_complete), true);
		mMaleTextView = (TextView) findViewById(R.id.treadmill_userinfo_male_text);
		mMaleImageView = (ImageView) findViewById(R.id.treadmill_userinfo_male_image);
		mMaleImageView.setOnClickListener(this);
		mFemaleTextView = (TextView) findViewById(R.id.treadmill_userinfo_female_text);
		mFemaleImageView = (ImageView) findViewById(R.id.treadmill_userinfo_female_image);
		mFemaleImageView.setOnClickListener(this);

		mBirthdayLayout = (RelativeLayout) findViewById(R.id.treadmill_userinfo_birthday_layout);
		mHeightLayout = (RelativeLayout) findViewById(R.id.treadmill_userinfo_height_layout);
		mWeightLaout = (RelativeLayout) findViewById(R.id.treadmill_userinfo_weight_layout);

		mAgeTextView = (TextView) findViewById(R.id.treadmill_userinfo_age_text);
		mHeightTextView = (TextView) findViewById(R.id.treadmill_userinfo_height_text);
		mWeightTextView = (TextView) findViewById(R.id.treadmill_userinfo_weight_text);

		mBirthdayLayout.setOnClickListener(this);
		mHeightLayout.setOnClickListener(this);
		mWeightLaout.setOnClickListener(this);

		mOkTextView = (TextView) findViewById(R.id.treadmill_userinfo_ok);
		mOkTextView.setOnClickListener(this);
		// setOnClickListener makes a view clickable, so this must come after it to keep confirm
		// inactive until switchUserGender enables it.
		mOkTextView.setClickable(false);
		
		// Fields are reset before the first render, so the screen opens with the birthday, height
		// and weight values blank.
		initParams();
		updateUserInfo();
	}

	private void initParams() {
		mBirthday = null;
		mHeight = 0;
		mWeight = 0;
	}
	
	
	
	@Override
	public void onClick(View v) {
		if (v == mOkTextView) {
			createUserInfo();
		} else if (v == mBirthdayLayout) {
			showUserAgeDialog();
		} else if (v == mWeightLaout) {
			// type 1: weight
			showUserHeightorWeightDialog(1, mWeight);
		} else if (v == mHeightLayout) {
			// type 0: height
			showUserHeightorWeightDialog(0, mHeight);
		} else if (v == mMaleImageView || v == mFemaleImageView) {
			switchUserGender(v == mMaleImageView ? true : false);
		}
	}

	/**
	 * Type 0 stores the dialog result as height and any other type stores it as weight; oldValue
	 * pre-fills the dialog. Unparseable input falls back to 0, which updateUserInfo shows as
	 * blank.
	 */
	private void showUserHeightorWeightDialog(final int type, float oldValue) {
		CustomDialogHelper.showTreadmillInputDialog(this, type, oldValue, new CardDataManager.DataResultListener() {
			
			@Override
			public void onFinish(boolean ret, Object... params) {
				if (ret && params != null && params.length > 0) {
					float value = LangUtils.parseFloat(params[0], 0);
					if (type == 0) {
						mHeight = value;
					} else {
						mWeight = value;
					}
					updateUserInfo();
				}
			}
		});
	}

	private void showUserAgeDialog() {
		Calendar c = Calendar.getInstance();
		// With no birthday chosen yet, the picker opens on 1990-01-01.
		c.setTime(mBirthday == null ? LangUtils.formatAllDayDate("1990-01-01") : mBirthday);
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				LogUtils.w("y %s month %s day %s", year, monthOfYear, dayOfMonth);
				Calendar c = Calendar.getInstance();
				// monthOfYear is zero-based like Calendar.MONTH, so it passes straight through;
				// the time of day stays at the current time taken from getInstance.
				c.set(year, monthOfYear, dayOfMonth);
				mBirthday = c.getTime();
				updateUserInfo();
			}
		}, y, m, d);
		datePickerDialog.show();
	}

	private void updateUserInfo() {
		mAgeTextView.setText(LangUtils.formatAlldayTime(mBirthday));
		// Zero or negative values clear the text rather than showing a unit string such as a 0
		// height.
		mHeightTextView.setText(mHeight <= 0? null : getString(R.string.unit_of_height, mHeight));
		mWeightTextView.setText(mWeight <= 0?null : getString(R.string.unit_of_weight, mWeight));
	}

	/**
	 * The selected gender's image becomes non-clickable and the other becomes clickable;
	 * createUserInfo reads this state back to decide what to send.
	 */
	private void switchUserGender(boolean isMale) {
		mMaleImageView.setImageResource(isMale ? R.drawable.ic_male : R.drawable.ic_male_gray);
		mMaleTextView.setTextColor(isMale ? 0xFF0082FE : 0xFF999999);
		mMaleImageView.setClickable(!isMale);
		mFemaleImageView.setImageResource(!isMale ? R.drawable.ic_female : R.drawable.ic_female_gray);
		mFemaleTextView.setTextColor(!isMale ? 0xFFF04084 : 0xFF999999);
		mFemaleImageView.setClickable(isMale);
		mOkTextView.setClickable(true);
	}
	
	private Date mBirthday;
	private float mHeight = 0;
	private float mWeight = 0;
	
	private void createUserInfo(){
		showLoadingDialog();
		UrlRequest r = new UrlRequest("/client/treadmill/userinfo");
		// the selected gender's image is not clickable
		if(!mMaleImageView.isClickable() || !mFemaleImageView.isClickable()){
			// If the male image is still clickable, female was chosen and 2 is sent; otherwise 1
			// (male) is sent.
			r.addPostParam("gender", mMaleImageView.isClickable()? 2 : 1);
		}
		// Birthday, height and weight are sent even when unset, as a formatted null date and 0.
		r.addPostParam("birthday", LangUtils.formatAlldayTime(mBirthday));
		r.addPostParam("height", mHeight);
		r.addPostParam("weight", mWeight);
		r.setDelegate(new UrlRequest.RequestDelegate() {
			
			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
				ViewUtils.runInHandlerThread(new Runnable() {
					
					@Override
					public void run() {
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
						Intent i = new Intent(TreadmillUserInfoActivity.this, TreadmillStartActivity.class);
						i.putExtra("gym_id", gymId);
						startActivity(i);
						finish();
					}
				});
			}
		});
		r.start();
	}
	
}
