/*
 * Shows today's fitness summary (calories, minutes and check-in count) plus a prompt to complete
 * the user's height and weight. Construction inflates the layout, injects the @From fields and
 * draws from a JSON snapshot cached in preferences. updateTodayView either shows the three
 * statistics or, when the snapshot has a non-zero agoing id, hides them behind a button whose
 * dialog offers to end that record. Ending it posts the record id, then after one second refetches
 * data and checks the last finished record, which can open a share dialog once per new record id.
 */
package com.dorbeza.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.FitDataActivity;
import com.dorbeza.activity.UserInfoActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.FitDataToday;
import com.dorbeza.utils.FitDataTodayViewHelper;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FitDataTodayView extends RelativeLayout implements View.OnClickListener {

	@From(R.id.fit_data_btn_today)
	private Button todayFitBtnTv;

	@From(R.id.fit_data_tv_num_of_time)
	private TextView todayFitTimeTv;

	@From(R.id.fit_data_tv_num_of_rate)
	private TextView todayFitSignTv;

	@From(R.id.fit_data_tv_num_of_calorie)
	private TextView todayFitCaloriTv;

	@From(R.id.fit_data_iv_detail)
	private ImageView todayFitShareIv;

	@From(R.id.fit_data_time_layout)
	private RelativeLayout fitTimeLayout;

	@From(R.id.fit_data_sign_count_layout)
	private RelativeLayout fitSignCountLayout;

	@From(R.id.fit_data_today_user_info_improve_warn_layout)
	private RelativeLayout userInfoWarningLayout;

	@From(R.id.fit_data_x_btn)
	private ImageView closeWarningIv;

	@From(R.id.fit_data_improve_btn)
	private TextView goUserInfoBtn;
	@From(R.id.calorie_title)
	private TextView todayFitCalorietitle;

	/**
	 * Relative path given to UrlRequest when the user confirms ending a record; the request
	 * carries the id as record_id.
	 */
	private static final String UPLOAD_FIT_DATA_URL = "client/fitness/finish-record";

	/**
	 * Used for string lookups and cast to Activity for navigation and dialogs, so this view must
	 * be created with an Activity context.
	 */
	private Context context;
	private View layoutContent;

	public FitDataTodayView(Context context) {
		this(context, null);
	}

	public FitDataTodayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FitDataTodayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Inflating into this before autoInject matters: the @From fields are resolved among the
		// children just attached, and initUI uses them at once.
		View.inflate(context, R.layout.ui_fit_data_today, this);
		InjectUtils.autoInject(this);
		this.context = context;
		initUI();
	}

	private void initUI() {
		// Sets the button to two fifths of SysUtils.WIDTH in integer math, e.g. 1080 gives 432;
		// the cast requires the button's parent to be a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) todayFitBtnTv.getLayoutParams();
		params.width = 2 * SysUtils.WIDTH / 5;
		todayFitBtnTv.setLayoutParams(params);

		closeWarningIv.setOnClickListener(this);
		goUserInfoBtn.setOnClickListener(this);

		// Clearing the dismissal flag here means a warning the user closed shows again whenever
		// this view is built anew.
		IOUtils.removePreferenceValue("update_user_info_has_closed");
		String todayFitDataJson = IOUtils.getPreferenceValue("fit_data_today_json_string");

		// With no cached JSON the view is drawn from a freshly constructed FitDataToday rather
		// than left unset.
		FitDataToday today = new FitDataToday();
		if (LangUtils.isNotEmpty(todayFitDataJson)) {
			JSONObject json = WebUtils.parseJsonObject(todayFitDataJson);
			today = FitDataToday.fromJson(json);
		}
		updateImproveUsrInfoUI();
		updateTodayView(today);
	}

	/**
	 * 更新用户未完善信息提示
	 */
	public void updateImproveUsrInfoUI() {

		// The warning is visible only when a session user exists, height or weight is not
		// positive, and the dismissal flag saved by onClick is empty; every other case hides it.
		CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
		String state = IOUtils.getPreferenceValue("update_user_info_has_closed");
		if (cardUser != null) {
			if (cardUser.getHeight() > 0 && cardUser.getWeight() > 0) {
				userInfoWarningLayout.setVisibility(GONE);
			} else {
				if ((cardUser.getHeight() > 0 && cardUser.getWeight() > 0) || (!LangUtils.isEmpty(state))) {
					userInfoWarningLayout.setVisibility(GONE);
				} else {
					userInfoWarningLayout.setVisibility(VISIBLE);
				}
			}
		} else {
			userInfoWarningLayout.setVisibility(GONE);
		}
	}

	public void updateTodayView(FitDataToday today) {
		if (today != null) {
			// A non-zero agoing id selects the button mode below; zero shows the statistics.
			final boolean isTiming = today.getAgoing_id() == 0 ? false : true;
			// The detail icon opens FitDataActivity and logs an analytics event only for a
			// logged-in user; otherwise taps do nothing.
			todayFitShareIv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (CardSessionManager.getSessionManager().isLogin()) {
						JumpCenter.Jump2Activity((Activity) context, FitDataActivity.class, -1, null);
						CardManager.logUmengEvent("Fitness_data");
					}
				}
			});
			// Kept in fields so showFitTimingDialog can put them in its message later.
			caroli = today.getAgoing_calories();
			minute = today.getAgoing_minutes();
			if (!isTiming) {
				todayFitBtnTv.setVisibility(View.GONE);
				fitTimeLayout.setVisibility(VISIBLE);
				fitSignCountLayout.setVisibility(VISIBLE);
				todayFitCaloriTv.setVisibility(VISIBLE);
				todayFitCalorietitle.setVisibility(VISIBLE);
				// Clearing the listener stops a button left from an earlier button-mode update
				// from opening the dialog.
				todayFitBtnTv.setOnClickListener(null);
			} else {
				todayFitBtnTv.setVisibility(VISIBLE);
				// INVISIBLE rather than GONE keeps the hidden statistics' space, so the layout
				// does not shift between modes.
				fitTimeLayout.setVisibility(View.INVISIBLE);
				fitSignCountLayout.setVisibility(View.INVISIBLE);
				todayFitCaloriTv.setVisibility(View.INVISIBLE);
				todayFitCalorietitle.setVisibility(View.INVISIBLE);
				todayFitBtnTv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The listener captures this snapshot's id; a later update installs a new
						// listener with the new id.
						showFitTimingDialog(today.getAgoing_id());
					}
				});
			}
			// Totals are refreshed in both modes, even while hidden in button mode.
			refreshCaroliUI(today.getTotal_calories());
			refreshFitTimeUI(today.getTotal_minutes());
			refreshFitCountUI(today.getCheckin_count());

			// Re-evaluated on every update so the warning follows changes to the session user.
			updateImproveUsrInfoUI();
		}
	}

	private void refreshCaroliUI(long caroli) {
		// Only the unit, from its first occurrence to the end of the string, is resized to rp(14);
		// the unit must appear in the formatted text, because indexOf gives -1 otherwise and
		// setSpan rejects a negative start.
		String caroliSpanStr = String.format(context.getString(R.string.user_today_fit_caroli), caroli);
		String caroliUnit = context.getString(R.string.user_today_fit_caroli_unit);

		SpannableString carolispan = new SpannableString(caroliSpanStr);
		carolispan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)), caroliSpanStr.indexOf(caroliUnit), caroliSpanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		todayFitCaloriTv.setText(carolispan);
	}

	private void refreshFitTimeUI(int time) {
		// Same unit-sizing pattern as refreshCaroliUI, using the minute format and unit.
		String timeSpanStr = String.format(context.getString(R.string.user_today_fit_time), time);
		String timeUnit = context.getString(R.string.user_today_fit_time_unit);

		SpannableString timeSpan = new SpannableString(timeSpanStr);
		timeSpan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)), timeSpanStr.indexOf(timeUnit), timeSpanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		todayFitTimeTv.setText(timeSpan);
	}

	private void refreshFitCountUI(int count) {
		// Same unit-sizing pattern again, using the check-in format and unit.
		String signSpanStr = String.format(context.getString(R.string.user_today_fit_sign), count);
		String signUnit = context.getString(R.string.user_today_fit_sign_unit);

		SpannableString signSpan = new SpannableString(signSpanStr);
		signSpan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)), signSpanStr.indexOf(signUnit), signSpanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		todayFitSignTv.setText(signSpan);

	}

	/**
	 * Success schedules a delayed refresh on the handler thread; failure only shows a long toast
	 * and leaves the view unchanged.
	 */
	private void uploadFitData(int recordID) {
		UrlRequest r = new UrlRequest(UPLOAD_FIT_DATA_URL);
		r.addPostParam("record_id", recordID);

		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFinished(UrlRequest request) {
				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						// refresh after a one second delay
						ViewUtils.postDelayed(new Runnable() {

							@Override
							public void run() {
								// Refetches today's data through the helper, then checks for a
								// newly finished record to offer sharing.
								FitDataTodayViewHelper helper = new FitDataTodayViewHelper();
								helper.fetchFitData();
								fetchLastEndRecord();
							}
						}, 1 * 1000);

					}
				});

			}

			@Override
			public void requestFailed(UrlRequest request, int error, String message) {
				ViewUtils.showToast(ViewUtils.getString(R.string.user_today_fit_data_upload_warning), Toast.LENGTH_LONG);
			}
		});
		r.start();

	}

	/**
	 * Agoing minutes and calories from the last updateTodayView, read when the end dialog formats
	 * its message; both are zero before the first update.
	 */
	int minute;
	long caroli;

	@Override
	public void onClick(View v) {
		// Closing saves a non-empty flag that updateImproveUsrInfoUI reads, keeping the warning
		// hidden until initUI clears it.
		if (v == closeWarningIv) {
			IOUtils.savePreferenceValue("update_user_info_has_closed", "true");
			userInfoWarningLayout.setVisibility(GONE);
		} else if (v == goUserInfoBtn) {
			Intent i = new Intent((Activity) context, UserInfoActivity.class);
			((Activity) context).startActivity(i);
		}
	}

	private void fetchLastEndRecord() {
		// Asks CardDataManager for the last finished record and, on the handler thread, may offer
		// a share dialog for it.
		CardDataManager.fetchLastEndRecord(new CardDataManager.DataResultListener() {

			@Override
			public void onFinish(boolean ret, Object... params) {
				// Results are read by position: share text, time length, calories, finished record
				// id and start date as a string.
				if (ret && params.length > 0) {
					// Id of the record last offered for sharing, defaulting to 0 when none is
					// saved.
					String recordID = IOUtils.getPreferenceValue("last_fit_data_dialog_record");
					if (LangUtils.isEmpty(recordID))
						recordID = "0";
					final int id = LangUtils.parseInt(recordID);
					final String shareDesc = (String) params[0];
					final int timeLength = (Integer) params[1];
					final int calories = (Integer) params[2];
					final int newRecordID = (Integer) params[3];
					final String startDate = (String) params[4];

					ViewUtils.runInHandlerThread(new Runnable() {

						@Override
						public void run() {
							// Each record id triggers at most one share dialog because it is saved
							// before the dialog appears; an id of 0 never qualifies.
							if (newRecordID != 0 && newRecordID != id) {
								IOUtils.savePreferenceValue("last_fit_data_dialog_record", String.valueOf(newRecordID));
								// An unparseable start date falls back to now, which counts as
								// zero hours and so still lets the dialog show.
								SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.circle_format));
								Date date;
								try {
									date = format.parse(startDate);
								} catch (Exception e) {
									date = new Date();
									e.printStackTrace();
								}
								// Shows the share dialog only when hoursBetweenDate from start to
								// now is below 72, e.g. 48 hours qualifies and 80 does not.
								if (LangUtils.hoursBetweenDate(date, new Date()) < 3 * 24)
									new FitDataTodayViewHelper().showShareAfterFinishDialog(context, shareDesc, timeLength, calories);
							}
						}
					});
				}
			}
		});
	}

	private void showFitTimingDialog(final int recordID) {
		CustomDialog.Builder builder = new CustomDialog.Builder((Activity) context);
		// The message fills its format with the stored minute and caroli fields; declining does
		// nothing and confirming uploads the record id.
		String msg = String.format(ViewUtils.getString(R.string.user_today_fit_time_dialog_detail_data_got_end_or_not), minute, caroli);
		builder.setMessage(msg).setNegativeButton(ViewUtils.getString(R.string.user_today_fit_time_dialog_detail_end_no), null)
				.setPositiveButton(ViewUtils.getString(R.string.user_today_fit_time_dialog_detail_end_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uploadFitData(recordID);
					}
				}).setTitleImg(R.drawable.ic_fit_timing_dialog_title);
		builder.show();
	}
}
