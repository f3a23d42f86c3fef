/*
 * Shows today's fitness totals (calories, minutes, check-ins), switches to a timing mode while a
 * session is still running, and offers share dialogs built from screenshots. Data first comes from
 * cached JSON in preferences, then from CardDataManager.fetchTodayFitData, which is re-run when
 * either EventBus event arrives; results are posted through ViewUtils.runInHandlerThread before
 * updateTodayView touches views. Ending a running session uploads its record id, then after one
 * second refetches today's data and the last finished record, which may open the finish-share
 * dialog. The dialog and share-view fields are shared by both share dialogs and hold whichever
 * dialog was built last, and onClick tells the share targets apart by comparing identities.
 */
package com.dorbeza.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.activity.FitDataActivity;
import com.dorbeza.activity.UserInfoActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.eventbus.FitDataTodayRefreshEvent;
import com.dorbeza.eventbus.NotifyTodayFitDataEvent;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.FitDataToday;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.view.SelectableRoundedImageView0;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class FitDataFragmentToday extends BaseFragment implements View.OnClickListener {

	/**
	 * Relative endpoint that receives a record_id POST to end the running session.
	 */
	private static final String UPLOAD_FIT_DATA_URL = "client/fitness/finish-record";
	/**
	 * The first visible hint skips the warning refresh; every later one re-runs it.
	 */
	private boolean isFirstVisible = true;
	/**
	 * Root of today's summary; captured as a bitmap for the share-today dialog, and its drawing
	 * cache is destroyed after a share.
	 */
	@From(R.id.fragment_home_card_fit_data_layout) private RelativeLayout screenShotLayout;
	@From(R.id.fit_data_x_btn) private ImageView closeWarningIv;
	@From(R.id.fit_data_btn_today) private Button todayFitBtnTv;
	@From(R.id.fit_data_tv_num_of_time) private TextView todayFitTimeTv;
	@From(R.id.fit_data_tv_num_of_calorie) private TextView todayFitCaloriTv;
	@From(R.id.calorie_title) private TextView todayFitCalorietitle;
	@From(R.id.fit_data_tv_num_of_rate) private TextView todayFitSignTv;
	@From(R.id.fit_data_iv_detail) private ImageView todayFitShareIv;
	@From(R.id.fit_data_improve_btn) private TextView goUserInfoBtn;
	@From(R.id.fit_data_time_layout) private RelativeLayout fitTimeLayout;
	@From(R.id.fit_data_sign_count_layout) private RelativeLayout fitSignCountLayout;

	/**
	 * Shown only while a logged-in user lacks height or weight and has not closed the warning.
	 */
	@From(R.id.fit_data_today_user_info_improve_warn_layout) 
	private RelativeLayout userInfoWarningLayout;
	private View layoutContent;

	private ShareHelper mShareHelper;

	/**
	 * Set by saveBmpToFile; if capture or file creation fails it keeps its earlier value, possibly
	 * null.
	 */
	private String screenshotPath;
	/**
	 * Share targets and layouts of the most recently built share dialog; onClick matches taps
	 * against these references.
	 */
	View shareWx;
	View shareWxZone;
	View shareSina;
	View shareQQ;
	private TextView descTv;
	private TextView timeTv;
	private TextView caroliTv;
	LinearLayout dialogLayout;
	SelectableRoundedImageView0 topView;
	View shareUI;

	/**
	 * Running-session calories and minutes from the last updateTodayView; showFitTimingDialog
	 * formats them into its message.
	 */
	long caroli;
	int minute;
	/**
	 * Most recently shown share dialog, dismissed once a share target is tapped.
	 */
	Dialog dialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.d("2525 FitDataFragmentToday onCreateView");
		// Kept so onClick can recognise taps on the fragment root.
		layoutContent = inflater.inflate(R.layout.ui_fit_data_today, container,
				false);
		return layoutContent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// The fetch timestamp is cleared here and written again only after a successful fetch.
		IOUtils.removePreferenceValue("last_fetch_fit_data_time");
		// initUI renders cached data first so the view is filled before the network result;
		// initShare must precede any share click, and fetchFitData then replaces the cached
		// figures.
		initUI();
		initShare();
		fetchFitData();
	}

	 @Override
	 public void onResume() {
		 super.onResume();
		 // Re-checks the warning on every resume, so height or weight entered in another screen
		 // (such as UserInfoActivity) hides it.
		 updateImproveUsrInfoUI();
	 }

	@Override
	 public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogUtils.d("2525 FitDataFragmentToday isVisibleToUser=%s", isVisibleToUser);
		if (isVisibleToUser) {
			if (!isFirstVisible) {
				updateImproveUsrInfoUI();
			}
			isFirstVisible = false;
			// Login state is read here, but the branch has no body.
			if (CardSessionManager.getSessionManager().isLogin()) {
			}
		}
	}

	/**
	 * Both subscriptions run on the main thread and simply refetch today's data.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFitDataTodayRefreshEventMainThread(
			FitDataTodayRefreshEvent event) {
		LogUtils.d(">>>> FitDataFragmentToday onFitDataTodayRefreshEventMainThread");
		fetchFitData();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNotifyTodayFitDataEventMainThread(NotifyTodayFitDataEvent event) {
		fetchFitData();
	}

	private void initUI() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) todayFitBtnTv
				.getLayoutParams();
		// Button width is two fifths of the screen width, e.g. WIDTH 1080 gives 432 px.
		params.width = SysUtils.WIDTH * 2 / 5;
		todayFitBtnTv.setLayoutParams(params);
		closeWarningIv.setOnClickListener(this);
		goUserInfoBtn.setOnClickListener(this);
		layoutContent.setOnClickListener(this);

		// Clearing this flag means a closed warning stays hidden only until the next initUI.
		IOUtils.removePreferenceValue("update_user_info_has_closed");
		String todayFitDataJson = IOUtils
				.getPreferenceValue("fit_data_today_json_string");
		// With no cached JSON a default FitDataToday is rendered.
		FitDataToday today = new FitDataToday();
		if (LangUtils.isNotEmpty(todayFitDataJson)) {
			JSONObject json = WebUtils.parseJsonObject(todayFitDataJson);
			today = FitDataToday.fromJson(json);
		}
		updateImproveUsrInfoUI();
		updateTodayView(today);
	}

	/**
	 * Hidden when there is no user, when height and weight are both positive, or when the closed
	 * flag is non-empty; visible otherwise.
	 */
	public void updateImproveUsrInfoUI() {
		CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
		String state = IOUtils.getPreferenceValue("update_user_info_has_closed");
		if (cardUser != null) {
			if (cardUser.getHeight() > 0 && cardUser.getWeight() > 0) {
				userInfoWarningLayout.setVisibility(View.GONE);
			} else if ((cardUser.getHeight() > 0) && (cardUser.getWeight() > 0) || (!LangUtils.isEmpty(state))) {
				userInfoWarningLayout.setVisibility(View.GONE);
			} else {
				userInfoWarningLayout.setVisibility(View.VISIBLE);
			}

		} else {
			userInfoWarningLayout.setVisibility(View.GONE);
		}
	}

	private void updateTodayView(final FitDataToday today) {
		// A nonzero agoing_id means a session is running, e.g. 0 shows totals, 57 shows the timing
		// button for record 57.
		final boolean isTiming = today.getAgoing_id() == 0 ? false : true;
		// The listener is replaced on each update; it opens FitDataActivity only for a logged-in
		// user.
		todayFitShareIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (CardSessionManager.getSessionManager().isLogin()) {
					JumpCenter.Jump2Activity(getActivity(), FitDataActivity.class, -1, null);
				}
			}
		});
		// Stored before branching so the timing dialog can show the running values.
		caroli = today.getAgoing_calories();
		minute = today.getAgoing_minutes();
		if (!isTiming) {
			// 非计时模式
			todayFitBtnTv.setVisibility(View.GONE);
			fitTimeLayout.setVisibility(View.VISIBLE);
			fitSignCountLayout.setVisibility(View.VISIBLE);
			todayFitCaloriTv.setVisibility(View.VISIBLE);
			todayFitCalorietitle.setVisibility(View.VISIBLE);
			// Clears the handler so a record id from an earlier timing update cannot be ended from
			// a hidden button.
			todayFitBtnTv.setOnClickListener(null);
		} else {
			todayFitBtnTv.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the totals' layout space while the button shows.
			fitTimeLayout.setVisibility(View.INVISIBLE);
			fitSignCountLayout.setVisibility(View.INVISIBLE);
			todayFitCaloriTv.setVisibility(View.INVISIBLE);
			todayFitCalorietitle.setVisibility(View.INVISIBLE);
			todayFitBtnTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFitTimingDialog(today.getAgoing_id());
				}
			});
		}

		// Totals are refreshed in both modes, even when their views are invisible.
		refreshCaroliUI(today.getTotal_calories());
		refreshFitTimeUI(today.getTotal_minutes());
		refreshFitCountUI(today.getCheckin_count());
	}

	/**
	 * Formats the value into the resource string, then shrinks everything from the first
	 * occurrence of the unit text to the end to 14 via ViewUtils.rp. The formatted string must
	 * contain the unit text, or indexOf gives -1 and setSpan throws.
	 */
	private void refreshCaroliUI(long caroli) {
		String caroliSpanStr = String.format(
				getActivity().getString(R.string.user_today_fit_caroli), caroli);
		String caroliUnit = getActivity().getString(
				R.string.user_today_fit_caroli_unit);
		SpannableString carolispan = new SpannableString(caroliSpanStr);
		carolispan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)),
				caroliSpanStr.indexOf(caroliUnit), caroliSpanStr.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		todayFitCaloriTv.setText(carolispan);
	}

	/**
	 * Same unit-shrinking scheme as refreshCaroliUI, for total minutes.
	 */
	private void refreshFitTimeUI(int time) {
		String timeSpanStr = String.format(
				getActivity().getString(R.string.user_today_fit_time), time);
		String timeUnit = getActivity().getString(
				R.string.user_today_fit_time_unit);
		SpannableString timeSpan = new SpannableString(timeSpanStr);
		timeSpan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)),
				timeSpanStr.indexOf(timeUnit), timeSpanStr.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		todayFitTimeTv.setText(timeSpan);
	}

	/**
	 * Same unit-shrinking scheme, for the check-in count.
	 */
	private void refreshFitCountUI(int count) {
		String signSpanStr = String.format(
				getActivity().getString(R.string.user_today_fit_sign), count);
		String signUnit = getActivity().getString(
				R.string.user_today_fit_sign_unit);
		SpannableString signSpan = new SpannableString(signSpanStr);
		signSpan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)),
				signSpanStr.indexOf(signUnit), signSpanStr.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		todayFitSignTv.setText(signSpan);
	}

	/**
	 * The listener's callback is handed to runInHandlerThread before any view is touched, and
	 * isAdded stops updates to a detached fragment.
	 */
	private void fetchFitData() {
		CardDataManager.fetchTodayFitData(new CardDataManager.DataResultListener() {

			@Override
			public void onFinish(boolean ret, Object... params) {
				// params[0] must be a FitDataToday; if it is null nothing is updated.
				if (ret && params.length > 0) {
					final FitDataToday today = (FitDataToday) params[0];
					ViewUtils.runInHandlerThread(new Runnable() {

						@Override
						public void run() {
							if (today != null && FitDataFragmentToday.this.isAdded()) {
								updateTodayView(today);
								// Stores the success time in epoch milliseconds.
								IOUtils.savePreferenceValue("last_fetch_fit_data_time",
										String.valueOf((new Date()).getTime()));
							}
						}
					});
				} else {
					ViewUtils.runInHandlerThread(new Runnable() {

						@Override
						public void run() {
							// On failure or empty params the cached JSON is rendered again, or
							// defaults when none is cached.
							if (!FitDataFragmentToday.this.isAdded()) {
								return;
							}
							String todayFitDataJson = IOUtils
									.getPreferenceValue("fit_data_today_json_string");
							FitDataToday today = new FitDataToday();
							if (LangUtils.isNotEmpty(todayFitDataJson)) {
								JSONObject json = WebUtils
										.parseJsonObject(todayFitDataJson);
								today = FitDataToday.fromJson(json);
							}
							updateTodayView(today);
						}
					});
				}
			}
		});
	}

	/**
	 * Called only from the timing dialog's confirm button with the running record id.
	 */
	private void uploadFitData(final int recordID) {
		UrlRequest urlRequest = new UrlRequest(UPLOAD_FIT_DATA_URL);
		urlRequest.addPostParam("record_id", recordID);
		urlRequest.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFailed(UrlRequest request, int statusCode) {
				// Any failed request only shows a long toast; today's view is not refreshed.
				ViewUtils.showToast(FitDataFragmentToday.this
						.getString(R.string.user_today_fit_data_upload_warning),
						Toast.LENGTH_LONG);
			}

			@Override
			public void requestFinished(UrlRequest request) {
				WebUtils.getJsonInt(request.getJsonData(), "code", -1);
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						// Every finished response schedules, 1000 ms later, a refetch of today's
						// data and then the last-finished-record check that can open the
						// finish-share dialog.
						ViewUtils.postDelayed(new Runnable() {
							@Override
							public void run() {
									fetchFitData();
									fetchLastEndRecord();
							}
						}, 1000);
					}
				});
			}
		});
		urlRequest.start();
	}

	@Override
	public void onClick(View v) {
		if (v == layoutContent) {
			// taps on the content area itself do nothing
		} else if (v == shareWx || v == shareWxZone || v == shareSina
				|| v == shareQQ) {
			if (topView != null) { // 分享界面没有圆角
				topView.setCornerRadiiDP(0, 0, 0, 0);
			}
			// Corners and backgrounds are changed before saveBmpToFile so the captured image is
			// square and white-backed.
			dialogLayout.setBackgroundResource(R.color.white);
			if (shareUI != null) {
				shareUI.setBackgroundResource(R.color.white);
			}
			// Must run before setBmpPath, which reads the path this writes.
			saveBmpToFile();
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
			dialog.dismiss();
			// Frees the cache that doScreenShot built for the share-today screenshot.
			screenShotLayout.destroyDrawingCache();
		} else if (v == closeWarningIv) {
			// Persisting a non-empty value makes updateImproveUsrInfoUI keep the warning hidden.
			IOUtils.savePreferenceValue("update_user_info_has_closed", "true");
			userInfoWarningLayout.setVisibility(View.GONE);
		} else if (v == goUserInfoBtn) {
			Intent intent = new Intent(getActivity(), UserInfoActivity.class);
			this.getActivity().startActivity(intent);
		}
	}

	/**
	 * Enables and builds the view's drawing cache and returns the cached bitmap, which can be null
	 * if the view cannot be drawn.
	 */
	private Bitmap doScreenShot(View layout) {
		layout.setDrawingCacheEnabled(true);
		layout.buildDrawingCache();
		Bitmap bitmap = layout.getDrawingCache();
		if (bitmap == null) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * File.createTempFile adds random characters between prefix and suffix, e.g.
	 * xxkuaipao.<millis><digits>.jpg, creates the empty file and throws IOException if the
	 * directory cannot be written.
	 */
	private String createImageFile() throws IOException {
		String imageFileName = "xxkuaipao." + System.currentTimeMillis();
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				CardManager.getOfficialRootFile() /* directory */
		);
		String path = image.getAbsolutePath();
		return path;
	}

	private void initShare() {
		mShareHelper = new ShareHelper(getActivity());
	}

	/**
	 * Builds the share-today dialog around a screenshot of the summary layout and wires the four
	 * targets to onClick.
	 */
	private void showShareTodayDialog() {
		dialog = new Dialog(getActivity(), R.style.MyDialog);
		dialogLayout = (LinearLayout) View.inflate(getActivity(),
				R.layout.dialog_share_fit_data_layout, null);
		ImageView shareContentIv = (ImageView) ViewUtils.find(
				dialogLayout, R.id.fit_data_share_data_content);
		RoundLazyImageView logoImg = (RoundLazyImageView) ViewUtils
				.find(dialogLayout, R.id.fit_data_share_usr_logo_img);
		this.shareWx = (View) ViewUtils.find(dialogLayout, R.id.iv_wx);
		this.shareWxZone = (View) ViewUtils
				.find(dialogLayout, R.id.iv_wx_all);
		this.shareSina = (View) ViewUtils.find(dialogLayout,
				R.id.iv_weibo);
		this.shareQQ = (View) ViewUtils.find(dialogLayout, R.id.iv_qq);
		this.topView = (SelectableRoundedImageView0) ViewUtils.find(dialogLayout, R.id.fit_data_share_dialog_top_view);
		this.shareUI = (View)ViewUtils.find(dialogLayout, R.id.fit_data_share_total_layout);
		this.shareQQ.setOnClickListener(this);
		this.shareSina.setOnClickListener(this);
		this.shareWx.setOnClickListener(this);
		this.shareWxZone.setOnClickListener(this);

		// Without a user or logo URL the default avatar drawable is used.
		String logoUrl = "";
		if (CardSessionManager.getSessionManager().getCardUser() != null) {
			logoUrl = CardSessionManager.getSessionManager().getCardUser()
					.getLogoUrl();
		}
		logoImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
		if (LangUtils.isNotEmpty(logoUrl)) {
			logoImg.setImageKey(logoUrl);
		} else {
			logoImg.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
		}
		shareContentIv.setImageDrawable(new BitmapDrawable(
				doScreenShot(screenShotLayout)));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Dialog content is three quarters of the screen width, e.g. 1080 gives 810 px.
		params.width = SysUtils.WIDTH * 3 / 4;
		dialog.addContentView(dialogLayout, params);
		dialog.show();
	}

	/**
	 * Shows the finish-share dialog for a newly finished record, at most once per record id.
	 */
	private void fetchLastEndRecord() {
		CardDataManager.fetchLastEndRecord(new CardDataManager.DataResultListener() {

			@Override
			public void onFinish(boolean ret, Object... params) {
				// Only length > 0 is checked, so a successful callback must supply five values in
				// order: description, minutes, calories, record id, start date string.
				if (ret && params.length > 0) {
					String recordID = IOUtils.getPreferenceValue("last_fit_data_dialog_record");
					if (LangUtils.isEmpty(recordID)) {
						// An empty stored id is treated as 0; the stored value is only ever
						// written from an int.
						recordID = "0";
					}
					final int id = Integer.parseInt(recordID);
					final String shareDesc = (String) params[0];
					final int timeLength = (Integer) params[1];
					final int calories = (Integer) params[2];
					final int newRecordID = (Integer) params[3];
					final String startDate = (String) params[4];
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							if (!FitDataFragmentToday.this.isAdded()) {
								return;
							}
							// Requires a nonzero id that differs from the stored one; the new id
							// is saved before the age check, so a record older than 72 hours is
							// never offered later either.
							if (newRecordID != 0) {
								if (newRecordID != id) {
									IOUtils.savePreferenceValue("last_fit_data_dialog_record",
											String.valueOf(newRecordID));
									// The start date is parsed with the circle_format pattern; on
									// a parse error the current time is used, giving 0 hours and
									// showing the dialog.
									SimpleDateFormat formatter = new SimpleDateFormat(
											getActivity().getString(R.string.circle_format));
									Date date;
									try{
										date = formatter.parse(startDate);
									}catch(Exception e){
										date = new Date();
										e.printStackTrace();
									}
									// Example: stored 12, new record 13 started 10 hours ago, so
									// 13 is saved and the dialog opens; a later fetch returning 13
									// does nothing.
									if (LangUtils.hoursBetweenDate(date,new Date()) < 72) {
										showShareAfterFinishDialog(shareDesc, timeLength, calories);
									}
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Confirm dialog for ending the running session; its message takes minute and caroli in that
	 * order.
	 */
	private void showFitTimingDialog(final int recordID) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		String msg = String.format(
				getString(R.string.user_today_fit_time_dialog_detail_data_got_end_or_not),
				minute, caroli);
		builder.setMessage(msg)
				.setNegativeButton(getString(R.string.user_today_fit_time_dialog_detail_end_no),
						null)
				.setPositiveButton(getString(R.string.user_today_fit_time_dialog_detail_end_yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the positive button ends the session; the negative button
								// has no listener.
								uploadFitData(recordID);
							}
						}).setTitleImg(R.drawable.ic_fit_timing_dialog_title);
		builder.show();
	}

	/**
	 * Builds the finish-share dialog from the record's description, minutes and calories,
	 * replacing the dialog and share-view fields.
	 */
	private void showShareAfterFinishDialog(String desc, int time, int calori) {
		dialog = new Dialog(getActivity(), R.style.MyDialog);
		dialogLayout = (LinearLayout) View.inflate(getActivity(),
				R.layout.dialog_fit_data_end_pro_share, null);

		RoundLazyImageView logoImg = (RoundLazyImageView) ViewUtils
				.find(dialogLayout, R.id.fit_data_share_usr_logo_img);
		this.shareUI = (View)ViewUtils.find(dialogLayout, R.id.fit_data_share_total_layout);
		this.shareWx = (View) ViewUtils.find(dialogLayout, R.id.iv_wx);
		this.shareWxZone = (View) ViewUtils
				.find(dialogLayout, R.id.iv_wx_all);
		this.shareSina = (View) ViewUtils.find(dialogLayout,
				R.id.iv_weibo);
		this.shareQQ = (View) ViewUtils.find(dialogLayout, R.id.iv_qq);
		this.descTv = (TextView)ViewUtils.find(dialogLayout, R.id.fit_data_share_desc_tv);
		this.timeTv = (TextView)ViewUtils.find(dialogLayout, R.id.fit_data_tv_num_of_time);
		this.caroliTv = (TextView)ViewUtils.find(dialogLayout, R.id.fit_data_tv_num_of_pro);
		this.shareQQ.setOnClickListener(this);
		this.shareSina.setOnClickListener(this);
		this.shareWx.setOnClickListener(this);
		this.shareWxZone.setOnClickListener(this);

		String logoUrl = "";
		if (CardSessionManager.getSessionManager().getCardUser() != null) {
			logoUrl = CardSessionManager.getSessionManager().getCardUser()
					.getLogoUrl();
		}
		logoImg.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
		if (LangUtils.isNotEmpty(logoUrl)) {
			logoImg.setImageKey(logoUrl);
		} else {
			logoImg.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
		}
		this.descTv.setText(desc);
		// setCaroliUI and setFitTimeUI need caroliTv and timeTv bound just above.
		this.setCaroliUI(calori);
		this.setFitTimeUI(time);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.width = SysUtils.WIDTH * 3 / 4;
		dialog.addContentView(dialogLayout, params);
		dialog.show();
	}

	/**
	 * Captures shareUI into a PNG at the new temp file path; a null capture writes nothing and
	 * leaves screenshotPath as it was.
	 */
	private void saveBmpToFile() {
		Bitmap bitmap = this.doScreenShot(shareUI);
		if (bitmap != null) {
			try {
				this.screenshotPath = createImageFile();
				File file = new File(this.screenshotPath);
				if (!file.exists()) {
					file.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(this.screenshotPath);
				// The quality argument is ignored for lossless PNG.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Same unit-shrinking scheme as refreshCaroliUI, writing to the finish-share dialog's calorie
	 * view.
	 */
	private void setCaroliUI(int caroli) {
		String caroliSpanStr = String.format(
				getString(R.string.user_today_fit_caroli), caroli);
		String caroliUnit = getString(
				R.string.user_today_fit_caroli_unit);
		SpannableString carolispan = new SpannableString(caroliSpanStr);
		carolispan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)),
				caroliSpanStr.indexOf(caroliUnit), caroliSpanStr.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.caroliTv.setText(carolispan);
	}
	
	/**
	 * Same unit-shrinking scheme as refreshFitTimeUI, writing to the finish-share dialog's time
	 * view.
	 */
	private void setFitTimeUI(int time) {
		String timeSpanStr = String.format(getString(R.string.user_today_fit_time), time);
		String timeUnit = getString(R.string.user_today_fit_time_unit);
		SpannableString timeSpan = new SpannableString(timeSpanStr);
		timeSpan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)),
				timeSpanStr.indexOf(timeUnit), timeSpanStr.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.timeTv.setText(timeSpan);
	}
}
