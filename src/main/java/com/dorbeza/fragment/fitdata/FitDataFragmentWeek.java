/*
 * Shows this week's total workout time in hours and energy used. On view creation it binds the
 * views, then requests records from Monday through Sunday of the current week. The parsed records
 * go into mCurrentData, and updateUI then runs on the handler thread. Tapping the arrow or the
 * card opens the detail screen when a session is logged in.
 */
package com.dorbeza.fragment.fitdata;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.FitDataDetailActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.FitDataDetail;
import com.dorbeza.model.FitDataDetail.FitDataEnergyItem;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.web.UrlRequest.RequestDelegate;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FitDataFragmentWeek extends BaseFragment implements OnClickListener
{
	private View layoutContent;

	// 本周健身时长、消耗能量
	private TextView tvWeekTimeSum;
	private TextView tvWeekEnergySum;

	// 本周圆弧进入详情界面的箭头
	private ImageView ivWeekArrow;
	
	/**
	 * Null until the first response with a records array; the update methods dereference it, so
	 * updateUI must not run before then.
	 */
	private FitDataDetail mCurrentData;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LogUtils.d("v3333 FitDataFragmentWeek onCreateView");
		layoutContent = inflater.inflate(R.layout.ui_fit_data_week, container, false);

		initUI();
		performFetchFitData();
		
		return layoutContent;
	}

	private void initUI()
	{
		ivWeekArrow = (ImageView) ViewUtils.find(layoutContent, R.id.iv_fit_data_week_arrow);
		ivWeekArrow.setOnClickListener(this);
		layoutContent.setOnClickListener(this);
		
		tvWeekTimeSum = (TextView) ViewUtils.find(layoutContent, R.id.tv_fit_week_time);
		tvWeekEnergySum = (TextView) ViewUtils.find(layoutContent, R.id.tv_fit_data_week_energy);
	}

	/**
	 * Public so that holders of the fragment can redraw from the current data.
	 */
	public void updateUI()
	{
		// Guards calls made before initUI has found the views or after the fragment has left its
		// activity.
		if(tvWeekTimeSum != null && isAdded())
		{
			updateFitTime();
			updateFitEnergy();
		}
	}
	
	private void updateFitTime()
	{
		// Groups thousands and keeps at most one decimal, so 1234.56 hours prints "1,234.6" and
		// 2.0 prints "2".
		NumberFormat doubleFormatter = new DecimalFormat("#,###,###.#");
		final String strFitTime = this.getString(R.string.fit_data_detail_fit_time, doubleFormatter.format(mCurrentData.getFitTimeInHour()));
		final String strFitTimeUnit = this.getString(R.string.fit_data_detail_fit_time_unit);
		SpannableString spanFitTime = new SpannableString(strFitTime);
		spanFitTime.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)), strFitTime.indexOf(strFitTimeUnit), strFitTime.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvWeekTimeSum.setText(spanFitTime);
	}
	
	private void updateFitEnergy()
	{
		// Keeps up to three decimals: 1234.5678 prints "1,234.568".
		NumberFormat doubleFormatter = new DecimalFormat("#,###,###.###");
		final String strFitEnergy = this.getString(R.string.fit_data_detail_fit_energy, doubleFormatter.format(mCurrentData.getFitEnergy()));
		final String strFitEnergyUnit = this.getString(R.string.fit_data_detail_fit_energy_unit);
		SpannableString spanFitEnergy = new SpannableString(strFitEnergy);
		spanFitEnergy.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)), strFitEnergy.indexOf(strFitEnergyUnit), strFitEnergy.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvWeekEnergySum.setText(spanFitEnergy);
	}

	private void performFetchFitData()
	{
		final Calendar calendar = Calendar.getInstance();
		// In a calendar whose week starts on Sunday, setting MONDAY on a Sunday would jump forward
		// to the next Monday. Stepping back to Saturday first keeps Sunday in the week that began
		// the Monday before; the end date is that Monday plus 6 days, at end of day.
		if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
		{
			calendar.add(Calendar.DAY_OF_WEEK, -1);
		}
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		final Date startDate = LangUtils.cc_dateByMovingToBeginningOfDay(calendar.getTime());
		final Date endDate = LangUtils.cc_dateByMovingToEndOfDay(LangUtils.dateByAddingTimeDay(startDate, 6));
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		final SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_year_month_day_1));

		params.put("start", dateFormat.format(startDate));
		params.put("end", dateFormat.format(endDate));
		UrlRequest r = new UrlRequest("/client/fitness/record", params);
		LogUtils.d("v3333 fetchFitData url=%s", r.getUrl());
		r.setDelegate(new RequestDelegate()
		{
			@Override
			public void requestFinished(UrlRequest request)
			{
				JSONObject dataJson = request.getJsonData();
				if (dataJson != null)
				{
					//解析本周数据
				    
				    JSONArray recordsJsonArray = WebUtils.getJsonArray(dataJson, "records");
				    // Without a records array, mCurrentData and the screen stay unchanged; entries
				    // that are null or fail to parse are skipped.
				    if(recordsJsonArray != null)
					{
						List<FitDataEnergyItem> energyItems = new ArrayList<FitDataEnergyItem>(recordsJsonArray.size());
						for (int j = 0; j < recordsJsonArray.size(); j++)
						{
							final JSONObject energyItemJson = WebUtils.getJsonObject(recordsJsonArray, j);
							if(energyItemJson != null)
							{
								final FitDataEnergyItem energyItem = FitDataEnergyItem.fromJson(energyItemJson);
								if (energyItem != null)
								{
									energyItems.add(energyItem);
								}
							}
						}
						
						mCurrentData = new FitDataDetail();
						mCurrentData.setStartDate(startDate);
						mCurrentData.setEndDate(endDate);
						// The range always spans seven days, Monday to Sunday.
						mCurrentData.setDateCount(7);
						mCurrentData.setEnergyItems(energyItems);
				    	ViewUtils.runInHandlerThread(new Runnable()
						{
							@Override
							public void run()
							{
								updateUI();
							}
						});
					}
				}
			}

			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString)
			{
				// Failure only shows a toast; earlier data stays on screen.
				ViewUtils.runInHandlerThread(new Runnable()
				{
					@Override
					public void run()
					{
						ViewUtils.showToast(ViewUtils.getString(R.string.fit_data_detail_fetch_failed_tip), Toast.LENGTH_LONG);
					}
				});
			}
		});
		r.start();
	}
	
	@Override
	public void onClick(View v)
	{
		// The arrow and the whole card lead to the same detail screen.
		if(v == ivWeekArrow || v == layoutContent)
		{
			if(CardSessionManager.getSessionManager().isLogin())
			{
				JumpCenter.Jump2Activity(getActivity(), FitDataDetailActivity.class, -1, null);
			}
		}
	}
}
