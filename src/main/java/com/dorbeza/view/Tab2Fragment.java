/*
 * Shows a paged list of merchants and their classes for one chosen day, filtered by business
 * district and gym type, with a date strip that runs from today to six days ahead. Date, filter,
 * city and location changes all go through updateList and fetchMerData to
 * CardDataManager.fetchMerchantData. Each callback compares the parameters it captured with the
 * current fields and drops stale results, while mFetchingNumber counts fetches still in flight.
 * updateListAuto does a quieter refresh on resume, gated by a timestamp and parameter key that
 * saveUpdateSuccessPreference stores in preferences after each successful fetch.
 */
package com.dorbeza.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMapUtils;
import com.dorbeza.adapter.MerchantWithClassesAdapter;
import com.dorbeza.card.ClassInfoActivity;
import com.dorbeza.card.FeedbackActivity;
import com.dorbeza.card.MainActivity;
import com.dorbeza.card.MerchantInfoActivity;
import com.dorbeza.card.model.BusinessDistrict;
import com.dorbeza.card.model.CardClass;
import com.dorbeza.card.model.CardMerchant;
import com.dorbeza.card.model.LocationCoordinate2D;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;
import com.umeng.fb.FeedbackAgent;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Tab2Fragment extends Fragment implements XListView.IXListViewListener, View.OnClickListener {

	/**
	 * Milliseconds, as passed to ObjectAnimator.setDuration, for the fade animations at the end of
	 * the class.
	 */
	private static final int ANI_DURTION = 200;

	/**
	 * Preference key for the time of the last successful merchant fetch, stored as "yyyy-MM-dd
	 * HH:mm"; updateListAuto skips refreshing when it is under five minutes old.
	 */
	private static final String MERCHANT_LAST_SUCCESS_DATE = "merchant_last_success_date";

	/**
	 * Preference key for the parameter string of the last successful fetch;
	 * saveUpdateSuccessPreference writes it and updateListAuto compares it with a freshly built
	 * one.
	 */
	private static final String MERCHANT_LAST_SUCCESS__FETCH_KEY = "merchant_last_success_fetch_key";

	/**
	 * Property name given to ObjectAnimator, so the animators drive the view's alpha.
	 */
	private static final String MAIN_ANI_NAME = "alpha";

	private TextView tvYesterday;
	private TextView tvToday;
	private TextView tvTomorrow;
	private TextView tvLoadedTip;

	private RelativeLayout layoutToTomorrow;
	private RelativeLayout layoutToYesterday;
	private RelativeLayout layoutLoading;
	private LinearLayout layoutLoadedTip;
	private Button btnLoadedTip;

	private LinearLayout mainLayout;
	private ImageView ivLoading;
	private AnimationDrawable mLoadingAnimation;

	private XListView mListView;
	private MerchantWithClassesAdapter mAdapter;
	private List<CardMerchant> mDatalist;
	/**
	 * Number of fetches started by fetchMerData and not yet finished; updateListView or the
	 * stale-result branches decrement it, and onResume and onLoadMore fetch only when it is zero
	 * or below.
	 */
	private volatile int mFetchingNumber = 0;
	private final int DIVIDER_HEIGHT = 8;

	private ExpandTabView mExpandTabView;
	private ExpandBusinessDistrictView mPopupViewLeft;
	private ExpandGymTypeView mPopupViewRight;

	private View mRootView;

	/**
	 * Current query parameters; fetch callbacks compare the values they captured against these and
	 * discard results that no longer match.
	 */
	private volatile LocationCoordinate2D mLocation;
	private volatile Date mSelectDate;
	/**
	 * Day that onResume last checked, used to notice that the calendar day changed while the
	 * fragment was away.
	 */
	private Date mSelectDateOriginal;

	/**
	 * Total page count reported by the last successful fetch, -1 while unknown; mPageIndex is the
	 * 1-based page to request next, each page holding 10 merchants.
	 */
	private volatile int mPageNum = -1;
	private volatile int mPageIndex = 1;
	private volatile int mGymType = 0;
	/**
	 * A bdId below zero, or a district that is empty or "-1", counts as no district filter when
	 * the sort type is chosen.
	 */
	private volatile long mBdId = -1;
	private volatile String mDistrict = "";
	private volatile String mCity = "";

	/**
	 * Popup views shown under the tabs; a view's index in this list is its tab position in
	 * mExpandTabView.
	 */
	private ArrayList<LinearLayout> mPopupViewArray = new ArrayList<LinearLayout>();

	/**
	 * Set at the end of onCreateView so the first onResume skips a refresh, because initUI has
	 * already started one through afterChooseDate.
	 */
	private boolean bFirstInit = false;
	/**
	 * When set from outside, the next updateListAuto skips both of its cache checks, fetches
	 * anyway, and clears the flag.
	 */
	private boolean mustUpdateList = false;

	/**
	 * Returns true when there is no tab view or its onPressBack returns false, otherwise false.
	 */
	public boolean onBackPressed() {
		return mExpandTabView == null || !mExpandTabView.onPressBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.d(">>>> Tab2 onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.d(">>>> Tab2 onCreateView()");
		// Order matters: initData fills mLocation and mCity before initUI's afterChooseDate starts
		// a fetch, initList creates the loading views and adapter that updateList touches, and
		// initListener needs the popup views made in initUI.
		mRootView = inflater.inflate(R.layout.tab_fragment_2, container, false);
		initData();
		initList();
		initUI();
		initListener();

		updateBD(CardLocationManager.getInstance().getCityName());

		bFirstInit = true;

		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.d(">>>> tab2 onResume()");
		// A day change since the last check jumps back to today and reloads; on the same day a
		// silent refresh runs only if no fetch is in flight.
		if (bFirstInit) {
			bFirstInit = false;
		} else if (!LangUtils.isSameDay(mSelectDateOriginal, (new Date()))) {
			LogUtils.d(">>>> onResume() !isSameDay");
			mSelectDateOriginal = new Date();
			afterChooseDate(mSelectDateOriginal);
		} else {
			LogUtils.d(">>>> onResume() isSameDay");
			if (mFetchingNumber <= 0) {
				updateListAuto(mLocation, mSelectDate, mGymType, mCity, mBdId, mDistrict, mPageIndex, mPageNum);
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The cast needs the host activity to be MainActivity.
		if (isVisibleToUser && getActivity() != null) {
			((MainActivity) getActivity()).startLocation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the spinner while hidden; updateList starts it again whenever it shows the loading
		// overlay.
		mLoadingAnimation.stop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void initData() {

		mSelectDate = new Date();
		mSelectDateOriginal = new Date();
		mLocation = CardLocationManager.getInstance().getLocation();
		mGymType = 0;
		mBdId = -1;
		mCity = CardLocationManager.getInstance().getCityName();

	}

	private void initList() {
		if (mRootView != null) {
			layoutLoading = (RelativeLayout) mRootView.findViewById(R.id.layout_loading);
			// Setting a click listener, even null, makes these overlays clickable, so they absorb
			// taps instead of passing them to the list beneath.
			layoutLoading.setOnClickListener(null);
			ivLoading = (ImageView) mRootView.findViewById(R.id.iv_loading);
			// The cast requires the ImageView background to be an AnimationDrawable.
			mLoadingAnimation = (AnimationDrawable) ivLoading.getBackground();
			mLoadingAnimation.start();

			layoutLoadedTip = (LinearLayout) mRootView.findViewById(R.id.layout_load_tip);
			layoutLoadedTip.setOnClickListener(null);
			btnLoadedTip = (Button) mRootView.findViewById(R.id.btn_load_again);
			tvLoadedTip = (TextView) mRootView.findViewById(R.id.tv_load_tip);
			btnLoadedTip.setOnClickListener(this);

			mListView = (XListView) mRootView.findViewById(R.id.lv_merchant_with_classes);
			mListView.setPullLoadEnable(true);

			mAdapter = new MerchantWithClassesAdapter(getActivity());
			mListView.setAdapter(mAdapter);
			mAdapter.setOnClassItemClickListener(new MerchantWithClassesAdapter.OnClassItemClickListener() {

				@Override
				public void onClassItemClick(View view, int merchantPosition, int classPosition) {
					// A merchant without classes only shows its name as a toast; otherwise the
					// class screen opens with merchant id, class id and selected date.
					CardMerchant cm = (CardMerchant) mAdapter.getItem(merchantPosition);
					if (!LangUtils.isEmpty(cm.getCardClasses())) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("single_card_merchant_id", cm.getMerchantID());
						bundle.putSerializable("card_merchant_select_date", mSelectDate);
						bundle.putSerializable("single_card_class_id", ((CardClass) cm.getCardClasses().get(classPosition)).getClassID());
						JumpCenter.Jump2Activity(getActivity(), ClassInfoActivity.class, -1, bundle);
					} else {
						ViewUtils.showToast(cm.getName(), Toast.LENGTH_LONG);
					}
				}
			});

			mListView.setDividerHeight(ViewUtils.rp(DIVIDER_HEIGHT));

			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CardManager.logUmengEvent("gym_click");
					// A tap on the merchant row opens the merchant screen for the selected date.
					CardMerchant cardMerchant = mAdapter.getItem(position);
					if (cardMerchant != null) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("card_merchant_select_date", mSelectDate);
						bundle.putSerializable("single_card_merchant_id", cardMerchant.getMerchantID());
						JumpCenter.Jump2Activity(getActivity(), MerchantInfoActivity.class, -1, bundle);
					}
				}
			});
		}
	}

	private void initUI() {
		tvYesterday = (TextView) mRootView.findViewById(R.id.tv_yesterday);
		tvToday = (TextView) mRootView.findViewById(R.id.tv_today);
		tvTomorrow = (TextView) mRootView.findViewById(R.id.tv_tomorrow);
		layoutToYesterday = (RelativeLayout) mRootView.findViewById(R.id.layout_yesterday);
		layoutToYesterday.setOnClickListener(this);
		layoutToTomorrow = (RelativeLayout) mRootView.findViewById(R.id.layout_tomorrow);

		mainLayout = (LinearLayout) mRootView.findViewById(R.id.layout_main);

		layoutToTomorrow.setOnClickListener(this);

		// Draws the date strip and starts the first list fetch.
		afterChooseDate(mSelectDate);

		mExpandTabView = (ExpandTabView) mRootView.findViewById(R.id.expand_tab_view);
		mPopupViewLeft = new ExpandBusinessDistrictView(getActivity());
		mPopupViewRight = new ExpandGymTypeView(getActivity());
		// mPopupViewArray is a field that outlives the view, so popups from an earlier
		// onCreateView are emptied and dropped before the new ones are added.
		if (mPopupViewArray != null) {
			for (LinearLayout eachPopupView : mPopupViewArray) {
				eachPopupView.removeAllViews();
			}
			mPopupViewArray.clear();
		}
		mPopupViewArray.add(mPopupViewLeft);
		mPopupViewArray.add(mPopupViewRight);

		ArrayList<String> titlesArray = new ArrayList<String>();
		titlesArray.add(getString(R.string.business_zone));
		titlesArray.add(getString(R.string.traning_class));

		mExpandTabView.setValue(titlesArray, mPopupViewArray, mPopupViewLeft); // 设置ExpandTabview选中前显示的标题
		mExpandTabView.setTabTitle(mPopupViewLeft.getShowText(), 0);
		mExpandTabView.setTabTitle(mPopupViewRight.getShowText(), 1);

	}

	public boolean isBdDataEmpty() {
		return mPopupViewLeft == null ? true : mPopupViewLeft.isBdDataEmpty();
	}

	private void updateBD(String city) {
		CardDataManager.fetchBusinessDistricts_v2(city, new CardDataManager.DataResultListener() {

			@Override
			public void onFinish(boolean ret, Object... params) {
				// On success params[0] is a map of districts keyed by string, params[1] the hot
				// districts and params[2] the district names; they are applied to the popup
				// through ViewUtils.post.
				if (ret && params != null && params.length >= 1) {
					final HashMap<String, ArrayList<BusinessDistrict>> mapBDs = (HashMap<String, ArrayList<BusinessDistrict>>) params[0];
					final ArrayList<BusinessDistrict> hotBDs = (ArrayList<BusinessDistrict>) params[1];
					final ArrayList<String> districtsArray = (ArrayList<String>) params[2];

					ViewUtils.post(new Runnable() {

						@Override
						public void run() {

							if (mPopupViewLeft != null) {
								mPopupViewLeft.setData(mapBDs, hotBDs, districtsArray);
								mExpandTabView.setTabTitle(mPopupViewLeft.getShowText(), 0);
								mExpandTabView.setTabTitle(mPopupViewRight.getShowText(), 1);
							}
						}
					});
				}
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	private void afterChooseDate(Date date) {

		SimpleDateFormat formatWeekAndDay = new SimpleDateFormat(getString(R.string.fomat_tab2_date_with_week2), Locale.getDefault());
		SimpleDateFormat formatWeek = new SimpleDateFormat(getString(R.string.fomat_tab2_week), Locale.getDefault());
		SimpleDateFormat formatDay = new SimpleDateFormat(getString(R.string.fomat_tab2_date), Locale.getDefault());
		Date today = new Date();
		// Last selectable day: today plus 6, so seven days in all.
		Date nextWeekOfToday = LangUtils.dateByAddingTimeDay(today, 6);

		// On today the left arrow loses its pressed background because earlier days are refused in
		// onClick; on today+6 the right arrow does the same.
		if (LangUtils.isSameDay(date, today)) {

			tvToday.setText(getString(R.string.today));
			layoutToYesterday.setBackgroundColor(getResources().getColor(R.color.transparency));
		} else {

			if (LangUtils.isSameDay(date, nextWeekOfToday)) {
				layoutToTomorrow.setBackgroundColor(getResources().getColor(R.color.transparency));
			} else {
				layoutToTomorrow.setBackgroundResource(R.drawable.pressed_item_bkg);
			}
			tvToday.setText(formatWeekAndDay.format(date));

			layoutToYesterday.setBackgroundResource(R.drawable.pressed_item_bkg);
		}

		// Each neighbour label reads "today" when that day is today; for example, with tomorrow
		// selected the left label shows the today string instead of a date.
		Date lastDate = LangUtils.dateByAddingTimeDay(date, -1);
		tvYesterday.setText(LangUtils.isSameDay(lastDate, today) ? getString(R.string.today) : formatDay.format(lastDate));
		Date nextDate = LangUtils.dateByAddingTimeDay(date, 1);
		tvTomorrow.setText(LangUtils.isSameDay(nextDate, today) ? getString(R.string.today) : formatWeek.format(nextDate));
		// Must be set before updateList, which reads mSelectDate.
		mSelectDate = date;
		updateList(true, true);
	}

	/**
	 * Toggles the filter bar, first fetching district data again if the left popup has none;
	 * hiding also collapses any open popup.
	 */
	public void changeVisibilityOfExpandTab() {

		if (isBdDataEmpty()) {
			updateBD(CardLocationManager.getInstance().getCityName());
		}

		if (mExpandTabView == null) {
			LogUtils.d(">>>> changeVisibilityOfExpandTab() mExpandTabView = null, mRootView=%s", mRootView);
		} else if (mExpandTabView.getVisibility() == View.VISIBLE) {
			mExpandTabView.onPressBack();
			mExpandTabView.stopAnimation(-1);
			mExpandTabView.setVisibility(View.GONE);
		} else {
			mExpandTabView.setVisibility(View.VISIBLE);
			CardManager.logUmengEvent("filter_click");
		}
	}

	/**
	 * Sort is "dist" when a location is known and "order_num" when it is not or when a district
	 * filter is set. The fetch asks for page 1 with size pageIndex*10, so every page loaded so far
	 * comes back in one request; for example, pageIndex 3 asks for 30 merchants.
	 */
	private void updateListAuto(final LocationCoordinate2D location, final Date date, final int gymsType, final String city, final long bdId, final String district, final int pageIndex, final int pageNum) {

		String sortType;
		if (location == null) {
			sortType = "order_num";
		} else {
			sortType = "dist";
		}
		if ((LangUtils.isNotEmpty(district) && !district.equals("-1")) || bdId >= 0) {
			sortType = "order_num";
		}

		if (mustUpdateList) {
			mustUpdateList = false;
		} else {

			// Skips the refresh when the last success was under 5*60*1000 = 300000 ms ago; an
			// unparsable time falls through to the key check.
			String strMerchantLastSuccessDate = IOUtils.getPreferenceValue(MERCHANT_LAST_SUCCESS_DATE);
			if (!LangUtils.isEmpty(strMerchantLastSuccessDate)) {
				try {
					Date merchantLastSuccessDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())).parse(strMerchantLastSuccessDate);
					LogUtils.d(">>>> updateListAuto lastDate=%s", strMerchantLastSuccessDate);
					if ((new Date()).getTime() - merchantLastSuccessDate.getTime() < 5 * 60 * 1000) {
						return;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			String dateString = LangUtils.formatAlldayTime(date);

			String lastFetchKey = IOUtils.getPreferenceValue(MERCHANT_LAST_SUCCESS__FETCH_KEY);

			// The key is longitude and latitude to three decimals, then date, gym type, district,
			// bdId, sort and page; without a location the first two are left out. For example,
			// 116.3974 is written "116.397". A stored key that differs from this one ends the
			// method, so only the query that last succeeded is refreshed.
			if (!LangUtils.isEmpty(lastFetchKey)) {
				String s;

				if (location != null) {
					s = LangUtils.format("%s_%s_%s_%s_%s_%s_%s_%s", new DecimalFormat("##0.000").format(location.getLongitude()), new DecimalFormat("##0.000").format(location.getLatitude()), dateString, gymsType, district, bdId, sortType, pageIndex);
				} else {
					s = LangUtils.format("%s_%s_%s_%s_%s_%s", dateString, gymsType, district, bdId, sortType, pageIndex);
				}
				LogUtils.d(">>>> updateListAuto thisKey=%s; lastKey=%s", s, lastFetchKey);
				if ((!lastFetchKey.equals(s))) {
					return;
				}
			}
		}

		CardDataManager.fetchMerchantData(location, date, gymsType, city, district, bdId, -1,
				sortType, 1, pageIndex * 10, new CardDataManager.DataResultListener() {

					@Override
					public void onFinish(boolean ret, Object... params) {
						if (ret && params != null && params.length >= 1) {
							List<CardMerchant> resultList = (List<CardMerchant>) params[0];

							// Results are used only when they are not empty and every parameter,
							// page count included, still matches the fields; this path never
							// changes mFetchingNumber.
							if (!LangUtils.isEmpty(resultList) && (location == null ? mLocation == null : location.equals(mLocation)) && date.equals(mSelectDate) && gymsType == mGymType && bdId == mBdId && district.equals(mDistrict) && pageIndex == mPageIndex && pageNum == mPageNum) {
								LogUtils.d(">>>> updateListAuto success");

								if (mDatalist == null) {
									mDatalist = new ArrayList<CardMerchant>();
								} else {
									mDatalist.clear();
								}
								mDatalist.addAll(resultList);

								// Stores the new timestamp and key so another refresh within five
								// minutes is skipped.
								saveUpdateSuccessPreference();

								ViewUtils.post(new Runnable() {

									@Override
									public void run() {
										mAdapter.setList(mDatalist);
									}
								});

							}
						}
					}
				});
	}

	/**
	 * Builds the key in exactly the same format as updateListAuto, from the current fields, so the
	 * two strings match when nothing has changed.
	 */
	@SuppressLint("SimpleDateFormat")
	private void saveUpdateSuccessPreference() {

		String saveDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())).format(new Date());
		IOUtils.savePreferenceValue(MERCHANT_LAST_SUCCESS_DATE, saveDate);

		String strSortType;
		if (mLocation == null) {
			strSortType = "order_num";
		} else {
			strSortType = "dist";
		}
		if ((LangUtils.isNotEmpty(mDistrict) && !mDistrict.equals("-1")) || mBdId >= 0) {
			strSortType = "order_num";
		}
		String dateString = LangUtils.formatAlldayTime(mSelectDate);
		IOUtils.savePreferenceValue(MERCHANT_LAST_SUCCESS__FETCH_KEY, mLocation != null ? LangUtils.format("%s_%s_%s_%s_%s_%s_%s_%s", new DecimalFormat("##0.000").format(mLocation.getLongitude()), new DecimalFormat("##0.000").format(mLocation.getLatitude()), dateString, mGymType, mDistrict, mBdId, strSortType, mPageIndex) : LangUtils.format("%s_%s_%s_%s_%s_%s", dateString, mGymType, mDistrict, mBdId, strSortType, mPageIndex));
	}

	private void updateList(boolean isNew, boolean bShowLoading) {
		updateList(isNew, mLocation, mSelectDate, mGymType, mBdId, mDistrict, mCity, bShowLoading);
	}

	/**
	 * isNew restarts paging at page 1 with an unknown total and hides the tip; with bShowLoading
	 * the overlay appears and the adapter is emptied right away.
	 */
	private void updateList(boolean isNew, LocationCoordinate2D location, final Date date, final int gymsType, final long bdId, final String district, final String city, boolean bShowLoading) {

		if (isNew) {

			mPageIndex = 1;
			mPageNum = -1;
			if (bShowLoading && layoutLoading.getVisibility() != View.VISIBLE) {
				layoutLoading.setVisibility(View.VISIBLE);
				mLoadingAnimation.start();
			}
			layoutLoadedTip.setVisibility(View.GONE);

			if (!LangUtils.isEmpty(mDatalist)) {
				mDatalist.clear();
				if (bShowLoading) {
					mAdapter.setList(mDatalist);
				}
			}
		}

		// Nothing is fetched until the location manager knows a city name.
		if (LangUtils.isNotEmpty(CardLocationManager.getInstance().getCityName())) {
			fetchMerData(location, date, gymsType, bdId, district, city);
		}
	}

	private void fetchMerData(final LocationCoordinate2D location, final Date date, final int gymsType, final long bdId, final String district, final String city) {

		// Clamps a negative count back to zero before counting this fetch.
		if (mFetchingNumber < 0) {
			mFetchingNumber = 0;
		}
		mFetchingNumber++;

		// Past the last known page no request is made; updateListView(false) then shows the
		// end-of-data toast and turns off load-more.
		if (mPageNum > 0 && mPageIndex > mPageNum) {
			updateListView(false);
		} else {
			String s = "dist";
			if (location == null) {
				s = "order_num";
			}
			CardDataManager.fetchMerchantData(location, date, gymsType, city, district, bdId, -1,
					(LangUtils.isNotEmpty(district) && !district.equals("-1")) || bdId >= 0 ? "order_num" : s, mPageIndex, 10, new CardDataManager.DataResultListener() {

						@Override
						public void onFinish(boolean ret, Object... params) {

							// A location change since the request makes the result stale; the
							// counter is decremented here because updateListView is not reached.
							if (location == null) {
								if (mLocation != null) {
									mFetchingNumber--;
									return;
								}
							} else if (!location.equals(mLocation)) {
								mFetchingNumber--;
								return;
							}
							// Page index is not compared, so a later page of the same query is
							// appended to the earlier ones.
							if (date.equals(mSelectDate) && gymsType == mGymType && bdId == mBdId && district.equals(mDistrict)
									&& mCity.equals(city)) {
								if (ret && params != null && params.length >= 1) {
									LogUtils.d(">>>> onFinish success: date=%s；gymsType＝%s; bdID=%s; district=%s", date, gymsType, bdId, district);
									// params[1] is the total page count as an Integer.
									mPageNum = (Integer) params[1];

									if (mDatalist == null) {
										mDatalist = new ArrayList<CardMerchant>();
									}
									// Page 1 replaces the list and later pages append to it.
									if (mPageIndex <= 1) {
										mDatalist.clear();
									}

									List<CardMerchant> resultList = (List<CardMerchant>) params[0];
									mDatalist.addAll(resultList);

									saveUpdateSuccessPreference();
								}
								// Called on success and failure alike; it decrements
								// mFetchingNumber and updates the UI.
								updateListView(ret);
							} else {
								LogUtils.d(">>>> onFinish fail: date=%s, mSelectDate=%s；gymsType＝%s, mGymType=%s; bdID=%s, mBdId=%s", date, mSelectDate, gymsType, mGymType, bdId, mBdId);
								mFetchingNumber--;
							}
						}
					});
		}
	}

	@Override
	public void onClick(View v) {

		if (v.equals(layoutToYesterday)) {

			Date today = new Date();
			// Days before today are refused with a toast.
			if (LangUtils.isSameDay(mSelectDate, today)) {
				ViewUtils.showToast(getResources().getString(R.string.not_support_before_today), Toast.LENGTH_SHORT);
			} else {
				CardManager.logUmengEvent("date_pick");
				afterChooseDate(LangUtils.dateByAddingTimeDay(mSelectDate, -1));
			}

		} else if (v.equals(layoutToTomorrow)) {

			Date nextWeekOfToday = LangUtils.dateByAddingTimeDay(new Date(), 6);
			// Days after today+6 are refused with a toast.
			if (LangUtils.isSameDay(mSelectDate, nextWeekOfToday)) {
				ViewUtils.showToast(getResources().getString(R.string.not_support_7_after_today), Toast.LENGTH_SHORT);
			} else {
				CardManager.logUmengEvent("date_pick");
				afterChooseDate(LangUtils.dateByAddingTimeDay(mSelectDate, 1));
			}

		} else if (v.equals(btnLoadedTip)) {
			// The button's current text, set in updateListView, picks the action: the empty-list
			// text opens feedback and the network-failure text retries the list.
			if (btnLoadedTip.getText().equals(getResources().getString(R.string.merchant_list_empty_btn))) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), FeedbackActivity.class);

				// 只使用conversation的id，则此处可获取默认的conversation
				String id = new FeedbackAgent(getActivity()).getDefaultConversation().getId();
				intent.putExtra("conversation_id", id);
				startActivity(intent);

			} else if (btnLoadedTip.getText().equals(getResources().getString(R.string.merchant_net_fail_btn))) {

				updateList(true, true);
			}

			((MainActivity) getActivity()).startLocation();
		}
	}

	/**
	 * Runs through ViewUtils.runInHandlerThread and always decrements the fetch counter. On
	 * success it shows the list or the empty tip and allows load-more only when there is more than
	 * one page. On failure it either reports the end of data or shows the network-failure tip with
	 * a retry button.
	 */
	private void updateListView(final boolean bSuccess) {

		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {

				mFetchingNumber--;

				if (bSuccess) {

					layoutLoadedTip.setVisibility(View.GONE);
					mAdapter.setList(mDatalist);

					if (LangUtils.isEmpty(mDatalist)) {
						layoutLoadedTip.setVisibility(View.VISIBLE);
						tvLoadedTip.setText(R.string.merchant_list_empty);
						btnLoadedTip.setText(R.string.merchant_list_empty_btn);
					}

					if (mPageNum <= 1) {
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(true);
					}
				} else {

					// Page index beyond a known page count means load-more ran past the end.
					if (mPageIndex > mPageNum && mPageNum > 0) {
						layoutLoadedTip.setVisibility(View.GONE);
						mListView.setPullLoadEnable(false);

						ViewUtils.showToast(getResources().getString(R.string.feich_data_warn), Toast.LENGTH_SHORT);
					} else {
						mListView.setPullLoadEnable(true);
						tvLoadedTip.setText(getResources().getString(R.string.merchant_net_fail_tip));
						btnLoadedTip.setText(R.string.merchant_net_fail_btn);
						layoutLoadedTip.setVisibility(View.VISIBLE);
					}

				}
				LogUtils.d(">>>> tab2 updateListView bSuccess=%s", bSuccess);

				// Whatever the outcome, the overlay and the pull header and footer are stopped.
				layoutLoading.setVisibility(View.GONE);
				mLoadingAnimation.stop();

				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		});

	}

	@Override
	public void onRefresh() {

		// Pull-to-refresh reloads from page 1 without the overlay.
		updateList(true, false);
		((MainActivity) getActivity()).startLocation();
	}

	@Override
	public void onLoadMore() {
		// Load-more runs only when no fetch is in flight; the page index is raised before
		// fetchMerData reads it.
		if (mFetchingNumber <= 0) {
			mPageIndex = mPageIndex + 1;
			CardManager.logUmengEvent("list_load");
			updateList(false, false);
		}
	}

	private void initListener() {

		mPopupViewLeft.setOnSelectListener(new ExpandBusinessDistrictView.OnSelectListener() {

			@Override
			public void selectItem(long nBdId, String strDistrict) {

				afterChooseBD(mPopupViewLeft, nBdId, strDistrict);
			}
		});

		mPopupViewRight.setOnSelectListener(new ExpandGymTypeView.OnSelectListener() {

			@Override
			public void getValue(int gymType, String strGymTypeName) {

				afterChooseGymType(mPopupViewRight, gymType, strGymTypeName);

			}
		});
	}

	/**
	 * Treated as changed when exactly one location is null or the two are unequal; for equal
	 * locations the distance is computed only to be logged. A change reloads the list with the
	 * overlay.
	 */
	public void afterChangeLocation(LocationCoordinate2D newLocation) {

		LogUtils.d(">>>> afterChangeLocation new=%s, last=%s", newLocation, mLocation);
		boolean isLocationChanged;

		if (null == newLocation && null == mLocation) {
			isLocationChanged = false;
		} else if (null == newLocation || null == mLocation || !newLocation.equals(mLocation)) {
			isLocationChanged = true;
		} else {
			isLocationChanged = false;
			float betweenDistance = AMapUtils.calculateLineDistance(LocationCoordinate2D.toMapData(mLocation), LocationCoordinate2D.toMapData(newLocation));
			LogUtils.d(">>>> afterChangeLocation betweenDistance=%s", betweenDistance);
		}

		if (isLocationChanged) {

			mLocation = newLocation == null ? null : newLocation;
			updateList(true, true);
		}
	}

	public void afterChangeCity(String city) {

		// A new non-empty city clears the district filter to "-1" and bdId -1, then reloads both
		// the list and the district data.
		if (!LangUtils.isEmpty(city) && !mCity.equals(city)) {
			mCity = city;
			mBdId = -1;
			mDistrict = "-1";
			updateList(true, true);
			updateBD(city);
		}
	}

	private void afterChooseBD(View view, long nBdId, String strDistrict) {

		mExpandTabView.onPressBack(); // 收缩
		// Position is the popup's tab index, or -1 if the view is not in mPopupViewArray.
		int position = mPopupViewArray.indexOf(view); // 取出位置

		// The "all" entry is stored as "-1", which the sort rule treats as no district.
		if (strDistrict.equals(getResources().getString(R.string.bd_all))) {
			strDistrict = "-1";
		}
		// Reloads only when the district id or name actually changed.
		if (position >= 0 && (mBdId != nBdId || !mDistrict.equals(strDistrict))) {
			mBdId = nBdId;
			mDistrict = strDistrict;

			mExpandTabView.setTabTitle(mPopupViewLeft.getShowText(), position);
			updateList(true, true);
		}

	}

	private void afterChooseGymType(View view, int gymType, String strGymTypeName) {

		mExpandTabView.onPressBack(); // 收缩

		int position = mPopupViewArray.indexOf(view);

		// Reloads only when the tab title and the gym type both differ from the new choice.
		if (position >= 0 && !mExpandTabView.getTabTitle(position).equals(strGymTypeName) && mGymType != gymType) {

			mExpandTabView.setTabTitle(strGymTypeName, position);
			mGymType = gymType;
			updateList(true, true);
		}
	}

	/**
	 * Calls onPressBack, so besides returning its result this also collapses an open popup.
	 */
	public boolean getExpandTabViewIsExpand() {
		return mExpandTabView.onPressBack();
	}

	public boolean isMustUpdateList() {
		return mustUpdateList;
	}

	public void setMustUpdateList(boolean mustUpdateList) {
		this.mustUpdateList = mustUpdateList;
	}

	/**
	 * Fades the view in from alpha 0 to 1 over ANI_DURTION while scrolling mainLayout from 0 down
	 * to height; for example, height 120 at value 0.5 gives scrollY 60.
	 */
	@SuppressLint("NewApi")
	public void heightToMAXAnimRun(final LinearLayout view, final int height) {

		ObjectAnimator anim = ObjectAnimator.ofFloat(view, MAIN_ANI_NAME, new float[] { 0.0F, 1.0F }).setDuration(ANI_DURTION);
		anim.start();

		LinearLayout.LayoutParams la = (LinearLayout.LayoutParams) view.getLayoutParams();

		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float cVal = (Float) animation.getAnimatedValue();
				int scrollY = (int) (height * cVal);
				mainLayout.scrollTo(0, scrollY);
			}
		});
	}

	/**
	 * Fades the view out from alpha 1 to 0 while scrolling mainLayout by height*(value-1), from 0
	 * to -height; for example, height 120 at value 0.25 gives scrollY -90.
	 */
	@SuppressLint("NewApi")
	public void heightToMINAnimRun(final LinearLayout view, final int height) {

		ObjectAnimator anim = ObjectAnimator.ofFloat(view, MAIN_ANI_NAME, new float[] { 1.0F, 0.0F }).setDuration(ANI_DURTION);
		anim.start();

		LinearLayout.LayoutParams la = (LinearLayout.LayoutParams) view.getLayoutParams();

		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float cVal = (Float) animation.getAnimatedValue();
				int scrollY = (int) (height * (cVal - 1));
				mainLayout.scrollTo(0, scrollY);
			}
		});
	}

}
