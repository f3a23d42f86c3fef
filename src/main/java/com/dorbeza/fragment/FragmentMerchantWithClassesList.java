/*
 * Shows a pull-to-refresh, paged list of merchants and their classes, filtered by date, business
 * district, gym type, city and current location, with an optional banner above it. Filter changes,
 * pull-down, load-more and network recovery all go through updateList and fetchMerData, which ask
 * CardDataManager for a page; the answer arrives later as a WebMerchantsEvent and is kept only
 * when its filters still match the fragment's fields. mFetchingNumber counts foreground requests
 * in flight: fetchMerData raises it, and updateListView or a mismatching event lowers it; resume
 * and load-more wait for it to reach zero. On resume, updateListAuto may instead send a background
 * request that reloads every loaded page at once, throttled by a timestamp and a filter key that
 * saveUpdateSuccessPreference stores in preferences. The banner comes from a
 * client/banner-activities request, and its image is cached on disk through OkHttp.
 */
package com.dorbeza.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps2d.AMapUtils;
import com.bumptech.glide.Glide;
import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.FeedbackActivity;
import com.dorbeza.activity.MapOfMerchantsActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.UserBkgSettingActivity;
import com.dorbeza.activity.gym.GymSearchActivity;
import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.activity.gym.MerchantWithClassesListActivity;
import com.dorbeza.adapter.MerchantWithClassesAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.BusinessDistrict;
import com.dorbeza.model.CardMerchant;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.model.event.CityChangedEvent;
import com.dorbeza.model.event.LocationChangedEvent;
import com.dorbeza.model.event.NetWorkChangedEvent;
import com.dorbeza.model.event.OrdersChangedEvent;
import com.dorbeza.model.event.SessionChangedEvent;
import com.dorbeza.model.event.WebFollowMerchantEvent;
import com.dorbeza.model.event.WebMerchantsEvent;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.ExpandBusinessDistrictView;
import com.dorbeza.view.ExpandGymTypeView;
import com.dorbeza.view.ExpandTabView;
import com.dorbeza.view.ExpandTimeView;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentMerchantWithClassesList extends BaseFragment implements XListView.IXListViewListener, View.OnClickListener{

	/**
	 * Page size for foreground fetches. A background refresh asks for page 1 with mPageIndex times
	 * this many items, so one reply covers every page loaded so far; for example, mPageIndex 3
	 * gives 30 items.
	 */
	private static final int NUM_OF_PER_PAGE = 10;
	
	/**
	 * Preference key holding the time of the last successful list load as "yyyy-MM-dd HH:mm".
	 * updateListAuto skips a refresh when that time is less than ten minutes ago.
	 */
	private static final String MERCHANT_LAST_SUCCESS_DATE = "merchant_last_success_date";
	/**
	 * Preference key holding the filter key of the last successful load. It joins the location
	 * rounded to three decimals (when known), the date, gym type, district, business district id,
	 * sort type and page index with underscores.
	 */
	private static final String MERCHANT_LAST_SUCCESS__FETCH_KEY = "merchant_last_success_fetch_key";
	
	private View titleBar;
	private TextView tvTitle;
	private LinearLayout mLeftLayout;
	private ImageView ivTitleRight;
	private ImageView ivTitleRight0;
	private TextView mLeftText;
	
	private RelativeLayout layoutLoading;
	private LinearLayout layoutLoadedTip;
	private Button btnLoadedTip;
	private TextView tvLoadedTip;
	private ImageView ivLoadedTip;
	
	private AnimationDrawable mLoadingAnimation;
	private ImageView ivLoading;
	
	private MerchantWithClassesAdapter mAdapter;
	
	private List<CardMerchant> mDatalist;
	private XListView mListView;
	
	/**
	 * Inflated in onCreateView. Every loading, tip, list, tab and banner view is looked up inside
	 * it, so it must exist before initList and initUI run.
	 */
	private View layoutContent;
	
	//做几个标记：当正在获取一种列表的时候，应该就别去获取其他的列表
	private  volatile int mFetchingNumber = 0;
	
	/**
	 * Divider height in layout units; it is passed through ViewUtils.rp before it is given to the
	 * list.
	 */
	private final int DIVIDER_HEIGHT = 8;
	
	private ExpandTabView mExpandTabView;
	private ExpandTimeView mPopupViewTime;
	private ExpandBusinessDistrictView mPopupViewBd;
	private ExpandGymTypeView mPopupViewGymType;
	
	/**
	 * Date the list is filtered by. Each fetch sends it, and each WebMerchantsEvent's date is
	 * compared with it so that results for an earlier choice are dropped.
	 */
	private volatile Date mSelectDate;
	/**
	 * The day this fragment last treated as today. onResume compares it with the current time to
	 * notice that midnight has passed.
	 */
	private Date mSelectDateOriginal;
	/**
	 * Null means no location fix. Sorting then falls back to "order_num", and events are matched
	 * only when their location is also null.
	 */
	private volatile LocationCoordinate2D mLocation;
	
	/**
	 * Total page count from the last successful foreground reply, and -1 until then. While it is
	 * not positive, fetchMerData never treats a page as past the end. mPageIndex is 1-based and
	 * returns to 1 on every new list.
	 */
	private volatile int mPageSum = -1;
	private volatile int mPageIndex = 1;
	/**
	 * Gym type 0 is the default filter. A business district id of -1 means none is chosen, and a
	 * district that is empty or "-1" means all districts; either rule keeps the sort by distance.
	 */
	private volatile int mGymType = 0;
	private volatile long mBdId = -1;
	private volatile String mDistrict = "";
	/**
	 * Compared with the city of each foreground event, so results requested for a previous city
	 * are ignored.
	 */
	private volatile String mCity = "";
	
	/**
	 * Popup views in tab order: time at index 0, business district at 1 and, unless opened from a
	 * special card, gym type at 2. afterChooseBD and afterChooseGymType use the index in this list
	 * as the tab position.
	 */
	private ArrayList<LinearLayout> mPopupViewArray = new ArrayList<LinearLayout>();
	
	private ImageView ivBanner;
	private View lineBelowBanner;
	
	private String mStrBannerImgUrl;
	private String mStrBannerContentUrl;
	
	/**
	 * Set at the end of onCreateView so that the first onResume after creation skips its refresh,
	 * because initUI has already started the first fetch.
	 */
	private boolean bFirstInit = false;
	
	/**
	 * 从商家页面返回，或会话、订单发生变化后，应该强制去更新列表
	 */
	private boolean mustAutoUpdateList = false;
	/**
	 * When true, the gym type tab is left out, adapter labels are turned off, and every fetch
	 * passes 1 as its last argument instead of 0.
	 */
	private boolean isFromSpecialCard = false;
	/**
	 * True when the arguments carry a search location. The title bar is then hidden, location and
	 * city are not taken from CardLocationManager, location restarts are skipped, and onResume
	 * does no refresh.
	 */
	private boolean isFromGYMSearch = false;
	
	/**
	 * Returns the result of mExpandTabView.onPressBack, so an open filter popup gets the back
	 * press first. Returns false while the tab view has not been built yet.
	 */
	@Override
	public boolean onBackPressed() {
		boolean bBack = false;
		if(mExpandTabView != null){
			bBack = mExpandTabView.onPressBack();
		}
		return bBack;
	}

	/**
	 * Builds the whole layout in code: an optional status bar, the title bar below it, and the
	 * inflated content below the title. The call order below matters, because each step reads
	 * fields set by the one before it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		RelativeLayout rootLayout = new RelativeLayout(getActivity());
		
		View statusBar = ViewUtils.generateStatusBar(getActivity());
		LogUtils.d("v3030 statusBar = %s", statusBar);
		if(statusBar != null){
			// The status bar takes the fixed status_bar_height dimension; it is added only when
			// ViewUtils returns a view for it.
			RelativeLayout.LayoutParams paramsStatusBar = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.status_bar_height));
			statusBar.setId(R.id.fragment_merchant_with_classes_list_status_bar);
			rootLayout.addView(statusBar, paramsStatusBar);
		}
		
		//标题类布局
		RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleBar = View.inflate(getActivity(), R.layout.widget_base_common_title, null);
		titleBar.setId(R.id.fragment_merchant_with_classes_list_title_bar);
		// The title bar is anchored under the status bar only when one was created; otherwise it
		// sits at the top of the root.
		if(statusBar != null){
			paramsTitle.addRule(RelativeLayout.BELOW, statusBar.getId());
		}
		rootLayout.addView(titleBar, paramsTitle);
		
		tvTitle = (TextView)titleBar.findViewById(R.id.center_title_text);
		
		setTitle(getResources().getString(R.string.home_xx_card_merchants_list_tip));
		
		mLeftLayout = (LinearLayout)titleBar.findViewById(R.id.left_layout);
		mLeftText = (TextView)titleBar.findViewById(R.id.left_text);
		mLeftLayout.setOnClickListener(this);
		
		ivTitleRight = (ImageView)titleBar.findViewById(R.id.right_btn);
		ivTitleRight.setOnClickListener(this);

		ivTitleRight0 = (ImageView)titleBar.findViewById(R.id.right_btn_0);
		ivTitleRight0.setOnClickListener(this);
		
		// An empty string shows the left button without text; clicking it finishes the activity in
		// onClick.
		setLeft("");
		// initUI sets both right buttons to GONE right afterwards, so these images only show if
		// another call makes the buttons visible again.
		setTitleRightImg(R.drawable.ic_home_right_btn_search);
		setTitleRight0Img(R.drawable.btn_go_to_map_white);

		
		layoutContent = inflater.inflate(R.layout.fragment_merchant_with_classes_list, container, false);
		
		
		
		
		// Runs first because it sets isFromSpecialCard, isFromGYMSearch, the location and the
		// city, which initList, initUI and the first fetch all read.
		initData();
		
		
		// Must come before initUI, because the first updateList uses the loading overlay, the tip
		// views and the adapter created here.
		initList();

		// Registered before initUI starts the first list fetch, whose answer can come back at once;
		// pairs with unregister in onDetach.
		EventBus.getDefault().register(this);

		// Creates the filter popups and starts the first list fetch with the loading overlay
		// shown.
		initUI();

		// Comes after initUI, because the popup views it attaches listeners to are created there.
		initListener();

		// Loads the business districts of the current city into the second tab.
		updateBD(mCity);
		
		
		bFirstInit = true;
		
		// Hidden only now, because setLeft and the title image setters above force the title bar
		// back to VISIBLE.
		if(isFromGYMSearch){
			titleBar.setVisibility(View.GONE);
		}
		
		
		RelativeLayout.LayoutParams paramsContent = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		paramsContent.addRule(RelativeLayout.BELOW, titleBar.getId());
		rootLayout.addView(layoutContent, paramsContent);
		
		// Starts the banner request; the banner stays hidden until an image is available.
		fetchBannerSource();
        return rootLayout;
	}
	
	private void setTitle(CharSequence title) {
		tvTitle.setText(title);
		tvTitle.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Forces the title bar visible. Non-empty content shows the left text and empty content hides
	 * it and clears it.
	 */
	public void setLeft(String content) {
		
		if(titleBar != null){
			if(titleBar.getVisibility() != View.VISIBLE){
				titleBar.setVisibility(View.VISIBLE);
			}
			
			mLeftLayout.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(content)) {
				if(mLeftText.getVisibility() == View.GONE){
					mLeftText.setVisibility(View.VISIBLE);
				}
				mLeftText.setText(content);
			} else {
				if(mLeftText.getVisibility() == View.VISIBLE){
					mLeftText.setVisibility(View.GONE);
				}
				mLeftText.setText("");
			}
		}
		
	}
	
	/**
	 * A negative drawable id hides the right button. Any other id shows the title bar and the
	 * button with that image.
	 */
	private void setTitleRightImg(int drawableId){
		if(titleBar != null){
			if(drawableId < 0){
				if(ivTitleRight.getVisibility() == View.VISIBLE){
					ivTitleRight.setVisibility(View.GONE);
				}
			}else{
				if(titleBar.getVisibility() != View.VISIBLE){
					titleBar.setVisibility(View.VISIBLE);
				}
				if(ivTitleRight.getVisibility() == View.GONE){
					ivTitleRight.setVisibility(View.VISIBLE);
				}
				ivTitleRight.setImageResource(drawableId);
			}
		}
	}

	/**
	 * Same rule as setTitleRightImg, applied to the second right button.
	 */
	private void setTitleRight0Img(int drawableId){
		if(titleBar != null){
			if(drawableId < 0){
				if(ivTitleRight0.getVisibility() == View.VISIBLE){
					ivTitleRight0.setVisibility(View.GONE);
				}
			}else{
				if(titleBar.getVisibility() != View.VISIBLE){
					titleBar.setVisibility(View.VISIBLE);
				}
				if(ivTitleRight0.getVisibility() == View.GONE){
					ivTitleRight0.setVisibility(View.VISIBLE);
				}
				ivTitleRight0.setImageResource(drawableId);
			}
		}
	}
	
	
	/**
	 * On the first resume after creation nothing happens here. Later resumes (not from gym search)
	 * check the day: after midnight, for example opened at 23:50 and resumed at 00:10, today is
	 * reset in the time popup and afterChooseDate reloads if the chosen date is now another day.
	 * On the same day, a background refresh runs only while no foreground fetch is pending.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(bFirstInit){
			bFirstInit =false;
		}else if(!isFromGYMSearch){
			if(!LangUtils.isSameDay(mSelectDateOriginal, new Date())){
				LogUtils.d( ">>>> onResume() !isSameDay");
				mSelectDateOriginal = new Date();
				if(mPopupViewTime != null){
					mPopupViewTime.updateTodayDate(mSelectDateOriginal);	
					afterChooseDate(mSelectDateOriginal);
				}
			}else{
				LogUtils.d( ">>>> onResume() isSameDay");
				if(mFetchingNumber <= 0){
					updateListAuto(mLocation, mSelectDate, mGymType, mCity, mBdId, mDistrict, mPageIndex);
				}
			}
		
			// onStop stops the animation, so it is restarted here when the loading overlay is
			// still showing.
			if(layoutLoading.getVisibility() == View.VISIBLE && mLoadingAnimation != null){
				mLoadingAnimation.start();
			}

			IOUtils.savePreferenceValue("ad_skim_position", "-1");
		}
		
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the page becomes visible (and not from gym search), the host activity is asked
		// to locate again; the cast requires that host to be MerchantWithClassesListActivity.
		if(isVisibleToUser && !isFromGYMSearch){
			((MerchantWithClassesListActivity)getActivity()).startLocation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Stops the loading animation while the fragment is not visible; onResume restarts it only
		// when the overlay is still visible.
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
	 * Only a non-null "gym_search_location" argument marks the gym search mode. Without it,
	 * location and city come from CardLocationManager. mDistrict keeps its initial "" here, which
	 * the sort and key rules treat the same as "-1".
	 */
	private void initData(){

		if(getArguments() != null){
			mLocation = (LocationCoordinate2D)getArguments().getSerializable("gym_search_location");
			mCity = getArguments().getString("gym_search_city");

			isFromSpecialCard = getArguments().getBoolean("jump_to_classlist_from_special_card");

			if(mLocation != null){
				isFromGYMSearch = true;
			}else{
				isFromGYMSearch = false;
			}
		}else{
			isFromGYMSearch = false;
		}
		
		mSelectDate = new Date();
		mSelectDateOriginal = new Date();
		if(!isFromGYMSearch){
			mLocation = CardLocationManager.getInstance().getLocation();	
		}
		
		mGymType = 0;
		mBdId = -1;
		if(!isFromGYMSearch){
			mCity = CardLocationManager.getInstance().getCityName();
		}
	}

	private void initList(){
		if(layoutContent != null){
			
			layoutLoading = (RelativeLayout)layoutContent.findViewById(R.id.layout_loading);
			// Setting a listener, even a null one, makes the overlay clickable, so taps on it do
			// not reach the list underneath.
			layoutLoading.setOnClickListener(null);
			ivLoading = (ImageView)layoutContent.findViewById(R.id.iv_loading);
			// The background of iv_loading must be an AnimationDrawable; the cast fails otherwise.
			mLoadingAnimation = (AnimationDrawable)ivLoading.getBackground();
			mLoadingAnimation.start();
	
			layoutLoadedTip = (LinearLayout)layoutContent.findViewById(R.id.layout_load_tip);
			layoutLoadedTip.setOnClickListener(null);
			btnLoadedTip = (Button)layoutContent.findViewById(R.id.btn_load_again);
			tvLoadedTip = (TextView)layoutContent.findViewById(R.id.tv_load_tip);
			ivLoadedTip = (ImageView)layoutContent.findViewById(R.id.iv_fail_tip);
			btnLoadedTip.setOnClickListener(this);
	
	
			mListView = (XListView)layoutContent.findViewById(R.id.lv_merchant_with_classes);
			// Pull-to-load starts enabled; updateListView turns it on or off once the page count
			// is known.
			mListView.setPullLoadEnable(true);
			mAdapter = new MerchantWithClassesAdapter(getActivity());
			mListView.setAdapter(mAdapter);
			// Labels are shown on the items except when the list was opened from a special card.
			mAdapter.needLable(isFromSpecialCard?false:true);
	
			// A class tap opens ClassInfoActivity with the merchant id, the chosen date and the id
			// of the class at classPosition. A merchant with no classes shows a toast with its
			// name instead.
			mAdapter.setOnClassItemClickListener(new MerchantWithClassesAdapter.OnClassItemClickListener() {
	
				@Override
				public void onClassItemClick(View view, int merchantPosition, int classPosition) {
	
					CardMerchant cm;
					cm = mAdapter.getItem(merchantPosition);
					if (cm != null) {
	
						if (!LangUtils.isEmpty(cm.getCardClasses())){
							Bundle bundle = new Bundle();
	
							bundle.putSerializable("single_card_merchant_id", cm.getMerchantID());
							bundle.putSerializable("card_merchant_select_date", mSelectDate);
							bundle.putSerializable("single_card_class_id", cm.getCardClasses().get(classPosition).getClassID());
	
							JumpCenter.Jump2Activity(getActivity(), ClassInfoActivity.class, -1, bundle);
	
						}else{
							
							ViewUtils.showToast(cm.getName(), Toast.LENGTH_LONG);
						}
					}
	
				}
			});
			
			// Following requires login; otherwise the phone confirmation screen opens. A merchant
			// that is not followed yet is uploaded as followed, and the row changes when
			// WebFollowMerchantEvent arrives. An already followed merchant opens its page and
			// forces the next resume to refresh.
			mAdapter.setOnCareItemClickListener(new MerchantWithClassesAdapter.OnCareItemClickListener() {
				
				@Override
				public void onCareItemClick(View view, int merchantPosition) {
					CardMerchant cardMerchant = mAdapter.getItem(merchantPosition);
					if(cardMerchant != null){
						if (CardSessionManager.getSessionManager().getSessionStatus() != CardSessionManager.SessionStatus.Login) {
							JumpCenter.Jump2Activity(getActivity(), PhoneConfirmActivity.class, -1, null);
							return;
						}
						if(!cardMerchant.isFavorited()){
							CardDataManager.uploadFollowMerchant(cardMerchant.getMerchantID());
						}else{
							Bundle bundle = new Bundle();
							bundle.putSerializable("card_merchant_select_date", mSelectDate);
							bundle.putSerializable("single_card_merchant_id", cardMerchant.getMerchantID());
							JumpCenter.Jump2Activity(getActivity(), MerchantActivity.class, -1, bundle);
							
							setMustAutoUpdateList(true);
						}
					}
				}
			});
	
			// Divider spacing is converted with ViewUtils.rp before it is applied.
			mListView.setDividerHeight(ViewUtils.rp(DIVIDER_HEIGHT));
			mListView.setXListViewListener(this);
	
			// A row tap logs an event and opens MerchantActivity for the chosen date. It sets the
			// force flag so that returning here reloads the list even within the ten-minute
			// throttle.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CardManager.logUmengEvent("gym_click");
					
					CardMerchant cardMerchant = mAdapter.getItem(position);
	
					if (cardMerchant != null) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("card_merchant_select_date", mSelectDate);
						bundle.putSerializable("single_card_merchant_id", cardMerchant.getMerchantID());
	
						JumpCenter.Jump2Activity(getActivity(), MerchantActivity.class, -1, bundle);
						
						setMustAutoUpdateList(true);
					}
				}
			});
		}
		
	}
	
	/**
	 * Hides both right title buttons, starts the first fetch from page 1, then builds the filter
	 * tabs and finds the banner views.
	 */
	private void initUI(){
	
		ivTitleRight.setVisibility(View.GONE);
		ivTitleRight0.setVisibility(View.GONE);

		updateList(true, true);
		
	
		mExpandTabView = (ExpandTabView)layoutContent.findViewById(R.id.expand_tab_view);
		mPopupViewTime = new ExpandTimeView(getActivity());
		mPopupViewBd = new ExpandBusinessDistrictView(getActivity());
		mPopupViewGymType = new ExpandGymTypeView(getActivity());
		
		// Empties the children of any earlier popups and the list itself before rebuilding, so the
		// tabs never get duplicate entries.
		if(mPopupViewArray != null){
			for (LinearLayout eachPopupView : mPopupViewArray) {
				eachPopupView.removeAllViews();
			}
			mPopupViewArray.clear();
		}
		
		// The order of adds sets the tab index that afterChooseBD, afterChooseGymType and updateBD
		// use.
		mPopupViewArray.add(mPopupViewTime);
		mPopupViewArray.add(mPopupViewBd);
		if(!isFromSpecialCard){
			mPopupViewArray.add(mPopupViewGymType);
		}
		
		ArrayList<String> titlesArray = new ArrayList<String>();

		titlesArray.add(mPopupViewTime.getShowText());
		titlesArray.add(mPopupViewBd.getShowText());
		if(!isFromSpecialCard){

			titlesArray.add(mPopupViewGymType.getShowText());
		}

		// Titles and popups are paired by index, so both lists must skip the gym type tab
		// together.
		mExpandTabView.setValue(titlesArray, mPopupViewArray);
	
		lineBelowBanner = layoutContent.findViewById(R.id.line_below_banner);
		ivBanner = (ImageView)layoutContent.findViewById(R.id.iv_banner);
		ivBanner.setOnClickListener(FragmentMerchantWithClassesList.this);
	}

	/**
	 * Fetches the districts for a city. On success, params[0] is a map of string keys to district
	 * lists, params[1] the hot districts and params[2] the district names. They are posted through
	 * ViewUtils.post to the popup, and every tab title is refreshed. On failure the popup keeps
	 * its old data.
	 */
	private void updateBD(final String city) {
		
		CardDataManager.fetchBusinessDistricts_v2(city, new CardDataManager.DataResultListener() {
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void onFinish(boolean ret, Object... params) {
				
				if(ret && params != null && params.length >= 1){

					final HashMap<String, ArrayList<BusinessDistrict>> mapBDs = (HashMap<String, ArrayList<BusinessDistrict>>)params[0];
					final ArrayList<BusinessDistrict> hotBDs = (ArrayList<BusinessDistrict>) params[1];
					final ArrayList<String> districtsArray = (ArrayList<String>)params[2];
					
					ViewUtils.post(new Runnable() {
						
						@Override
						public void run() {
							if(mPopupViewBd != null){
								mPopupViewBd.setData(mapBDs, hotBDs, districtsArray);
								
								mExpandTabView.setTabTitle(mPopupViewTime.getShowText(), 0);
								mExpandTabView.setTabTitle(mPopupViewBd.getShowText(), 1);
								
								if(!isFromSpecialCard){
									mExpandTabView.setTabTitle(mPopupViewGymType.getShowText(), 2);	
								}
							}
						}
					});
				}
				
			}
		});
		
	}

	/**
	 * Only sets the force flag; the reload happens on the next onResume, which then bypasses the
	 * throttle in updateListAuto.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSessionChangedEventMainThread(SessionChangedEvent event) {
		
		LogUtils.d(">>>> TabFragmentFit onSessionChangedEventMainThread event.sessionStatus=%s", event.sessionStatus);

		setMustAutoUpdateList(true);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onOrdersChangedEventMainThread(OrdersChangedEvent event) {
		
		LogUtils.d(">>>> TabFragmentFit onOrdersChangedEventMainThread");
		
		// Orders changing also forces the next resume to reload instead of relying on the
		// throttle.
		setMustAutoUpdateList(true);
	}

	/**
	 * For a successful result, finds the first loaded merchant with the event's id, sets its
	 * followed state, moves its favorite count by +1 on follow or -1 on unfollow, and redraws the
	 * list. Events for merchants not loaded are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onWebFollowMerchantEventMainThread(WebFollowMerchantEvent event) {
		
		LogUtils.d("v3030 FragmentMerchantWithClassesList onWebFollowMerchantEventMainThread gid=%s", event.gid);
		
		if(event.bResult && LangUtils.isNotEmpty(mDatalist)){
			for(CardMerchant cardMerchant: mDatalist){
				if(cardMerchant.getMerchantID() == event.gid){
					cardMerchant.setFavorited(event.isFollowed);
					cardMerchant.setFavorCount(cardMerchant.getFavorCount()+(event.isFollowed ? 1 : -1));
					
					if(mAdapter != null){
						mAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
		}
	}
	
	/**
	 * The flag is read and cleared by updateListAuto.
	 */
	private void setMustAutoUpdateList(boolean mustAutoUpdateList) {
		this.mustAutoUpdateList = mustAutoUpdateList;
	}

	/**
	 * Background refresh used by onResume. Unless forced, it returns when the last success is
	 * under ten minutes old, or when the stored filter key differs from the key built from these
	 * arguments, so it refreshes only the exact view that was last loaded. The result comes back
	 * as a WebMerchantsEvent with isInBackgroud set.
	 */
	private void updateListAuto(LocationCoordinate2D location, Date date, int gymsType, String city, long bdId,
								String district, int pageIndex) {
		
		
		String sortType;
		if(location == null){
			sortType = "order_num";
		}
		else{
			sortType = "dist";
		}
		
		// Any district other than all, or any chosen business district, sorts by "order_num" even
		// when a location is known.
		if((LangUtils.isNotEmpty(district) && !district.equals("-1")) || bdId >= 0){
			sortType = "order_num";
		}
		
		
		if(!mustAutoUpdateList){
			String strMerchantLastSuccessDate = IOUtils.getPreferenceValue(MERCHANT_LAST_SUCCESS_DATE);
			if(!LangUtils.isEmpty(strMerchantLastSuccessDate)) {
				
				try {
					Date merchantLastSuccessDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(strMerchantLastSuccessDate);
					LogUtils.d(">>>> updateListAuto lastDate=%s", strMerchantLastSuccessDate);
					// 600000 ms is ten minutes; for example, a last success at 10:00 and now 10:07
					// gives 420000, so no request is made.
					if (new Date().getTime() - merchantLastSuccessDate.getTime() < 600000L) {
						return;
					}
					
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			String dateString = LangUtils.formatAlldayTime(date);
			String lastFetchKey = IOUtils.getPreferenceValue(MERCHANT_LAST_SUCCESS__FETCH_KEY);
			// With no stored key the check is skipped and the refresh goes ahead.
			if(!LangUtils.isEmpty(lastFetchKey)){

				String s;
				if(location != null){
					// Must produce the same string as saveUpdateSuccessPreference; for example,
					// longitude 116.39745 becomes "116.397", so a small move of the location still
					// matches.
					s = LangUtils.format("%s_%s_%s_%s_%s_%s_%s_%s", new DecimalFormat("##0.000").format(location.getLongitude()), new DecimalFormat("##0.000").format(location.getLatitude()), dateString, gymsType, district, bdId, sortType, pageIndex);
				}else{
					s = LangUtils.format("%s_%s_%s_%s_%s_%s", dateString, gymsType, district, bdId, sortType, pageIndex);
				}

				LogUtils.d(">>>> updateListAuto thisKey=%s; lastKey=%s", s, lastFetchKey);
				
				// A different key means the filters changed since the last success, so the
				// foreground path is left to load the list.
				if(!lastFetchKey.equals(s)){
					return;
				}
					
			}
		}

		// Cleared before sending, so one forced refresh is consumed by one request.
		if(mustAutoUpdateList){
			mustAutoUpdateList = false;
		}
		
	    // Asks for page 1 with pageIndex*NUM_OF_PER_PAGE items in background mode, which are the
	    // values the background branch of onWebMerchantsEvent checks. mFetchingNumber is not
	    // raised for this request.
	    CardDataManager.fetchMerchantListWithClasses(location, date, gymsType, city, district, bdId, -1, sortType, 1, pageIndex*NUM_OF_PER_PAGE, true, isFromSpecialCard?1:0);
	}

	/**
	 * Records the current time at minute precision and the filter key of the current fields after
	 * each accepted result. The sort rule and key format must stay identical to updateListAuto, or
	 * the key check there would never match.
	 */
	private void saveUpdateSuccessPreference(){

		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		String saveDate = fmt.format(new Date());
		IOUtils.savePreferenceValue(MERCHANT_LAST_SUCCESS_DATE, saveDate);

		String strSortType;
		if(mLocation == null){
			strSortType = "order_num";
		}
		else{
			strSortType = "dist";
		}
		
		if((LangUtils.isNotEmpty(mDistrict) && !mDistrict.equals("-1")) || mBdId >= 0){
			strSortType = "order_num";
		}

		String dateString = LangUtils.formatAlldayTime(mSelectDate);
		String saveKey = mLocation != null ?
						 LangUtils.format("%s_%s_%s_%s_%s_%s_%s_%s", new DecimalFormat("##0.000").format(mLocation.getLongitude()), new DecimalFormat("##0.000").format(mLocation.getLatitude()), dateString, mGymType, mDistrict, mBdId, strSortType, mPageIndex)
						 : LangUtils.format("%s_%s_%s_%s_%s_%s", dateString, mGymType, mDistrict, mBdId, strSortType, mPageIndex);
		IOUtils.savePreferenceValue(MERCHANT_LAST_SUCCESS__FETCH_KEY, saveKey);
	}

	/**
	 * Fetches with the fragment's current filter fields.
	 */
	private void updateList(boolean isNew, boolean bShowLoading) {

		updateList(isNew, mLocation, mSelectDate, mGymType, mBdId, mDistrict, mCity, bShowLoading);
	}
	
	/**
	 * A new list resets paging to page 1, hides the tip and empties the loaded data; the overlay
	 * and the emptied adapter appear only when bShowLoading is set, as pull-to-refresh uses its
	 * own indicator. No request is sent while CardLocationManager has no city name, though the
	 * city argument is what the request carries.
	 */
	private void updateList(boolean isNew, LocationCoordinate2D location, Date date, int gymsType, long bdId,
                            String district, String city, boolean bShowLoading){
		if (isNew) {
			
			mPageIndex = 1;
			
			if(bShowLoading){
				if(layoutLoading.getVisibility() != View.VISIBLE){
					layoutLoading.setVisibility(View.VISIBLE);
					mLoadingAnimation.start();
				}
			}
			layoutLoadedTip.setVisibility(View.GONE);

			// mDatalist stays null until the first accepted result, so an empty or missing list is
			// left alone.
			if(!LangUtils.isEmpty(mDatalist)){
				mDatalist.clear();
				if(bShowLoading){
					mAdapter.setList(mDatalist);
				}
			}
		} 
		
		//还没有城市名的时候，不去获取列表
		if(LangUtils.isNotEmpty(CardLocationManager.getInstance().getCityName())){
			fetchMerData(location, date, gymsType, bdId, district, city);
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNetWorkChangedEventMainThread(NetWorkChangedEvent event) {
		// On going online, a visible network-failure tip is the signal to reload the list and
		// banner; the button text tells it apart from the empty-list tip. Location restarts in
		// every case except gym search mode.
		if(event.sessionMode == CardSessionManager.SessionMode.OnLine){
			
			LogUtils.d(">>>> TabFit onNetWorkChangedEventMainThread");
			
			if(btnLoadedTip.getVisibility() == View.VISIBLE && btnLoadedTip.getText().equals(getResources().getString(R.string.merchant_net_fail_btn))){
				updateList(true, true);
				
				fetchBannerSource();
			}
			
			//重新开始定位
			if(!isFromGYMSearch){
				((MerchantWithClassesListActivity)getActivity()).startLocation();
			}
			
		}
	}
	
	/**
	 * The handler can run off the main thread, so view updates go through ViewUtils.post or
	 * updateListView.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)//对于ThreadMode.POSTING，表示post在哪个线程，onEvent就在哪个线程执行。POSTING为默认线程模式
	public void onWebMerchantsEvent(WebMerchantsEvent event) {
		
		LogUtils.d(">>>> TabFit onWebMerchantsEvent, isInBackgroud=%s", event.isInBackgroud);
		
		// A background result replaces the whole list only when it succeeded, is not empty, and
		// matches the current location, date, gym type, business district, district and the page-1
		// request shape. No counter change is needed because background requests never raised it.
		if(event.isInBackgroud){
			if(event.bResult && !LangUtils.isEmpty(event.merchants) 
			  && ((event.location == null) ? (mLocation == null) : event.location.equals(mLocation))
			  && event.date.equals(mSelectDate)
			  && event.gymsType == mGymType
			  && event.bdId == mBdId
			  && event.district.equals(mDistrict)
			  && (event.pageIndex == 1)
			  && (event.perpage == mPageIndex*NUM_OF_PER_PAGE) ){
				
				LogUtils.d(">>>> TabFit onWebMerchantsBackgroundEvent success");
				
				if(mDatalist == null){
					mDatalist = new ArrayList<CardMerchant>();
				}else{
					mDatalist.clear();
				}
				mDatalist.addAll(event.merchants);
				
				saveUpdateSuccessPreference();

				ViewUtils.post(new Runnable() {
					
					@Override
					public void run() {
						mAdapter.setList(mDatalist);
					}
				});
			}
			
		}else{
			// Location mismatch, including one side null: the result is dropped and the counter
			// raised by fetchMerData is lowered.
			if(event.location == null){
				if(mLocation != null){
					mFetchingNumber--;
					return;
				}
			}else{
				if(!event.location.equals(mLocation)){
					mFetchingNumber--;
					return;
				}
			}
			// On a match, the page count is updated. Page 1 replaces the list and later pages are
			// appended; for example, at mPageIndex 2 ten more merchants follow the first ten.
			// updateListView runs even on failure so that it lowers the counter and shows the
			// failure tip.
			if(event.date.equals(mSelectDate) && event.gymsType == mGymType && event.bdId == mBdId && event.district.equals(mDistrict) && mCity.equals(event.city)){
				if(event.bResult){
					mPageSum = event.pages;
					if(mDatalist == null){
						mDatalist = new ArrayList<CardMerchant>();
					}
					if(mPageIndex <= 1){
						mDatalist.clear();
					}
					mDatalist.addAll(event.merchants);
					
					saveUpdateSuccessPreference();
				}
				updateListView(event.bResult);
			}else{
				LogUtils.d(">>>> TabFit onWebMerchantsEvent onFinish fail: date=%s, mSelectDate=%s；gymsType＝%s, mGymType=%s; bdID=%s, mBdId=%s", event.date, mSelectDate, event.gymsType, mGymType, event.bdId, mBdId);
				
				// A result for older filters is dropped, but the counter still has to come down,
				// or load-more and resume refreshes would stay blocked.
				mFetchingNumber--;
			}
		}
	}

	/**
	 * Raises the foreground counter after clamping it to zero. Each call is later balanced by one
	 * decrease in updateListView or in a mismatching event. Past the last known page, for example
	 * mPageSum 3 and mPageIndex 4, no request is sent and updateListView(false) shows the
	 * no-more-data toast.
	 */
	private void fetchMerData(LocationCoordinate2D location,
                              Date date, int gymsType, long bdId, String district, String city){
		
		if(mFetchingNumber < 0){
			mFetchingNumber = 0;
		}
		mFetchingNumber++;
		
		if(mPageSum > 0 && mPageIndex > mPageSum){
			updateListView(false);
		}else{
			String strSortType;
			if(location == null){
				strSortType = "order_num";
			}
			else{
				strSortType = "dist";
			}
			
			if((LangUtils.isNotEmpty(district) && !district.equals("-1")) || bdId >= 0){
				strSortType = "order_num";
			}
			
			// Foreground request for mPageIndex with NUM_OF_PER_PAGE items; the false flag makes
			// its reply take the foreground branch of onWebMerchantsEvent.
			CardDataManager.fetchMerchantListWithClasses(location, date, gymsType, city, district, bdId, -1, strSortType, mPageIndex, NUM_OF_PER_PAGE, false, isFromSpecialCard?1:0);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches by view: the left button finishes the activity, the right buttons open search
		// and map, the tip button acts on the tip's state, and the banner opens its content link.
		if(v.equals(mLeftLayout)){
			getActivity().finish();
		}else if(v.equals(ivTitleRight)){
			JumpCenter.Jump2Activity(getActivity(), GymSearchActivity.class, -1, null);
			CardManager.logUmengEvent("search_click");
		}else if(v.equals(ivTitleRight0)){
			JumpCenter.Jump2Activity(getActivity(), MapOfMerchantsActivity.class, -1, null);
			CardManager.logUmengEvent("map_click");
		}else if(v.equals(btnLoadedTip)){
			// The tip button's text tells which tip is showing: the empty-list button opens
			// feedback and the network-failure button reloads the list.
			if(btnLoadedTip.getText().equals(getResources().getString(R.string.merchant_list_empty_btn))){
				Intent intent=new Intent();
				intent.setClass(getActivity(), FeedbackActivity.class);
				getActivity().startActivity(intent);
			}else if(btnLoadedTip.getText().equals(getResources().getString(R.string.merchant_net_fail_btn))){
				updateList(true, true);
			}
			
			// Any tip button press also fetches the banner again and, outside gym search, restarts
			// location.
			fetchBannerSource();
			
			//重新开始定位
			if(!isFromGYMSearch){
				((MerchantWithClassesListActivity)getActivity()).startLocation();
			}
		}else if(v.equals(ivBanner)){
			// Ignored while no banner content URL has been received.
			if(!LangUtils.isEmpty(mStrBannerContentUrl)){
				CardManager.logUmengEvent("banner_click");
				JumpCenter.JumpWebActivity(getActivity(), mStrBannerContentUrl);
			}
		}
	}

	/**
	 * Runs through ViewUtils.runInHandlerThread because it changes views. It always lowers the
	 * counter, hides the loading overlay and stops both list spinners. On success it shows the
	 * list, or the empty tip when nothing was returned. On failure past the last page it only
	 * toasts; any other failure shows the network tip and hides the banner.
	 */
	private void updateListView(final boolean bSuccess){
		
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				
				mFetchingNumber--;

				if(bSuccess){
					layoutLoadedTip.setVisibility(View.GONE);

					mAdapter.setList(mDatalist);
					//列表为空
					if(LangUtils.isEmpty(mDatalist)){
						layoutLoadedTip.setVisibility(View.VISIBLE);
						tvLoadedTip.setText(R.string.merchant_list_empty);
						btnLoadedTip.setText(R.string.merchant_list_empty_btn);
						ivLoadedTip.setImageResource(R.drawable.ic_no_project);
					}
					
					// With one page or fewer, for example pages 1, pull-to-load is turned off
					// because there is nothing more to load.
					if(mPageSum <= 1){
						mListView.setPullLoadEnable(false);
					}else{
						mListView.setPullLoadEnable(true);
					}
				}else{
					// Reached from fetchMerData when mPageIndex passed mPageSum; this is the end
					// of the data, so no error tip is shown.
					if((mPageIndex > mPageSum) && (mPageSum>0)){
						layoutLoadedTip.setVisibility(View.GONE);
						mListView.setPullLoadEnable(false);
						ViewUtils.showToast(getResources().getString(R.string.feich_data_warn), Toast.LENGTH_SHORT);
	
					}else{
						mListView.setPullLoadEnable(true);
						
						tvLoadedTip.setText(getResources().getString(R.string.merchant_net_fail_tip));
						btnLoadedTip.setText(R.string.merchant_net_fail_btn);
						ivLoadedTip.setImageResource(R.drawable.ic_network_failed);
						layoutLoadedTip.setVisibility(View.VISIBLE);
						
						ivBanner.setVisibility(View.GONE);
						lineBelowBanner.setVisibility(View.GONE);
						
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
		// Pull-down reloads from page 1 without the full-screen overlay, and asks for a location
		// only while none is known.
		updateList(true, false);
		
		if(!isFromGYMSearch){
			if(mLocation == null){
				((MerchantWithClassesListActivity)getActivity()).startLocation();
			}
		}
	}

	@Override
	public void onLoadMore() {
		// Ignored while a foreground fetch is pending, so the page index is not advanced twice for
		// one load.
		if(mFetchingNumber <= 0){
			mPageIndex++;
			CardManager.logUmengEvent("list_load");
			updateList(false, false);
		}
	}

	/**
	 * Connects the three filter popups to the handlers that change a filter and reload the list.
	 */
	private void initListener(){
		mPopupViewTime.setOnSelectListener(new ExpandTimeView.OnSelectListener() {
			
			@Override
			public void onSelectItem(int leftPsition) {
				// The chosen position is passed to LangUtils.dateByAddingTimeDay as a day offset
				// from now.
				Date date = LangUtils.dateByAddingTimeDay(new Date(), leftPsition);
				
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
	 * Closes the popup first. It reloads only when the new date is on another day than
	 * mSelectDate, so picking the current day again sends nothing.
	 */
	private void afterChooseDate(Date date){
		if(mExpandTabView != null){
			mExpandTabView.onPressBack();
		}
		
		if(!LangUtils.isSameDay(mSelectDate, date)){
			mSelectDate = date;
			
			mExpandTabView.setTabTitle(mPopupViewTime.getShowText(), 0);
	
			updateList(true, true);
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLocationChangedEventMainThread(LocationChangedEvent event) {
		
		LogUtils.d(">>>> TabFragmentFit onLocationChangedEventMainThread location=%s", event.mLocation);
		afterChangeLocation(event.mLocation);
	}
	
	/**
	 * Locations equal by equals count as unchanged; the distance between them is computed only for
	 * the log. Both null is also unchanged. Any other pair, including a fix appearing or
	 * disappearing, stores the new location and reloads from page 1.
	 */
	private void afterChangeLocation(LocationCoordinate2D newLocation){
		
		boolean isLocationChanged = false;
		
		LogUtils.d(">>>> afterChangeLocation new=%s, last=%s", newLocation, mLocation);
		
		if(newLocation != null && mLocation != null && newLocation.equals(mLocation)){
			float betweenDistance = AMapUtils.calculateLineDistance(LocationCoordinate2D.toMapData(mLocation), LocationCoordinate2D.toMapData(newLocation));
			isLocationChanged = false;
			
			LogUtils.d(">>>> afterChangeLocation betweenDistance=%s", betweenDistance);
		}else if(newLocation == null && mLocation == null){
			isLocationChanged = false;
		}else{
			isLocationChanged = true;
		}
		
		if(isLocationChanged){
			mLocation = newLocation;
			updateList(true, true);
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCityChangedEventMainThread(CityChangedEvent event) {
		
		LogUtils.d( ">>>> TabFragmentFit onCityChangedEventMainThread city=%s", event.city);
		
		afterChangeCity(event.city);
	}

	/**
	 * Ignores an empty or unchanged city. A new city resets the business district to -1 and the
	 * district to "-1", reloads the list and loads the new city's districts.
	 */
	private void afterChangeCity(final String city){
		if(!LangUtils.isEmpty(city) && !mCity.equals(city)){
			
			mCity = city;
			mBdId = -1;
			mDistrict = "-1";
			updateList(true, true);
			
			updateBD(city);
			
		}
	}
	
	/**
	 * The "all" label is stored as "-1". It reloads only when the business district id or the
	 * district actually changed, and only when the view is one of the tabs.
	 */
	private void afterChooseBD(View view, long nBdId, String strDistrict){

		mExpandTabView.onPressBack();
		
		int position = mPopupViewArray.indexOf(view);
		if(strDistrict.equals(getResources().getString(R.string.bd_all))){
			strDistrict = "-1";
		}
		if(position >= 0){
			if(!(mBdId == nBdId && mDistrict.equals(strDistrict))){
				mBdId = nBdId;
				mDistrict = strDistrict;
				
				mExpandTabView.setTabTitle(mPopupViewBd.getShowText(), position);
	
				updateList(true, true);
			}
		}
	}
	
	/**
	 * Reloads only when both the tab title and the gym type value differ from the current ones.
	 */
	private void afterChooseGymType(View view, int gymType, String strGymTypeName){
		mExpandTabView.onPressBack();
		
		int position = mPopupViewArray.indexOf(view);
		
		if(position >= 0){
			if(!(mExpandTabView.getTabTitle(position).equals(strGymTypeName))){
				if(mGymType != gymType){
					mExpandTabView.setTabTitle(strGymTypeName, position);
					
					mGymType = gymType;
					updateList(true, true);
				}
			}
		}
	}
	
	/**
	 * Shows the banner already known at once, then asks the server again. On success the last
	 * entry of the returned array supplies both URLs. A failure clears both URLs and hides the
	 * banner, while an empty array leaves everything as it was.
	 */
	private void fetchBannerSource(){
		if(LangUtils.isNotEmpty(mStrBannerImgUrl)){
			updateBannerBackImg(mStrBannerImgUrl);
		}
		
		UrlRequest r = new UrlRequest("client/banner-activities");
		LogUtils.d("2424 fetchBanner url=%s", r.getUrl());
		r.setDelegate(new UrlRequest.RequestDelegate() {
			
			@Override
			public void requestFinished(UrlRequest request) {
				
				JSONArray array = request.getJsonArrayData();

				if(array != null && array.size() > 0){

					JSONObject j;
					// Each pass overwrites both fields, so only the final element's values remain.
					for (int i = 0; i < array.size(); i++) {

						j = WebUtils.getJsonObject(array, i);
						mStrBannerImgUrl = WebUtils.getJsonString(j, "logo_url", null);
						mStrBannerContentUrl = WebUtils.getJsonString(j, "url", null);
					}
					
					ViewUtils.runInHandlerThread(new Runnable() {
						
						@Override
						public void run() {
							LogUtils.d("2424 mStrBannerContentUrl=%s; mStrBannerImgUrl=%s", mStrBannerContentUrl, mStrBannerImgUrl);

							if(LangUtils.isNotEmpty(mStrBannerImgUrl)){
								updateBannerBackImg(mStrBannerImgUrl);
							}
						}
					});
				}
			}
			
			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				ViewUtils.runInHandlerThread(new Runnable() {
					
					@Override
					public void run() {
						mStrBannerContentUrl = null;
						mStrBannerImgUrl = null;
						ivBanner.setVisibility(View.GONE);
						lineBelowBanner.setVisibility(View.GONE);
					}
				});
			}
		});
		r.start();
	}

	/**
	 * Created the first time an uncached banner is downloaded. Each download gets a new tag, so
	 * cancelling by tag stops the previous download; the first download uses tag 778 because the
	 * tag is raised before use.
	 */
	private OkHttpClient mOkHttpClient;
	private int mCurrentCallTag = 777;
	@Override
	public void onDestroy() {
		// Cancels any banner download still running when the fragment is destroyed.
		super.onDestroy();
		
		if(mOkHttpClient != null){
			mOkHttpClient.cancel(mCurrentCallTag);
		}
	}

	
	/**
	 * Maps the URL to a local file with UserBkgSettingActivity.parseFilePath. An existing file is
	 * shown with Glide at up to 800x800; otherwise the image is downloaded to that path first.
	 * Empty URLs do nothing.
	 */
	private void updateBannerBackImg(String bannerImgUrl){
		
		if(!LangUtils.isEmpty(bannerImgUrl)){
			LogUtils.d("2424 updateBannerBackImg bannerImgUrl=%s", bannerImgUrl);
			final File dstPhotoFile = UserBkgSettingActivity.parseFilePath(bannerImgUrl);
			
			if(dstPhotoFile.exists()){
				
				Uri uri;
				uri = Uri.fromFile(dstPhotoFile);
				ivBanner.setVisibility(View.VISIBLE);
				lineBelowBanner.setVisibility(View.VISIBLE);
				Glide.with(getActivity()).load(uri).override(800, 800).into(ivBanner);
				
			}else{
				if(mOkHttpClient == null){
					mOkHttpClient = new OkHttpClient();
				}
				// The previous download is cancelled before the tag changes, while its tag is
				// still known.
				mOkHttpClient.cancel(mCurrentCallTag);
				mCurrentCallTag = mCurrentCallTag+1;//在请求之前设置一个tag
				Request request = new Request.Builder().url(bannerImgUrl).tag(mCurrentCallTag).build();
				Call call = mOkHttpClient.newCall(request);
				//onFailure、onResponse会在子线程中执行，
				//所以在这些回调中更新UI，需要切换到主线程。
				call.enqueue(new Callback() {
					
					@Override
					public void onFailure(Request request, IOException e) {
						LogUtils.d("2424 updateUserBackImg onFailure e=%s", e);
						ViewUtils.runInHandlerThread(new Runnable() {
							
							@Override
							public void run() {
								ivBanner.setVisibility(View.GONE);
								lineBelowBanner.setVisibility(View.GONE);
							}
						});
					}
					
					@Override
					public void onResponse(Response response) throws IOException {
						if(response != null){
							LogUtils.d("2424 updateUserBackImg code=%s; msg=%s", response.code(), response.message());
						}
						// Only HTTP 200 writes a file; any other reply closes its body and hides
						// the banner.
						if(response != null && response.code() == 200){
							int len = 0;
							FileOutputStream fos = null;
							long current = 0;
							long total = 0;
							
							
							BufferedInputStream input = null;
							BufferedOutputStream output = null;
							try {
								// Writing goes to a "_tmp" file first and is renamed only when
								// complete, so a half-written download never sits at the path that
								// the exists check accepts as cached.
								File tmpDst = new File(dstPhotoFile.getAbsolutePath()+"_tmp");
								if(tmpDst.exists()){
									tmpDst.delete();
								}
								
								fos = new FileOutputStream(tmpDst);
								total = response.body().contentLength()+current;
								input = new BufferedInputStream(response.body().byteStream());
								output = new BufferedOutputStream(fos);

								// Copies the body in 4096-byte chunks until read returns -1;
								// current counts the bytes written.
								byte data[] = new byte[4096];
								while ((len = input.read(data)) != -1) {
									output.write(data, 0, len);
									
									current += len;
								}
								// Flushed before the rename so that all bytes are in the file when
								// it moves into place.
								output.flush();
								if(tmpDst.exists()){
									tmpDst.renameTo(dstPhotoFile);
								}
								// The view update is sent to the handler thread, since this
								// callback runs on OkHttp's thread.
								ViewUtils.runInHandlerThread(new Runnable() {
									
									@Override
									public void run() {
										Uri uri;
										uri = Uri.fromFile(dstPhotoFile);
										ivBanner.setVisibility(View.VISIBLE);
										lineBelowBanner.setVisibility(View.VISIBLE);
										Glide.with(getActivity()).load(uri).override(800, 800).into(ivBanner);
									}
								});
								
							} catch (Exception e) {
								e.printStackTrace();
									
								// Any error while writing hides the banner instead of showing a
								// partial image.
								ViewUtils.runInHandlerThread(new Runnable() {
									
									@Override
									public void run() {
										ivBanner.setVisibility(View.GONE);
										lineBelowBanner.setVisibility(View.GONE);
									}
								});
							}finally{
								// Both streams are closed on every path; closing the output also
								// closes the file stream it wraps.
								if (input != null) {
									input.close();
								}
								if(output != null){
									output.close();
								}
							}
						}else{
							if(response != null){
								response.body().close();
							}
							ViewUtils.runInHandlerThread(new Runnable() {
								
								@Override
								public void run() {
									ivBanner.setVisibility(View.GONE);
									lineBelowBanner.setVisibility(View.GONE);
								}
							});
						}
					}
				});
			}
			
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Stops event delivery once the fragment leaves its activity, matching the register call
		// in onCreateView.
		EventBus.getDefault().unregister(this);
	}
	
}
