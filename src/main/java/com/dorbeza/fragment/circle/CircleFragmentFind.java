/*
 * Shows the discovery tab of the circle home: a list of hot posts, paged by offset, with a banner
 * pager as the list header. Banners come from a server endpoint and are cached in preferences as a
 * JSON string with a save time. updateViewPager redraws from that cache, not from the response.
 * Post pages go through fetchFindMsgList, which isFetching guards, and land in mListData. That
 * list is shared with the adapter, handed to CircleFindListActivity and taken back in
 * onActivityResult. EventBus events, the retry button and pull gestures all lead into the same
 * fetch paths.
 */
package com.dorbeza.fragment.circle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;
import cn.trinea.android.view.autoscrollviewpager.ImageViewPagerAdapter;
import cn.trinea.android.view.autoscrollviewpager.ViewpagerImageItem;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.circle.CircleFindListActivity;
import com.dorbeza.adapter.CircleFindAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.utils.XGlideUtils;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.event.CircleFindNeedRefreshEvent;
import com.dorbeza.model.event.CircleInfoChangedEvent;
import com.dorbeza.model.event.SessionChangedEvent;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.CirclePageIndicator;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 圈子首页的发现
public class CircleFragmentFind extends BaseFragment implements XListView.IXListViewListener, View.OnClickListener {

	/**
	 * The same list instance is given to the adapter. A first page clears and refills it in place,
	 * while onActivityResult swaps in the list returned by the list activity.
	 */
	private List<CardCircle> mListData = new ArrayList<CardCircle>();

	private RelativeLayout layoutContent;
	private XListView mListView;
	private RelativeLayout layoutLoading;
	private LinearLayout loadFailedLayout;
	private Button loadBtn;
	private CircleFindAdapter mCircleFindAdapter;
	private AutoScrollViewPager mAutoScrollViewPager;
	private ImageViewPagerAdapter mCircleFindPagerAdapter;
	private CirclePageIndicator mIndicator;
	private ImageView ivSingleBanner;

	/**
	 * Page size, sent as limit with every hot posts request.
	 */
	private static final int LIMIT = 12;
	/**
	 * Mirrors the has_more flag of the last posts response, and is restored from the list
	 * activity's result.
	 */
	private volatile boolean bHasMore = false;
	/**
	 * A value of 0 also means no next page is known: it is set to 0 whenever a response reports
	 * has_more false, and onLoadMore then refuses to fetch.
	 */
	private volatile int mNextOffset = 0;
	/**
	 * Blocks a second posts request until the first one calls back with success or failure.
	 */
	private volatile boolean isFetching = false;
	/**
	 * Tells updateViewPager whether to rebind the banners; fetchBannerSource clears it only for
	 * fresh, identical data.
	 */
	private volatile boolean bBannerDataChanged = true;

	/**
	 * Preference keys: the save time in epoch milliseconds as a string, and the raw JSON array
	 * text of the last non-empty banner response.
	 */
	private static final String FIND_BANNER_LAST_SAVE_DATE = "circle_find_banner_last_save_date";
	private static final String FIND_BANNER_LAST_DATA = "circle_find_banner_last_data";

