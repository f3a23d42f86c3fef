/*
 * Shows a paged list of merchants and their classes, filtered by a day, a business district or
 * district, a gym type and the user's location and city. The three popup views in the tab bar
 * report choices to the afterChoose methods, which update the shared volatile filter fields and
 * call updateList, which resets paging and calls fetchMerData. Each fetch callback compares the
 * filters it was started with against the current fields and drops stale results, and
 * mFetchingNumber counts requests still in flight. On resume, updateListAuto can quietly reload
 * all loaded pages when the last success is older than five minutes and was made with the same
 * filters.
 */
package com.dorbeza.fragment;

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
import com.dorbeza.view.ExpandBusinessDistrictView;
import com.dorbeza.view.ExpandGymTypeView;
import com.dorbeza.view.ExpandTabView;
import com.dorbeza.view.ExpandTimeView;
import com.dorbeza.view.XListView;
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
	 * Count of merchant requests in flight: fetchMerData raises it, and the stale-result branches
	 * or updateListView lower it; load-more and the resume refresh only run while it is zero or
	 * below.
	 */
	private volatile int mFetchingNumber = 0;

	private ExpandTabView mExpandTabView;
	private ExpandTimeView mPopupViewTime;
	private ExpandBusinessDistrictView mPopupViewBd;
	private ExpandGymTypeView mPopupViewGymType;

	private View mRootView;

	private XListView mListView;

	private LinearLayout layoutLoadedTip;
	private RelativeLayout layoutLoading;

	private TextView tvLoadedTip;

	private Button btnLoadedTip;
	private ImageView ivLoading;
	private ImageView ivLoadedTip;

	private MerchantWithClassesAdapter mAdapter;

	private final int DIVIDER_HEIGHT = 8;

	/**
	 * Total page count reported by the last successful fetch, or -1 while unknown; mPageIndex is
	 * the 1-based page most recently requested.
	 */
	private volatile int mPageNum = -1;
	private volatile int mPageIndex = 1;

	/**
	 * Filter state read by every fetch; a gym type of 0, a business district id of -1 and a
	 * district of "" or "-1" mean no filter.
	 */
	private volatile int mGymType = 0;
	private volatile long mBdId = -1;
	private volatile String mDistrict = "";

	private volatile Date mSelectDate;
	/**
	 * Day the fragment last treated as today, so onResume can notice that the date has rolled
	 * over.
	 */
	private Date mSelectDateOriginal;

	/**
	 * Preference keys holding the minute of the last successful fetch and the filter key it used,
	 * written by saveUpdateSuccessPreference and read by updateListAuto.
	 */
	private static final String MERCHANT_LAST_SUCCESS_DATE = "merchant_last_success_date";
	private static final String MERCHANT_LAST_SUCCESS__FETCH_KEY = "merchant_last_success_fetch_key";

	private ArrayList<LinearLayout> mPopupViewArray = new ArrayList<LinearLayout>();

	private volatile LocationCoordinate2D mLocation;
	private volatile String mCity = "";

	/**
	 * Set at the end of onCreateView so the onResume that follows skips its refresh, because
	 * initUI has already started a fetch.
	 */
	private boolean bFirstInit = false;
	/**
	 * When true, the next updateListAuto skips its five-minute and filter-key checks once and then
	 * clears the flag.
	 */
	private boolean mustAutoUpdateList = false;

	private AnimationDrawable mLoadingAnimation;

	/**
	 * True when the arguments carried a search location; the location and city then come from the
	 * arguments, and location updates and resume refreshes are skipped.
	 */
	private boolean isFromGYMSearch = false;

	private List<CardMerchant> mDatalist;

	/**
	 * Returns false when the tab view consumed the back press, for example by closing an open
	 * popup, so the host should not handle it; otherwise returns true.
	 */
	public boolean onBackPressed() {
		if (null != mExpandTabView && mExpandTabView.onPressBack()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a non-null serialized location marks the fragment as opened from a gym search; the
		// city string is read either way.
		if (getArguments() != null) {
			mLocation = (LocationCoordinate2D) getArguments().getSerializable("gym_search_location");
			mCity = getArguments().getString("gym_search_city");

			if (null != mLocation) {
				isFromGYMSearch = true;
			} else {
				isFromGYMSearch = false;
			}
		} else {
			isFromGYMSearch = false;
		}

		LogUtils.d(">>>> Tab2Fragment onCreate() isFromGYMSearch=%s", isFromGYMSearch);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order matters: initData sets the filters that initUI's first fetch reads, initList
		// finds the loading views that updateList touches, and initListener needs the popups that
		// initUI creates.
		mRootView = inflater.inflate(R.layout.tab_fragment_2, container, false);

		initData();
		initList();
		initUI();

		initListener();

		updateBD(mCity);

		bFirstInit = true;

		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (bFirstInit) {
			bFirstInit = false;

		} else {
			// 之前从GYM传过来的数据，不需要在这些里面更新
			if (!isFromGYMSearch) {
				// On a new day the time popup is reset to today, and afterChooseDate reloads the
				// list only if the selected date differs from that day.
				if (!LangUtils.isSameDay(mSelectDateOriginal, new Date())) {
					LogUtils.d(">>>> onResume() !isSameDay");
					mSelectDateOriginal = new Date();
					if (mPopupViewTime != null) {
						mPopupViewTime.updateTodayDate(mSelectDateOriginal);
						afterChooseDate(mSelectDateOriginal);
					}
				} else {
					LogUtils.d(">>>> onResume() isSameDay");

					// Skipped while a fetch is running, so the quiet refresh cannot race a visible
					// one.
					if (mFetchingNumber <= 0) {
						updateListAuto(mLocation, mSelectDate, mGymType, mCity, mBdId, mDistrict, mPageIndex,
								mPageNum);
					}
				}

				// Restarts the loading animation, which onStop stops, if the loading overlay is
				// still showing.
				if (layoutLoading.getVisibility() == View.VISIBLE && mLoadingAnimation != null) {
					mLoadingAnimation.start();
				}
			}

		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time this tab becomes visible, asks the host MainActivity to start locating; the
		// cast assumes that host.
		if (isVisibleToUser) {
			if (!isFromGYMSearch) {
				((MainActivity) getActivity()).startLocation();
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();

		// Stops the loading animation while the fragment is not visible; onResume restarts it if
		// loading is still shown.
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

	/**
	 * Fills the filters with today and no gym type or business district; location and city come
	 * from CardLocationManager unless they were set from the search arguments.
	 */
	private void initData() {
		mSelectDate = new Date();
		mSelectDateOriginal = new Date();
		if (!isFromGYMSearch) {
			mLocation = CardLocationManager.getInstance().getLocation();
		}

		mGymType = 0;
		mBdId = -1;

		if (!isFromGYMSearch) {
			mCity = CardLocationManager.getInstance().getCityName();
		}
	}

	private void initList() {
		if (null != mRootView) {
			layoutLoading = (RelativeLayout) mRootView.findViewById(R.id.layout_loading);
			// Setting even a null click listener makes the overlay clickable, so touches on it do
			// not reach the list underneath; the tip layout below does the same.
			layoutLoading.setOnClickListener(null);
			ivLoading = (ImageView) mRootView.findViewById(R.id.iv_loading);
			// The cast requires the loading ImageView's background to be an AnimationDrawable.
			mLoadingAnimation = (AnimationDrawable) ivLoading.getBackground();
			mLoadingAnimation.start();

			layoutLoadedTip = (LinearLayout) mRootView.findViewById(R.id.layout_load_tip);
			layoutLoadedTip.setOnClickListener(null);
			btnLoadedTip = (Button) mRootView.findViewById(R.id.btn_load_again);
			tvLoadedTip = (TextView) mRootView.findViewById(R.id.tv_load_tip);
			ivLoadedTip = (ImageView) mRootView.findViewById(R.id.iv_fail_tip);

			btnLoadedTip.setOnClickListener(this);

			mListView = (XListView) mRootView.findViewById(R.id.lv_merchant_with_classes);
			mListView.setPullLoadEnable(true);

			mAdapter = new MerchantWithClassesAdapter(getActivity());
			mListView.setAdapter(mAdapter);
			// Opens the class screen with the merchant id, the selected date and the tapped
			// class's id; a merchant with no classes only shows its name in a toast.
			mAdapter.setOnClassItemClickListener(new MerchantWithClassesAdapter.OnClassItemClickListener() {
				@Override
				public void onClassItemClick(View view, int merchantPosition, int classPosition) {
					CardMerchant cm = mAdapter.getItem(merchantPosition);
					if (null != cm) {
						if (!LangUtils.isEmpty(cm.getCardClasses())) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("single_card_merchant_id", cm.getMerchantID());
							bundle.putSerializable("card_merchant_select_date", mSelectDate);
							bundle.putSerializable("single_card_class_id",
									((CardClass) cm.getCardClasses().get(classPosition)).getClassID());

							JumpCenter.Jump2Activity(getActivity(), ClassInfoActivity.class, -1, bundle);
						} else {
							ViewUtils.showToast(cm.getName(), 1);
						}
					}
				}
			});

			mListView.setDividerHeight(ViewUtils.rp(DIVIDER_HEIGHT));
			mListView.setXListViewListener(this);
			// Logs the click event and opens the merchant screen with that merchant's id and the
			// selected date.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CardManager.logUmengEvent("gym_click");

					CardMerchant cardMerchant = mAdapter.getItem(position);
					if (null != cardMerchant) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("card_merchant_select_date", mSelectDate);
						bundle.putSerializable("single_card_merchant_id", cardMerchant.getMerchantID());
						JumpCenter.Jump2Activity(getActivity(), MerchantInfoActivity.class, -1, bundle);
					}
				}
			});
		}
	}

	/**
	 * Starts the first fetch with the loading overlay, then builds the popups in the order time,
	 * business district, gym type; that order fixes the tab indexes 0, 1 and 2 used by setTabTitle
	 * elsewhere.
	 */
	private void initUI() {
		updateList(true, true);

		mExpandTabView = (ExpandTabView) mRootView.findViewById(R.id.expand_tab_view);
		mPopupViewTime = new ExpandTimeView(getActivity());
		mPopupViewBd = new ExpandBusinessDistrictView(getActivity());
		mPopupViewGymType = new ExpandGymTypeView(getActivity());

		// The popup list is a field, so views from an earlier onCreateView are emptied and dropped
		// before the new ones are added.
		if (null != mPopupViewArray) {
			for (LinearLayout eachPopupView : mPopupViewArray) {
				eachPopupView.removeAllViews();
			}
			mPopupViewArray.clear();
		}

		mPopupViewArray.add(mPopupViewTime);
		mPopupViewArray.add(mPopupViewBd);
		mPopupViewArray.add(mPopupViewGymType);

		ArrayList<String> titlesArray = new ArrayList<String>();
		titlesArray.add(mPopupViewTime.getShowText());
		titlesArray.add(mPopupViewBd.getShowText());
		titlesArray.add(mPopupViewGymType.getShowText());

		mExpandTabView.setValue(titlesArray, mPopupViewArray);
	}

	/**
	 * Reports empty until the business district popup exists.
	 */
	public boolean isBdDataEmpty() {
		return (null == mPopupViewBd) ? true : mPopupViewBd.isBdDataEmpty();
	}

	/**
	 * Loads business districts for the city; params carry the district map, the hot districts and
	 * the district names, which are handed to the popup on the UI thread before all three tab
	 * titles are refreshed.
	 */
	private void updateBD(String city) {
		CardDataManager.fetchBusinessDistricts_v2(city, new CardDataManager.DataResultListener() {
			@Override
			public void onFinish(boolean ret, Object... params) {
				if (ret && null != params && params.length >= 1) {
					final HashMap<String, ArrayList<BusinessDistrict>> mapBDs = (HashMap<String, ArrayList<BusinessDistrict>>) params[0];
					final ArrayList<BusinessDistrict> hotBDs = (ArrayList<BusinessDistrict>) params[1];
					final ArrayList<String> districtsArray = (ArrayList<String>) params[2];
					ViewUtils.post(new Runnable() {
						@Override
						public void run() {
							if (null != mPopupViewBd) {
								mPopupViewBd.setData(mapBDs, hotBDs, districtsArray);

								mExpandTabView.setTabTitle(mPopupViewTime.getShowText(), 0);
								mExpandTabView.setTabTitle(mPopupViewBd.getShowText(), 1);
								mExpandTabView.setTabTitle(mPopupViewGymType.getShowText(), 2);
							}
						}
					});
				}
			}
		});
	}

	public void setMustAutoUpdateList(boolean mustAutoUpdateList) {
		this.mustAutoUpdateList = mustAutoUpdateList;
	}

	/**
	 * Quietly reloads every page loaded so far without showing the loading overlay. The sort is
	 * "dist" when a location is known, else "order_num", and any district or business district
	 * filter forces "order_num": with a location, bdId -1 and district "-1" it is "dist"; with
	 * bdId 5 it is "order_num".
	 */
	private void updateListAuto(final LocationCoordinate2D location, final Date date, final int gymsType,
			final String city, final long bdId, final String district, final int pageIndex, final int pageNum) {
		String sortType = (null == location) ? "order_num" : "dist";
		if ((LangUtils.isNotEmpty(district) && !district.equals("-1")) || bdId >= 0) {
			sortType = "order_num";
		}

		if (mustAutoUpdateList) {
			mustAutoUpdateList = false;
		} else {

			String strMerchantLastSuccessDate = IOUtils.getPreferenceValue(MERCHANT_LAST_SUCCESS_DATE);

			// 没有保存，则马上更新一次。
			if (!LangUtils.isEmpty(strMerchantLastSuccessDate)) {
				try {
					Date merchantLastSuccessDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
							.parse(strMerchantLastSuccessDate);

					LogUtils.d(">>>> updateListAuto lastDate=%s", strMerchantLastSuccessDate);

					// 小于5分钟，不更新。
					if ((new Date().getTime() - merchantLastSuccessDate.getTime()) < (5 * 60 * 1000)) {
						return;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			String dateString = LangUtils.formatAlldayTime(date);

			String lastFetchKey = IOUtils.getPreferenceValue(MERCHANT_LAST_SUCCESS__FETCH_KEY);
			// The key joins longitude and latitude rounded to three decimals (116.40739 becomes
			// "116.407"), the day, gym type, district, business district id, sort and page index;
			// the refresh only continues when it equals the saved key or none is saved.
			if (!LangUtils.isEmpty(lastFetchKey)) {
				String s;
				if (null != location) {
					s = LangUtils.format("%s_%s_%s_%s_%s_%s_%s_%s",
							new DecimalFormat("##0.000").format(location.getLongitude()),
							new DecimalFormat("##0.000").format(location.getLatitude()),

							dateString, gymsType, district, bdId, sortType, pageIndex);
				} else {
					s = LangUtils.format("%s_%s_%s_%s_%s_%s", dateString, gymsType, district, bdId, sortType, pageIndex);
				}

				LogUtils.d(">>>> updateListAuto thisKey=%s; lastKey=%s", s, lastFetchKey);

				// 上次保存的key和这次的不一致，则不马上自动更新。
				if (!lastFetchKey.equals(s)) {
					return;
				}
			}
		}

		// Asks for page 1 with pageIndex * 10 items, in the places where fetchMerData passes the
		// page index and a size of 10, so all loaded pages come back in one call, e.g. 30 items
		// after three pages.
		CardDataManager.fetchMerchantData(location, date, gymsType, city, district, bdId, -1, sortType, 1,
				pageIndex * 10, new CardDataManager.DataResultListener() {

					@Override
					public void onFinish(boolean ret, Object... params) {

						// 返回数据成功
						if (ret && null != params && params.length >= 1) {
							List<CardMerchant> resultList = (List<CardMerchant>) params[0];

							// An empty result leaves the current list untouched.
							if (!LangUtils.isEmpty(resultList)) {

								// The result is applied only if no filter or paging field changed
								// since the call; it replaces mDatalist, refreshes the saved
								// success data and hands the list to the adapter on the UI thread.
								if ((null == location ? mLocation == null : location.equals(mLocation))
										&& date.equals(mSelectDate) && gymsType == mGymType && bdId == mBdId
										&& district.equals(mDistrict) && pageIndex == mPageIndex
										&& pageNum == mPageNum) {

									LogUtils.d(">>>> updateListAuto success");

									if (null == mDatalist) {
										mDatalist = new ArrayList<CardMerchant>();
									} else {
										mDatalist.clear();
									}

									mDatalist.addAll(resultList);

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
					}
				});
	}

	/**
	 * Saves the current minute and a key built from the current fields in the same format as
	 * updateListAuto, so the two keys compare equal while the filters stay unchanged.
	 */
	private void saveUpdateSuccessPreference() {
		String saveDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());

		IOUtils.savePreferenceValue(MERCHANT_LAST_SUCCESS_DATE, saveDate);

		String strSortType = (null == mLocation) ? "order_num" : "dist";

		if ((LangUtils.isNotEmpty(mDistrict) && !mDistrict.equals("-1"))) {
			strSortType = "order_num";
		} else if (mBdId >= 0) {
			strSortType = "order_num";
		}

		String dateString = LangUtils.formatAlldayTime(mSelectDate);

		IOUtils.savePreferenceValue(
				MERCHANT_LAST_SUCCESS__FETCH_KEY,
				(null != mLocation) ? LangUtils.format("%s_%s_%s_%s_%s_%s_%s_%s",
						new DecimalFormat("##0.000").format(mLocation.getLongitude()),
						new DecimalFormat("##0.000").format(mLocation.getLatitude()),

						dateString, mGymType, mDistrict, mBdId, strSortType, mPageIndex) : LangUtils.format(
						"%s_%s_%s_%s_%s_%s", dateString, mGymType, mDistrict, mBdId, strSortType, mPageIndex));
	}

	private void updateList(boolean isNew, boolean bShowLoading) {
		updateList(isNew, mLocation, mSelectDate, mGymType, mBdId, mDistrict, mCity, bShowLoading);
	}

	/**
	 * A new list resets paging to page 1 with an unknown page count, hides the tip and clears the
	 * data; the adapter is only emptied when the loading overlay is shown, so pull-to-refresh
	 * keeps the old rows visible until results arrive.
	 */
	private void updateList(boolean isNew, final LocationCoordinate2D location, final Date date, final int gymsType,
			final long bdId, final String district, final String city, boolean bShowLoading) {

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

		// Nothing is fetched while CardLocationManager has no city name, even after a search, and
		// in that case the loading overlay stays as it is.
		if (LangUtils.isNotEmpty(CardLocationManager.getInstance().getCityName())) {
			fetchMerData(location, date, gymsType, bdId, district, city);
		}

	}

	private void fetchMerData(final LocationCoordinate2D location, final Date date, final int gymsType,
			final long bdId, final String district, final String city) {

		// Clamps the counter back to zero if extra decrements pushed it below zero.
		if (mFetchingNumber < 0) {
			mFetchingNumber = 0;
		}

		mFetchingNumber++;

		// Past the last known page no request is sent, e.g. mPageNum 3 with mPageIndex 4, and
		// updateListView(false) shows the no-more-data toast.
		if (mPageNum > 0 && mPageIndex > mPageNum) {
			updateListView(false);
		} else {

			String s = (null == location) ? "order_num" : "dist";
			String sortType = (LangUtils.isNotEmpty(district) && !district.equals("-1")) || bdId >= 0 ? "order_num" : s;
			// The page index is captured so that the callback can tell whether paging moved on
			// while the request was running.
			final int pageIndex = mPageIndex;
			CardDataManager.fetchMerchantData(location, date, gymsType, city, district, bdId, -1, sortType, mPageIndex,
					10, new CardDataManager.DataResultListener() {
						@Override
						public void onFinish(boolean ret, Object... params) {
							// A result fetched for a location that is no longer current is
							// dropped.
							if (null == location) {
								if (mLocation != null) {
									mFetchingNumber--;
									return;
								}
							} else {
								if (!location.equals(mLocation)) {
									mFetchingNumber--;
									return;
								}
							}

							// The same applies when date, gym type, business district, district,
							// city or page changed after the request.
							if (date.equals(mSelectDate) && gymsType == mGymType && bdId == mBdId
									&& district.equals(mDistrict) && mCity.equals(city) && pageIndex == mPageIndex) {
								// params[1] is the total page count; page 1 replaces the list and
								// later pages are appended.
								if (ret && null != params && params.length >= 1) {
									LogUtils.d(">>>> onFinish success: date=%s；gymsType＝%s; bdID=%s; district=%s", date,
											gymsType, bdId, district);
									mPageNum = (Integer) params[1];

									if (null == mDatalist) {
										mDatalist = new ArrayList<CardMerchant>();
									}
									if (mPageIndex <= 1) {
										mDatalist.clear();
									}
									List<CardMerchant> l = (List<CardMerchant>) params[0];
									mDatalist.addAll(l);

									saveUpdateSuccessPreference();

								} else if (mPageIndex > 1) {
									mPageIndex--;
								}

								// Both outcomes go through updateListView, which lowers
								// mFetchingNumber for this request.
								updateListView(ret);

							} else {
								LogUtils.d(
										">>>> onFinish fail: date=%s, mSelectDate=%s；gymsType＝%s, mGymType=%s; bdID=%s, mBdId=%s",
										date, mSelectDate, gymsType, mGymType, bdId, mBdId);
								// Stale results never reach updateListView, so the counter is
								// lowered here instead.
								mFetchingNumber--;
							}
						}
					});
		}

	}

	@Override
	public void onClick(View v) {
		// The button text picks the action: the empty-list text opens feedback with the default
		// conversation id from the Umeng feedback agent, and the network-failure text reloads the
		// list; either way location restarts unless opened from a search.
		if (v.equals(btnLoadedTip)) {
			if (btnLoadedTip.getText().equals(getResources().getString(R.string.merchant_list_empty_btn))) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), FeedbackActivity.class);
				String id = new FeedbackAgent(getActivity()).getDefaultConversation().getId();
				intent.putExtra("conversation_id", id);
				startActivity(intent);
			} else if (btnLoadedTip.getText().equals(getResources().getString(R.string.merchant_net_fail_btn))) {
				updateList(true, true);
			}

			if (!isFromGYMSearch) {
				((MainActivity) getActivity()).startLocation();
			}
		}
	}

	/**
	 * Runs through ViewUtils.runInHandlerThread and ends every fetch: it lowers the counter, shows
	 * the list or an empty or failure tip, hides the loading overlay and stops both refresh
	 * indicators.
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
						ivLoadedTip.setImageResource(R.drawable.ic_no_project);
					}
					// Pull-to-load is enabled only when more than one page exists; at the last of
					// several pages it stays on, and the next load-more reaches the past-last-page
					// branch in fetchMerData.
					if (mPageNum <= 1) {
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(true);
					}

				} else {
					// Running past the last page counts as a failure here, but it only shows a
					// toast and turns off pull-to-load instead of the network-failure tip.
					if (mPageIndex > mPageNum && mPageNum > 0) {
						layoutLoadedTip.setVisibility(View.GONE);
						mListView.setPullLoadEnable(false);
						ViewUtils.showToast(getResources().getString(R.string.feich_data_warn), Toast.LENGTH_SHORT);
					} else {
						mListView.setPullLoadEnable(true);
						tvLoadedTip.setText(getResources().getString(R.string.merchant_net_fail_tip));
						btnLoadedTip.setText(R.string.merchant_net_fail_btn);
						ivLoadedTip.setImageResource(R.drawable.ic_network_failed);
						layoutLoadedTip.setVisibility(View.VISIBLE);
					}
				}

				LogUtils.d(">>>> tab2 updateListView bSuccess=%s", bSuccess);
				layoutLoading.setVisibility(View.GONE);
				mLoadingAnimation.stop();
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		});

	}

	@Override
	public void onRefresh() {
		updateList(true, false);
		if (!isFromGYMSearch) {
			((MainActivity) getActivity()).startLocation();
		}
	}

	@Override
	public void onLoadMore() {
		if (mFetchingNumber <= 0) {
			mPageIndex++;
			CardManager.logUmengEvent("list_load");

			updateList(false, false);
		}
	}

	private void initListener() {
		mPopupViewTime.setOnSelectListener(new ExpandTimeView.OnSelectListener() {
			@Override
			public void onSelectItem(int position) {

				// The chosen position is added to today through LangUtils.dateByAddingTimeDay.
				Date date = LangUtils.dateByAddingTimeDay(new Date(), position);

				afterChooseDate(date);
			}
		});

		mPopupViewBd.setOnSelectListener(new ExpandBusinessDistrictView.OnSelectListener() {
			@Override
			public void selectItem(long nBdId, String strDistrict) {
				afterChooseBD(mPopupViewBd, nBdId, strDistrict);
			}
		});

		mPopupViewGymType.setOnSelectListener(new ExpandGymTypeView.OnSelectListener() {
			@Override
			public void getValue(int gymType, String strGymTypeName) {
				afterChooseGymType(mPopupViewGymType, gymType, strGymTypeName);
			}
		});
	}

	/**
	 * Closes the popup, then compares by calendar day, so picking the same day at a different time
	 * does not reload.
	 */
	private void afterChooseDate(Date date) {
		if (null != mExpandTabView) {
			mExpandTabView.onPressBack(); // 回退
		}
		if (!LangUtils.isSameDay(mSelectDate, date)) {
			mSelectDate = date;

			mExpandTabView.setTabTitle(mPopupViewTime.getShowText(), 0);

			updateList(true, true);
		}
	}

	/**
	 * Equal locations count as unchanged, and the distance between them is computed only for the
	 * log; if both are null nothing happens, and any other case stores the new value and reloads.
	 */
	public void afterChangeLocation(LocationCoordinate2D newLocation) {
		LogUtils.d(">>>> afterChangeLocation new=%s, last=%s", newLocation, mLocation);

		boolean isLocationChanged = true;

		// 计算用户本次定位和上次定位的距离
		if (null != newLocation && null != mLocation && newLocation.equals(mLocation)) {
			float betweenDistance = AMapUtils.calculateLineDistance(LocationCoordinate2D.toMapData(mLocation),
					LocationCoordinate2D.toMapData(newLocation));
			LogUtils.d(">>>> afterChangeLocation betweenDistance=%s", betweenDistance);

			isLocationChanged = false;
		}
		// 如果两次都为null，则不改变；如果其中一个为null，另一个不是null，则马上刷新；
		else if (null == newLocation && null == mLocation) {
			return;
		}

		if (isLocationChanged) {
			mLocation = (null == newLocation) ? null : newLocation;

			updateList(true, true);
		}
	}

	/**
	 * An empty or unchanged city is ignored; a new city clears the district and business district
	 * filters, reloads the list and fetches that city's business districts.
	 */
	public void afterChangeCity(String city) {
		if (!LangUtils.isEmpty(city)) {
			if (!mCity.equals(city)) {
				mCity = city;
				mBdId = -1;
				mDistrict = "-1";
				updateList(true, true);

				updateBD(city);
			}
		}

	}

	/**
	 * The "all" label is stored as district "-1"; the list reloads only when the business district
	 * id or the district actually changed.
	 */
	private void afterChooseBD(View view, long nBdId, String strDistrict) {
		mExpandTabView.onPressBack();
		int position = mPopupViewArray.indexOf(view);

		if (strDistrict.equals(getResources().getString(R.string.bd_all))) {
			strDistrict = "-1";
		}

		if (position >= 0 && (mBdId != nBdId || !mDistrict.equals(strDistrict))) {
			mBdId = nBdId;
			mDistrict = strDistrict;
			mExpandTabView.setTabTitle(mPopupViewBd.getShowText(), position);

			updateList(true, true);
		}
	}

	/**
	 * Reloads only when both the shown tab title and the gym type value differ from the choice.
	 */
	private void afterChooseGymType(View view, int gymType, String strGymTypeName) {
		mExpandTabView.onPressBack();
		int position = mPopupViewArray.indexOf(view);

		if (position >= 0) {
			if (!mExpandTabView.getTabTitle(position).equals(strGymTypeName)) {
				if (mGymType != gymType) {
					mExpandTabView.setTabTitle(strGymTypeName, position);
					mGymType = gymType;
					updateList(true, true);
				}
			}
		}
	}

}
