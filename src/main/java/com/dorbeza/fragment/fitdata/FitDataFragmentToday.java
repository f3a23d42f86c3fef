/*
 * Shows today's fitness totals (calories, minutes, check-ins) and a prompt to fill in height and
 * weight. It first draws the JSON cached in preferences, then fetches fresh data through
 * CardDataManager and applies results on the handler thread, but only while the fragment is added.
 * Two EventBus events trigger a refetch; registration happens in onCreateView and is removed in
 * onDetach. While a session is running (nonzero agoing id), the totals are hidden and a button
 * opens a dialog. Confirming it posts the record id, then refetches today's data and the last
 * finished record, which may open a share dialog.
 */
package com.dorbeza.fragment.fitdata;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.FitDataActivity;
import com.dorbeza.activity.UserInfoActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.FitDataToday;
import com.dorbeza.model.event.FitDataTodayRefreshEvent;
import com.dorbeza.model.event.NotifyTodayFitDataEvent;
import com.dorbeza.utils.FitDataTodayViewHelper;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.web.UrlRequest.RequestDelegate;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FitDataFragmentToday extends BaseFragment implements OnClickListener
{
	/**
	 * Relative endpoint that uploadFitData posts record_id to, to end the running session.
	 */
	private static final String UPLOAD_FIT_DATA_URL="client/fitness/finish-record";

	@From(R.id.fragment_home_card_fit_data_layout)
	private RelativeLayout screenShotLayout;

	private View layoutContent;
	// 未完成时候的布局
	@From(R.id.fit_data_improve_btn)
	private TextView goUserInfoBtn;
	@From(R.id.fit_data_x_btn)
	private ImageView closeWarningIv;
	@From(R.id.fit_data_today_user_info_improve_warn_layout)
	private RelativeLayout userInfoWarningLayout;
	// 计算显示今日健身数据的视图
	@From(R.id.fit_data_tv_num_of_time)
	private TextView todayFitTimeTv;
	@From(R.id.calorie_title)
	private TextView todayFitCalorietitle;
	@From(R.id.fit_data_tv_num_of_rate)
	private TextView todayFitSignTv;
	@From(R.id.fit_data_tv_num_of_calorie)
	private TextView todayFitCaloriTv;
	@From(R.id.fit_data_btn_today)
	private Button todayFitBtnTv;
	@From(R.id.fit_data_time_layout)
	private RelativeLayout fitTimeLayout;
	@From(R.id.fit_data_sign_count_layout)
	private RelativeLayout fitSignCountLayout;
	// 今日数据 分享icon
	@From(R.id.fit_data_iv_detail)
	private ImageView todayFitShareIv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LogUtils.d("2525 FitDataFragmentToday onCreateView");
		layoutContent = inflater.inflate(R.layout.ui_fit_data_today, container, false);
		// onCreateView can run again while the fragment stays attached, and onDetach unregisters
		// only once, so this check avoids a second registration.
		if (!EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().register(this);
		}
		return layoutContent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The timestamp is cleared before the first fetch; fetchFitData writes it again only on a
		// successful response.
		IOUtils.removePreferenceValue("last_fetch_fit_data_time");
		initUI();
		fetchFitData();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		updateImproveUsrInfoUI();
	}

	/**
	 * The first visible call is skipped because initUI already refreshes the warning, and that
	 * call may come before the injected views exist.
	 */
	private boolean isFirstVisible = true;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		LogUtils.d("2525 FitDataFragmentToday isVisibleToUser=%s", isVisibleToUser);

		if (isVisibleToUser)
		{
			if (!isFirstVisible)
			{
				updateImproveUsrInfoUI();
			}
			isFirstVisible = false;

			if (CardSessionManager.getSessionManager().isLogin())
			{

			}
		}
	}

	/**
	 * Both event handlers run on the main thread and only start a fetch; the view update is
	 * applied later, in the fetch callback.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFitDataTodayRefreshEventMainThread(FitDataTodayRefreshEvent event)
	{
		LogUtils.d(">>>> FitDataFragmentToday onFitDataTodayRefreshEventMainThread");
		// 刷新数据
		fetchFitData();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNotifyTodayFitDataEventMainThread(NotifyTodayFitDataEvent event)
	{
		fetchFitData();
	}

	// 通用控件的初始化
	private void initUI()
	{
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) todayFitBtnTv.getLayoutParams();
		// Integer math multiplies before dividing, so a width of 1080 gives 1080*2/5 = 432.
		lp.width = SysUtils.WIDTH * (2) / 5;
		todayFitBtnTv.setLayoutParams(lp);

		closeWarningIv.setOnClickListener(this);
		goUserInfoBtn.setOnClickListener(this);
		layoutContent.setOnClickListener(this);

		// Clearing the dismissal flag makes the warning eligible to show again each time this view
		// is built.
		IOUtils.removePreferenceValue("update_user_info_has_closed");
		// With no cached JSON, a default FitDataToday is drawn instead.
		final String todayFitDataJson = IOUtils.getPreferenceValue("fit_data_today_json_string");

		FitDataToday today = new FitDataToday();

		if (LangUtils.isNotEmpty(todayFitDataJson))
		{
			JSONObject json = WebUtils.parseJsonObject(todayFitDataJson);
			today = FitDataToday.fromJson(json);
		}

		updateImproveUsrInfoUI();
		updateTodayView(today);

	}

	/**
	 * The warning shows only for a logged-in user with height or weight at or below zero who has
	 * not dismissed it (flag empty); in every other case, including no user, it is hidden.
	 */
	public void updateImproveUsrInfoUI()
	{
		CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();

		String state = IOUtils.getPreferenceValue("update_user_info_has_closed");

		if (cardUser != null)
		{
			if (cardUser.getHeight() > 0 && cardUser.getWeight() > 0)
			{
				userInfoWarningLayout.setVisibility(View.GONE);
			}
			else if ((cardUser.getHeight() <= 0 || cardUser.getWeight() <= 0) && LangUtils.isEmpty(state))
			{
				userInfoWarningLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				userInfoWarningLayout.setVisibility(View.GONE);
			}
		}
		else
		{
			userInfoWarningLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Ongoing-session minutes and calories from the latest updateTodayView; showFitTimingDialog
	 * reads them for its message.
	 */
	int minute;
	long caroli;

	private void updateTodayView(final FitDataToday today)
	{
		// A nonzero agoing id marks a session still in progress.
		boolean isTiming = today.getAgoing_id() == 0 ? false : true;

		// The share listener is set again on every update and opens FitDataActivity only when a
		// session is logged in.
		todayFitShareIv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if (CardSessionManager.getSessionManager().isLogin())
				{
					JumpCenter.Jump2Activity(getActivity(), FitDataActivity.class, -1, null);
				}

			}
		});

		caroli = today.getAgoing_calories();
		minute = today.getAgoing_minutes();
		if (!isTiming)
		{
			todayFitBtnTv.setVisibility(View.GONE);
			fitTimeLayout.setVisibility(View.VISIBLE);
			fitSignCountLayout.setVisibility(View.VISIBLE);
			todayFitCaloriTv.setVisibility(View.VISIBLE);
			todayFitCalorietitle.setVisibility(View.VISIBLE);
			// Clearing the listener keeps the hidden button from holding a finished record id.
			todayFitBtnTv.setOnClickListener(null);
		}
		else
		{
			todayFitBtnTv.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps these views' layout space, so sibling positions do
			// not shift while the button shows.
			fitTimeLayout.setVisibility(View.INVISIBLE);
			fitSignCountLayout.setVisibility(View.INVISIBLE);
			todayFitCaloriTv.setVisibility(View.INVISIBLE);
			todayFitCalorietitle.setVisibility(View.INVISIBLE);
			todayFitBtnTv.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					showFitTimingDialog(today.getAgoing_id());
				}
			});

		}

		// Day totals are refreshed in both branches, even while they are hidden.
		refreshCaroliUI(today.getTotal_calories());
		refreshFitTimeUI(today.getTotal_minutes());
		refreshFitCountUI(today.getCheckin_count());
	}

	/**
	 * Formats the value into the resource text, then sizes everything from the unit's first index
	 * to the end at rp(14); the formatted text must contain the unit string, because indexOf gives
	 * -1 otherwise. If the text were "350 kcal" with unit "kcal", the span would cover indices 4
	 * to 8.
	 */
	private void refreshCaroliUI(long caroli)
	{
		String caroliSpanStr = String.format(getActivity().getString(R.string.user_today_fit_caroli), caroli);
		String caroliUnit = getActivity().getString(R.string.user_today_fit_caroli_unit);
		SpannableString carolispan = new SpannableString(caroliSpanStr);
		carolispan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)), caroliSpanStr.indexOf(caroliUnit), caroliSpanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		todayFitCaloriTv.setText(carolispan);
	}

	/**
	 * Same unit-sizing pattern as refreshCaroliUI, applied to total minutes.
	 */
	private void refreshFitTimeUI(int time)
	{
		String timeSpanStr = String.format(getActivity().getString(R.string.user_today_fit_time), time);
		String timeUnit = getActivity().getString(R.string.user_today_fit_time_unit);
		SpannableString timeSpan = new SpannableString(timeSpanStr);
		timeSpan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)), timeSpanStr.indexOf(timeUnit), timeSpanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		todayFitTimeTv.setText(timeSpan);
	}

	/**
	 * Same unit-sizing pattern, applied to the check-in count.
	 */
	private void refreshFitCountUI(int count)
	{
		String signSpanStr = String.format(getActivity().getString(R.string.user_today_fit_sign), count);
		String signUnit = getActivity().getString(R.string.user_today_fit_sign_unit);
		SpannableString signSpan = new SpannableString(signSpanStr);
		signSpan.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)), signSpanStr.indexOf(signUnit), signSpanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		todayFitSignTv.setText(signSpan);
	}

	/**
	 * On success, draws the returned FitDataToday and stores the current time in milliseconds; on
	 * failure, or when no value is returned, it redraws from the cached JSON. Both paths check
	 * isAdded because the refresh methods call getActivity.
	 */
	private void fetchFitData()
	{
		CardDataManager.fetchTodayFitData(new CardDataManager.DataResultListener()
		{
			@Override
			public void onFinish(boolean ret, Object... params)
			{
				if (ret && params.length > 0)
				{
					// The listener is expected to put the FitDataToday first; any other type there
					// would fail this cast.
					final FitDataToday today = (FitDataToday) params[0];

					ViewUtils.runInHandlerThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (today != null && isAdded())
							{
								updateTodayView(today);
								IOUtils.savePreferenceValue("last_fetch_fit_data_time", String.valueOf(new Date().getTime()));
							}
						}
					});

				}
				else
				{
					ViewUtils.runInHandlerThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Fallback path: the same cache read as initUI, so a failed fetch
							// still shows the last saved day.
							final String todayFitDataJson = IOUtils.getPreferenceValue("fit_data_today_json_string");

							FitDataToday today = new FitDataToday();

							if (LangUtils.isNotEmpty(todayFitDataJson))
							{
								JSONObject json = WebUtils.parseJsonObject(todayFitDataJson);
								today = FitDataToday.fromJson(json);
							}

							if (isAdded())
							{
								updateTodayView(today);
							}
						}
					});
				}
			}

		});

	}

	/**
	 * Ends the session with the given record id; on success, today's data and the last finished
	 * record are fetched again.
	 */
	private void uploadFitData(final int recordID)
	{
		UrlRequest r = new UrlRequest(UPLOAD_FIT_DATA_URL);
		r.addPostParam("record_id", recordID);
		r.setDelegate(new RequestDelegate()
		{

			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString)
			{
				// getString needs an attached fragment, hence the isAdded check before the toast.
				if (isAdded())
				{
					ViewUtils.showToast(getString(R.string.user_today_fit_data_upload_warning), Toast.LENGTH_LONG);
				}
			}

			@Override
			public void requestFinished(UrlRequest request)
			{
				ViewUtils.runInHandlerThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Waits 1000 ms after posting to the handler, then refetches; the
						// callbacks of both fetches do their own isAdded checks.
						ViewUtils.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								fetchFitData();
								fetchLastEndRecord();
							}
						}, 1000);
					}
				});
			}

		});
		r.start();
	}

	@Override
	public void onClick(View v)
	{
		if (v == layoutContent)
		{
		}
		else if (v == closeWarningIv)
		{
			// The dismissal lasts until initUI clears the flag on the next view creation.
			IOUtils.savePreferenceValue("update_user_info_has_closed", "true");
			userInfoWarningLayout.setVisibility(View.GONE);
		}
		else if (v == goUserInfoBtn)
		{
			Intent i = new Intent(getActivity(), UserInfoActivity.class);
			getActivity().startActivity(i);
		}
	}

	/**
	 * Shows the share dialog at most once per finished record. The last shown id comes from
	 * preferences (empty counts as 0), and the dialog opens only for a new nonzero id whose start
	 * is under 72 hours ago. The id is saved before the age check, so an older record is marked
	 * and never shown. For example, stored "15" with new id 16 started 10 hours ago saves 16 and
	 * shows the dialog.
	 */
	private void fetchLastEndRecord()
	{
		CardDataManager.fetchLastEndRecord(new CardDataManager.DataResultListener()
		{
			@Override
			public void onFinish(boolean ret, Object... params)
			{
				if (ret && params.length > 0)
				{
					// 显示弹层
					String recordID = IOUtils.getPreferenceValue("last_fit_data_dialog_record");
					if (LangUtils.isEmpty(recordID))
					{
						recordID = "0";
					}
					final int id = LangUtils.parseInt(recordID);
					final String shareDesc = (String) params[0];
					// The listener must supply five values in this order: description, duration,
					// calories, record id and start text; only the first is guaranteed by the
					// length check.
					final int timeLength = (Integer) params[1];
					final int calories = (Integer) params[2];
					final int newRecordID = (Integer) params[3];
					final String startDate = (String) params[4];

					ViewUtils.runInHandlerThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (newRecordID != 0 && newRecordID != id && isAdded())
							{
								IOUtils.savePreferenceValue("last_fit_data_dialog_record", String.valueOf(newRecordID));

								SimpleDateFormat format = new SimpleDateFormat(getActivity().getString(R.string.circle_format));
								Date date;
								try
								{
									// An unparsable start date falls back to now, which always
									// passes the 72-hour check.
									date = format.parse(startDate);
								}
								catch (Exception e)
								{
									date = new Date();
									e.printStackTrace();
								}

								if (LangUtils.hoursBetweenDate(date, new Date()) < 72)
								{
									new FitDataTodayViewHelper().showShareAfterFinishDialog(getActivity(), shareDesc, timeLength, calories);
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * The message uses the minute and caroli fields from the latest updateTodayView; the negative
	 * button only dismisses, and the positive one ends the session through uploadFitData.
	 */
	private void showFitTimingDialog(final int recordID)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());

		String msg = String.format(getString(R.string.user_today_fit_time_dialog_detail_data_got_end_or_not), minute, caroli);

		builder.setMessage(msg).setNegativeButton(getString(R.string.user_today_fit_time_dialog_detail_end_no), null).setPositiveButton(getString(R.string.user_today_fit_time_dialog_detail_end_yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				uploadFitData(recordID);
			}
		}).setTitleImg(R.drawable.ic_fit_timing_dialog_title);
		builder.show();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Pairs with the registration in onCreateView.
		EventBus.getDefault().unregister(this);
	}
}