	/**
	 * Order matters: initUI finds the list and inflates the header before initData attaches the
	 * adapter to them. Forcing the flag and calling updateViewPager shows cached banners at once,
	 * before fetchBannerSource gets fresh ones. The isRegistered check avoids a second EventBus
	 * register, which EventBus rejects, when the view is rebuilt while the fragment stays
	 * attached; only onDetach unregisters.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutContent = (RelativeLayout) inflater.inflate(R.layout.circle_fragment_find, container, false);
		initUI();
		initData();
		bBannerDataChanged = true;
		updateViewPager();
		fetchBannerSource();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		return layoutContent;
	}

	/**
	 * Re-reads the cached banners only to decide whether auto-scroll resumes after onStop stopped
	 * it. As in updateViewPager, scrolling and the indicator need more than one banner, so zero or
	 * one banner stops scrolling and hides the indicator.
	 */
	@Override
	public void onStart() {
		super.onStart();

		List<ViewpagerImageItem> banners = new ArrayList<ViewpagerImageItem>();

		// 从缓存中读取数据
		String strBanners = IOUtils.getPreferenceValue(FIND_BANNER_LAST_DATA);
		if (!LangUtils.isEmpty(strBanners)) {
			JSONArray jsonArrayBanners = WebUtils.parseJsonArray(strBanners);
			if (jsonArrayBanners != null && jsonArrayBanners.size() > 0) {
				banners = parseFindBanner(jsonArrayBanners);
			}
		}

		if (mAutoScrollViewPager != null && LangUtils.isNotEmpty(banners) && banners.size() > 1) {
			mAutoScrollViewPager.startAutoScroll();
			mIndicator.setVisibility(View.VISIBLE);
		} else {
			mAutoScrollViewPager.stopAutoScroll();
			mIndicator.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Stops the banner timer while the fragment is stopped; onStart decides whether to restart it.
	 */
	@Override
	public void onStop() {
		super.onStop();

		LogUtils.d("242242 cff onStop");
		if (mAutoScrollViewPager != null) {
			mAutoScrollViewPager.stopAutoScroll();
		}
	}

	@SuppressLint("InflateParams")
	private void initUI() {

		mListView = (XListView) layoutContent.findViewById(R.id.lv_circle_find);
		// Load-more stays off until a posts response reports has_more true.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);

		// 点击加载
		loadFailedLayout = (LinearLayout) layoutContent.findViewById(R.id.layout_load_failed);
		loadFailedLayout.setOnClickListener(this);
		loadBtn = (Button) ViewUtils.find(loadFailedLayout, R.id.btn_load_again);
		loadBtn.setOnClickListener(this);

		layoutLoading = (RelativeLayout) layoutContent.findViewById(R.id.layout_loading);
		layoutLoading.setOnClickListener(null); // 拦截点击，防止穿透

		// Inflated without a parent because initData hands it to the adapter as the list header;
		// initViewPager looks up its views, so it must exist first.
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.circle_fragment_find_head, null);
		initViewPager();
	}

	@SuppressLint("InflateParams")
	private void initData() {
		// Tapping an item opens CircleFindListActivity with the whole loaded list, the tapped
		// index and the paging state, so that screen can continue from the same offset. 12345 is
		// the request code that onActivityResult checks for.
		mCircleFindAdapter = new CircleFindAdapter(getActivity());
		final CircleFragmentFind find = this;
		mCircleFindAdapter.setOnImgClickListener(new CircleFindAdapter.OnImgClickListner() {

			@Override
			public void onImgClick(int index) {
				// A negative or out-of-range index, or a null item, is ignored without opening
				// anything.
				if (index >= 0 && LangUtils.isNotEmpty(mListData) && mListData.size() > index) {
					CardCircle cc = mListData.get(index);
					if (cc != null) {

						Bundle bundle = new Bundle();
						bundle.putSerializable("circle_find_list_data", new FindListData(mListData));
						bundle.putBoolean("circle_find_has_more", bHasMore);
						bundle.putInt("circle_find_index", index);
						bundle.putInt("circle_find_next_offset", mNextOffset);
						Intent intent = new Intent(getActivity(), CircleFindListActivity.class);
						intent.putExtras(bundle);
						find.startActivityForResult(intent, 12345);
					}
				}
			}

		});
		mListView.setAdapter(mCircleFindAdapter);
		mCircleFindAdapter.setListData(mListData);
		mCircleFindAdapter.setHeadView(headerView);
	}

	/**
	 * Binds the pager, its indicator and the single-banner image from the header view. The pager
	 * adapter starts empty and is filled by updateViewPager.
	 */
	@SuppressLint("InflateParams")
	private void initViewPager() {
		mAutoScrollViewPager = (AutoScrollViewPager) headerView.findViewById(R.id.circle_find_viewpager);
		mIndicator = (CirclePageIndicator) headerView.findViewById(R.id.page_indicator);
		ivSingleBanner = (ImageView) headerView.findViewById(R.id.iv_single_banner);

		mCircleFindPagerAdapter = new ImageViewPagerAdapter(getActivity());

		mAutoScrollViewPager.setAdapter(mCircleFindPagerAdapter);
		mIndicator.setViewPager(mAutoScrollViewPager);

		// 初始化当前在中间
		mAutoScrollViewPager.setCurrentItem(Integer.MAX_VALUE / 2, false);

		// 停留5s
		mAutoScrollViewPager.setInterval(5000);
	}

	private View headerView;

	// 从服务器端提取banner数据
	private void fetchBannerSource() {
		// On a non-empty array, this compares the reply with the cache, saves it and posts
		// updateViewPager. A failed request or an empty array only logs, leaving cache and view as
		// they were.
		UrlRequest r = new UrlRequest("/client/circle-banner-activities");
		LogUtils.d("242242 fetchBanner url=%s", r.getUrl());

		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFailed(UrlRequest request, int statusCode, String errorString) {
				LogUtils.d("242242 fetchBanner requestFailed statusCode=%s", statusCode);
			}

			@Override
			public void requestFinished(UrlRequest request) {
				JSONArray array = request.getJsonArrayData();
				if (array != null && array.size() > 0) {

					// Assume changed, then clear the flag only when the cache is both less than a
					// day old and identical.
					bBannerDataChanged = true;

					// 上次保存不足一天且数据与缓存一致时，不刷新banner
					String strLastSaveDate = IOUtils.getPreferenceValue(FIND_BANNER_LAST_SAVE_DATE);
					if (LangUtils.isNotEmpty(strLastSaveDate)) {
						long lastSaveDate = LangUtils.parseLong(strLastSaveDate, 0);
						LogUtils.d("242242 System.currentTimeMillis() - lastSaveDate=%s", (System.currentTimeMillis() - lastSaveDate));
						// 3600 * 24 * 1000 is one day, 86,400,000 ms. A save time that fails to
						// parse becomes 0, so the difference is large and the banners count as
						// changed. The time is rewritten on every non-empty response, so the day
						// window restarts with each fetch.
						if (System.currentTimeMillis() - lastSaveDate < 3600 * 24 * 1000) {
							String strLastArrayData = IOUtils.getPreferenceValue(FIND_BANNER_LAST_DATA);
							if (LangUtils.isNotEmpty(strLastArrayData)) {
								if (strLastArrayData.equals(array.toString())) {
									bBannerDataChanged = false;
								}
							}
						}
					}

					// 更新数据以及时间
					IOUtils.savePreferenceValue(FIND_BANNER_LAST_SAVE_DATE, String.valueOf(System.currentTimeMillis()));
					IOUtils.savePreferenceValue(FIND_BANNER_LAST_DATA, array.toString());

					ViewUtils.runInHandlerThread(new Runnable() {

						@Override
						public void run() {
							updateViewPager();
						}
					});

				}
			}
		});

		r.start();
	}

	/**
	 * Maps each array element, in order, to one pager item: the image from logo_url and the target
	 * from url. The default passed for a missing key is null.
	 */
	private ArrayList<ViewpagerImageItem> parseFindBanner(JSONArray array) {
		ArrayList<ViewpagerImageItem> imagesList = new ArrayList<ViewpagerImageItem>();
		for (int i = 0; i < array.size(); i++) {
			JSONObject j = WebUtils.getJsonObject(array, i);
			String strBannerImgUrl = WebUtils.getJsonString(j, "logo_url", null);
			String strBannerContentUrl = WebUtils.getJsonString(j, "url", null);
			ViewpagerImageItem vii = new ViewpagerImageItem();
			vii.setLogoUrl(strBannerImgUrl);
			vii.setUrl(strBannerContentUrl);
			imagesList.add(vii);
		}
		return imagesList;
	}

	/**
	 * Rebuilds from the cache string, so it also works before any network reply. Nothing changes
	 * when the flag is false or the cache is empty or unparsable, and the pager keeps its old
	 * items. With two or more banners the pager auto-scrolls and the indicator shows. With exactly
	 * one, scrolling stops and the static image takes over.
	 */
	private void updateViewPager() {
		if (mAutoScrollViewPager != null) {

			List<ViewpagerImageItem> banners = new ArrayList<ViewpagerImageItem>();

			// 从缓存中读取数据
			String strBanners = IOUtils.getPreferenceValue(FIND_BANNER_LAST_DATA);
			if (!LangUtils.isEmpty(strBanners)) {
				JSONArray jsonArrayBanners = WebUtils.parseJsonArray(strBanners);
				if (jsonArrayBanners != null && jsonArrayBanners.size() > 0) {
					banners = parseFindBanner(jsonArrayBanners);
				}
			}
			LogUtils.d("242242 updateViewPager bBannerDataChanged=%s, banners.size()=%s", bBannerDataChanged, banners.size());

			if (bBannerDataChanged && LangUtils.isNotEmpty(banners)) {
				LogUtils.d("242242 updateViewPager 02");
				mCircleFindPagerAdapter.setDatas(banners);
				LogUtils.d("242242 updateViewPager 03");

				if (banners.size() > 1) {
					mAutoScrollViewPager.startAutoScroll();
					mIndicator.setVisibility(View.VISIBLE);
					ivSingleBanner.setVisibility(View.GONE);
					ivSingleBanner.setOnClickListener(null);
				} else if (banners.size() == 1) {
					mAutoScrollViewPager.stopAutoScroll();
					mIndicator.setVisibility(View.INVISIBLE);

					final String logoUrl = banners.get(0).getLogoUrl();
					final String url = banners.get(0).getUrl();
					// A single banner without a target url leaves the static image in whatever
					// visibility state it already had.
					if (!LangUtils.isEmpty(url)) {
						ivSingleBanner.setVisibility(View.VISIBLE);
						XGlideUtils.loadImage(ivSingleBanner, logoUrl, true);
						ivSingleBanner.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if (LangUtils.isNotEmpty(url)) {
									JumpCenter.JumpWebActivity(getActivity(), url);
								}
							}
						});

					}
				}
			}

		}
	}

	/**
	 * Circle edits and session changes both force a reload from offset 0.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCircleInfoChangedEventMainThread(CircleInfoChangedEvent event) {
		LogUtils.d(">>>> CircleFragmentFind onCircleInfoChangedEventMainThread");
		refreshList(true);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSessionChangedEventMainThread(SessionChangedEvent event) {
		LogUtils.d(">>>> CircleFragmentFind onSessionChangedEventMainThread event.sessionStatus=%s", event.sessionStatus);
		refreshList(true);
	}

	/**
	 * The event decides between a forced reload and a reload only when nothing is loaded yet.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCircleFindNeedRefreshEventMainThread(CircleFindNeedRefreshEvent event) {
		LogUtils.d(">>>> CircleFragmentCare onCircleFindNeedRefreshEventMainThread .bForceUpdate = %s", event.bForceUpdate);
		refreshList(event.bForceUpdate);
	}

	/**
	 * Resets the offset before fetching, so the response replaces the list rather than appending
	 * to it. An unforced call while data is present does nothing.
	 */
	private void refreshList(boolean bForceUpdate) {
		if (bForceUpdate || LangUtils.isEmpty(mListData)) {
			mNextOffset = 0;
			fetchFindMsgList(0, true);
		}
	}

	/**
	 * All view changes go through ViewUtils.runInHandlerThread. Both outcomes hide the loading
	 * layer and end any pull refresh or load-more animation. A failure keeps the current list and
	 * only shows the retry layout.
	 */
	private void updateListView(final boolean bSuccess) {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				if (bSuccess) {
					loadFailedLayout.setVisibility(View.GONE);
					if (mCircleFindAdapter != null) {
						mCircleFindAdapter.setListData(mListData);
					}
				} else {
					loadFailedLayout.setVisibility(View.VISIBLE);
				}

				layoutLoading.setVisibility(View.GONE);
				mListView.stopLoadMore();
				mListView.stopRefresh();
			}
		});
	}

	/**
	 * A call while another request is in flight shows a toast and is dropped, not queued. Nothing
	 * is sent before initUI has run, since layoutLoading is still null then. The retry button and
	 * refreshList pass true to show the loading layer, while pull-to-refresh and load-more pass
	 * false.
	 */
	private void fetchFindMsgList(final int nextOffset, final boolean bShowLoading) {
		if (isFetching) {
			ViewUtils.showToast(getString(R.string.circle_care_fetching), 1);
		} else {
			if (layoutLoading != null) {
				if (bShowLoading && layoutLoading.getVisibility() != View.VISIBLE) {
					layoutLoading.setVisibility(View.VISIBLE);
				}

				loadFailedLayout.setVisibility(View.GONE);

				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("offset", nextOffset);
				params.put("limit", LIMIT);
				UrlRequest r = new UrlRequest("xxquan/hot_posts", params);
				LogUtils.d("2626 fetchFindMsgList url=%s", r.getUrl());

				// Set just before start and cleared first in both callbacks, so either outcome
				// releases the guard.
				isFetching = true;

				r.setDelegate(new UrlRequest.RequestDelegate() {

					@Override
					public void requestFinished(UrlRequest request) {
						isFetching = false;
						JSONObject data = request.getJsonData();
						// A null or empty body leaves the list and the offset as they were and
						// shows the load-failed view.
						if (data != null && data.size() > 0) {
							bHasMore = WebUtils.getJsonBoolean(data, "has_more", false);

							// The isAdded checks skip UI work once the fragment is detached, while
							// the fields are still updated.
							if (isAdded()) {
								ViewUtils.runInHandlerThread(new Runnable() {

									@Override
									public void run() {
										mListView.setPullLoadEnable(bHasMore);
									}
								});
							}

							JSONArray msgsArray = WebUtils.getJsonArray(data, "hot_posts");
							if (msgsArray != null) {
								List<CardCircle> msgs = new ArrayList<CardCircle>();
								long maxMsgId = 0;
								for (int i = 0; i < msgsArray.size(); i++) {
									JSONObject j = WebUtils.getJsonObject(msgsArray, i);
									CardCircle cc = CardCircle.fromJson(j);
									msgs.add(cc);

									if (cc.getCircleID() > maxMsgId) {
										maxMsgId = cc.getCircleID();
									}
								}

								// The offset this request was sent with decides: an offset of 0
								// means the response is for a first page, so it replaces the
								// list instead of appending to it.
								if (nextOffset == 0) {
									mListData.clear();
								}

								// Example: a request sent with offset 0 that gets has_more true
								// and next_offset 12 clears the list, appends the posts and stores
								// 12. The next onLoadMore sends offset 12 and appends. A reply
								// with has_more false stores 0, which stops further load-more.
								if (bHasMore) {
									mNextOffset = WebUtils.getJsonInt(data, "next_offset", 0);
								} else {
									mNextOffset = 0;
								}

								mListData.addAll(msgs);
								if (isAdded()) {
									updateListView(true);
								}
							} else if (isAdded()) {
								updateListView(false);
							}
						} else if (isAdded()) {
							updateListView(false);
						}
					}

					@Override
					public void requestFailed(UrlRequest request, int statusCode, String errorString) {
						LogUtils.d("#### fetchFindMsgList requestFailed statusCode=%s", statusCode);
						isFetching = false;

						if (isAdded()) {
							ViewUtils.showToast(getString(R.string.fetch_circle_find_failed_tip), 1);
							try {
								updateListView(false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

				r.start();
			}
		}
	}

	/**
	 * Only the retry button acts, and taps elsewhere on the failed layout do nothing. A retry
	 * reloads both the first page and the banners.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(loadBtn)) {
			mNextOffset = 0;
			fetchFindMsgList(mNextOffset, true);
			fetchBannerSource();
		}
	}

	/**
	 * Pull-to-refresh reloads the banners and the first page without the full loading layer.
	 */
	@Override
	public void onRefresh() {
		LogUtils.d("242242 onRefresh()");
		fetchBannerSource();
		mNextOffset = 0;
		fetchFindMsgList(mNextOffset, false);
	}

	/**
	 * A load-more gesture with no known next page only turns load-more off.
	 */
	@Override
	public void onLoadMore() {
		LogUtils.d("242242 onLoadMore()");
		if (!bHasMore || mNextOffset == 0) {
			mListView.setPullLoadEnable(false);
		} else {
			fetchFindMsgList(mNextOffset, false);
		}
	}

	/**
	 * Takes back the list, the paging state and the last viewed index from CircleFindListActivity,
	 * so pages loaded there stay in this list. bHasMore and mNextOffset are restored from the
	 * extras even when no list came back, defaulting to false and 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 12345 && data != null && data.getExtras() != null) {
			data.getBooleanExtra("circle_find_list_data_changed", false);

			FindListData listData = (FindListData) data.getSerializableExtra("circle_find_list_data");
			if (listData != null) {
				mListData = listData.listData;
				if (mCircleFindAdapter != null) {
					mCircleFindAdapter.setListData(mListData);

					// 每行3个，换算出所在行（含头部）并在不可见时滚动过去
					int visibleCircleIndex = data.getIntExtra("circle_find_index", 0);
					// Worked values: index 0 gives 1, indexes 1 to 3 give 2, and index 4 gives 3.
					// The list scrolls only when that position lies outside the visible range.
					int visibleCircleUnitIndex = (visibleCircleIndex + 2) / 3 + 1;
					LogUtils.d("242242 CircleFrFind mListView.getLastVisiblePosition()=%s; first=%s; visibleCircleUnitIndex=%s", mListView.getLastVisiblePosition(), mListView.getFirstVisiblePosition(),
							visibleCircleUnitIndex);
					if (visibleCircleUnitIndex > mListView.getLastVisiblePosition() || visibleCircleUnitIndex < mListView.getFirstVisiblePosition()) {
						mListView.setSelection(visibleCircleUnitIndex);
					}
				}
			}

			bHasMore = data.getBooleanExtra("circle_find_has_more", false);
			mNextOffset = data.getIntExtra("circle_find_next_offset", 0);

		}
	}

	/**
	 * Pairs with the guarded register in onCreateView.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Wraps the list so it can travel in a Bundle as one Serializable extra. The constructor
	 * stores the given list reference itself.
	 */
	public static class FindListData implements Serializable {

		public List<CardCircle> listData;

		public FindListData(List<CardCircle> list) {
			listData = list;
		}
	}

}
