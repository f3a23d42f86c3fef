/*
 * Shows a discover tab made of a header with an auto-scrolling banner carousel above a paged list
 * of hot posts. Banner JSON is fetched from the server and stored in preferences with a save time;
 * onStart and updateViewPager both re-parse that stored string instead of keeping banners in
 * memory. List pages are requested by offset and limit, and the response's has_more and
 * next_offset drive pull-to-load-more, with offset 0 replacing the list rather than appending to
 * it. Event bus events, pull-to-refresh and the retry button trigger reloads. Tapping an image
 * hands the whole list and paging state to a detail activity, and its result replaces them here.
 */
package com.dorbeza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;
import cn.trinea.android.view.autoscrollviewpager.ImageViewPagerAdapter;
import cn.trinea.android.view.autoscrollviewpager.ViewpagerImageItem;

import com.dorbeza.activity.CircleFindListActivity;
import com.dorbeza.adapter.CircleFindAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.eventbus.CircleFindNeedRefreshEvent;
import com.dorbeza.eventbus.CircleInfoChangedEvent;
import com.dorbeza.eventbus.SessionChangedEvent;
import com.dorbeza.model.CardCircle;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.CirclePageIndicator;
import com.dorbeza.view.XListView;
import com.dorbeza.web.GlideUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动感圈tab - 发现
 */
public class CircleFragmentFind extends BaseFragment implements View.OnClickListener, XListView.IXListViewListener
{
	// 动感圈tab - 发现，最新数据，用于实现缓存功能
	private static final String FIND_BANNER_LAST_DATA = "circle_find_banner_last_data";
	/**
	 * Holds System.currentTimeMillis() as a string, written on every successful banner response
	 * and compared against a 24-hour window in fetchBannerSource.
	 */
	private static final String FIND_BANNER_LAST_SAVE_DATE = "circle_find_banner_last_save_date";

	private RelativeLayout layoutContent;
	private CirclePageIndicator mIndicator;
	private ImageView ivSingleBanner;
	private XListView mListView;
	private View headerView;
	private LinearLayout loadFailedLayout;
	private RelativeLayout layoutLoading;

	private Button loadBtn;

	private CircleFindAdapter mCircleFindAdapter;
	private List<CardCircle> mListData = new ArrayList<CardCircle>();

	/**
	 * Set from has_more in each successful list response and from the detail activity's result; it
	 * gates onLoadMore together with mNextOffset.
	 */
	private volatile boolean bHasMore = false;
	/**
	 * Offset of the next page to request; 0 doubles as "no further page", which is why onLoadMore
	 * refuses to fetch when it is 0.
	 */
	private volatile int mNextOffset = 0;

	private AutoScrollViewPager mAutoScrollViewPager;
	private ImageViewPagerAdapter mCircleFindPagerAdapter;

	/**
	 * Guards against overlapping list requests: set just before a request starts and cleared in
	 * both the success and failure callbacks.
	 */
	private volatile boolean isFetching = false;
	// banner数据是否改变了，用于优化
	private volatile boolean bBannerDataChanged = true;

	/**
	 * Page size sent as the limit parameter of every list request.
	 */
	private static final int LIMIT = 12;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Order matters below: initUI creates headerView before initData attaches it to the
		// adapter, and the cached banners are shown at once before the network fetch may replace
		// them.
		layoutContent = (RelativeLayout) inflater.inflate(R.layout.circle_fragment_find, container, false);

		initUI();
		initData();
		// Forced true so the cached banners are drawn even if a previous fetch left the flag
		// false.
		bBannerDataChanged = true;
		updateViewPager();
		fetchBannerSource();
		return layoutContent;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		List<ViewpagerImageItem> banners = new ArrayList<ViewpagerImageItem>();
		String strBanners = IOUtils.getPreferenceValue(FIND_BANNER_LAST_DATA);
		if (!LangUtils.isEmpty(strBanners))
		{
			JSONArray jsonArrayBanners = WebUtils.parseJsonArray(strBanners);
			if (jsonArrayBanners != null && jsonArrayBanners.length() > 0)
			{
				banners = parseFindBanner(jsonArrayBanners);
			}
		}

		// Auto-scroll and the dot indicator only make sense with two or more banners; with one or
		// none cached, scrolling is stopped and the indicator hidden.
		if (mAutoScrollViewPager != null && LangUtils.isNotEmpty(banners) && banners.size() > 1)
		{
			mAutoScrollViewPager.startAutoScroll();
			mIndicator.setVisibility(View.VISIBLE);
		}
		else
		{
			mAutoScrollViewPager.stopAutoScroll();
			mIndicator.setVisibility(View.INVISIBLE);
		}
	}

	// 单击“动感圈”返回本页面之后，要停止图片滚动，如果存在沉浸图片的话
	@Override
	public void onStop()
	{
		super.onStop();
		LogUtils.d("242242 cff onStop");
		if (mAutoScrollViewPager != null)
		{
			mAutoScrollViewPager.stopAutoScroll();
		}
	}

	private void initUI()
	{
		mListView = (XListView) layoutContent.findViewById(R.id.lv_circle_find);
		// Load-more stays off until a response reports has_more.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);

		loadFailedLayout = (LinearLayout) layoutContent.findViewById(R.id.layout_load_failed);
		loadFailedLayout.setOnClickListener(this);
		loadBtn = (Button) ViewUtils.find(loadFailedLayout, R.id.btn_load_again);
		loadBtn.setOnClickListener(this);

		layoutLoading = (RelativeLayout) layoutContent.findViewById(R.id.layout_loading);
		// Setting even a null click listener makes the view clickable, so the loading overlay
		// swallows taps meant for views beneath it.
		layoutLoading.setOnClickListener(null);


		// Inflated without a parent because the adapter, not this layout, places it in the list.
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.circle_fragment_find_head, null);
		this.initViewPager();
	}

	private void initData()
	{
		mCircleFindAdapter = new CircleFindAdapter(getActivity());
		final CircleFragmentFind find = this;
		mCircleFindAdapter.setOnImgClickListener(new CircleFindAdapter.OnImgClickListner()
		{
			@Override
			public void onImgClick(int index)
			{
				// Guards against a stale index from the adapter, such as a tap arriving after the
				// list was cleared.
				if (index >= 0 && LangUtils.isNotEmpty(mListData) && mListData.size() > index)
				{
					CardCircle cc = mListData.get(index);
					if (cc != null)
					{
						Bundle bundle = new Bundle();
						// The list and paging state travel together so the detail activity can
						// keep paging from where this tab stopped; request code 12345 is matched
						// in onActivityResult.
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

	private void initViewPager()
	{
		mAutoScrollViewPager = (AutoScrollViewPager) headerView.findViewById(R.id.circle_find_viewpager);
		mIndicator = (CirclePageIndicator) headerView.findViewById(R.id.page_indicator);
		ivSingleBanner = (ImageView) headerView.findViewById(R.id.iv_single_banner);

		mCircleFindPagerAdapter = new ImageViewPagerAdapter(getActivity());
		mAutoScrollViewPager.setAdapter(mCircleFindPagerAdapter);
		mIndicator.setViewPager(mAutoScrollViewPager);
		mAutoScrollViewPager.setCurrentItem(Integer.MAX_VALUE / 2, false);
		// Milliseconds between automatic page turns.
		mAutoScrollViewPager.setInterval(5000);
	}

	// 获取banner数据源。要注意界面ui操作一定要在！！！主线程!!! 中进行，否则会大量报错。
	private void fetchBannerSource()
	{
		// The delegate only writes preferences and posts UI work; the carousel itself is rebuilt
		// by updateViewPager from the saved preference.
		UrlRequest r = new UrlRequest("/client/circle-banner-activities");
		LogUtils.d("242242 fetchBanner url=%s", r.getUrl());
		r.setDelegate(new UrlRequest.RequestDelegate()
		{
			@Override
			public void requestFinished(UrlRequest request)
			{
				JSONObject json = request.getJsonData();
				LogUtils.d("242242 fetchBanner json=%s", json);
				int succ = WebUtils.getJsonInt(json, "code", -1);
				// A missing code defaults to -1, so only an explicit 0 counts as success; failures
				// leave the cached banners untouched.
				if (succ == 0)
				{
					JSONArray array = WebUtils.getJsonArray(json, "data");
					if (array != null && array.length() > 0)
					{
						// Assume changed unless the checks below prove the cache identical.
						bBannerDataChanged = true;
						String strLastSaveDate = IOUtils.getPreferenceValue(FIND_BANNER_LAST_SAVE_DATE);
						if (LangUtils.isNotEmpty(strLastSaveDate))
						{
							// 如果上次数据保存在24小时之内，且上次数据与本次数据相同，则没有必要再更新本页了，只改一下最后更新时间即可
							long lastSaveDate = LangUtils.parseLong(strLastSaveDate, 0);
							LogUtils.d("242242 System.currentTimeMillis() - lastSaveDate=%s", System.currentTimeMillis() - lastSaveDate);
							// The window is 86,400,000 ms; for example, data saved 3 hours ago
							// with the same JSON text marks the banners unchanged, while identical
							// data saved 25 hours ago still triggers a rebuild.
							if (System.currentTimeMillis() - lastSaveDate < 24 * 60 * 60 * 1000)
							{
								String strLastArrayData = IOUtils.getPreferenceValue(FIND_BANNER_LAST_DATA);
								if (LangUtils.isNotEmpty(strLastArrayData) && strLastArrayData.equals(array.toString()))
								{
									bBannerDataChanged = false;
								}
							}
						}
						// Both values are rewritten even when unchanged, so each identical
						// response renews the 24-hour window; they must be saved before the post
						// below because updateViewPager reads them back.
						IOUtils.savePreferenceValue(FIND_BANNER_LAST_SAVE_DATE, String.valueOf(System.currentTimeMillis()));
						IOUtils.savePreferenceValue(FIND_BANNER_LAST_DATA, array.toString());

						ViewUtils.runInHandlerThread(new Runnable()
						{
							@Override
							public void run()
							{
								updateViewPager();
							}
						});

					}
				}
			}

			@Override
			public void requestFailed(UrlRequest request, int statusCode)
			{
				LogUtils.d("242242 fetchBanner requestFailed statusCode=%s", statusCode);

			}
		});
		r.start();
	}

	private ArrayList<ViewpagerImageItem> parseFindBanner(final JSONArray array)
	{
		// One item per array element, in array order; a missing logo_url or url leaves that field
		// null.
		ArrayList<ViewpagerImageItem> imagesList = new ArrayList<ViewpagerImageItem>();
		for (int i = 0; i < array.length(); i++)
		{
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

	private void updateViewPager()
	{
		if (mAutoScrollViewPager != null)
		{
			// Starts empty so a missing or unparsable preference falls through to the no-op path.
			List<ViewpagerImageItem> banners = new ArrayList<ViewpagerImageItem>();
			String strBanners = IOUtils.getPreferenceValue(FIND_BANNER_LAST_DATA);
			if (!LangUtils.isEmpty(strBanners))
			{
				JSONArray jsonArrayBanners = WebUtils.parseJsonArray(strBanners);
				if (jsonArrayBanners != null && jsonArrayBanners.length() > 0)
				{
					banners = parseFindBanner(jsonArrayBanners);
				}
			}
			LogUtils.d("242242 updateViewPager bBannerDataChanged=%s, banners.size()=%s", bBannerDataChanged, banners.size());

			// An unchanged or empty banner set leaves the carousel as it was, so an empty cache
			// never wipes banners already shown.
			if (bBannerDataChanged && LangUtils.isNotEmpty(banners))
			{
				LogUtils.d("242242 updateViewPager 02");
				mCircleFindPagerAdapter.setDatas(banners);
				LogUtils.d("242242 updateViewPager 03");
				// Two or more banners scroll automatically with dots; exactly one is shown as a
				// standalone image with the pager's scrolling stopped and its indicator hidden.
				if(banners.size() > 1)
				{
					mAutoScrollViewPager.startAutoScroll();
					mIndicator.setVisibility(View.VISIBLE);
					ivSingleBanner.setVisibility(View.GONE);
					ivSingleBanner.setOnClickListener(null);
				}
				else if(banners.size() == 1)
				{
					mAutoScrollViewPager.stopAutoScroll();
					mIndicator.setVisibility(View.INVISIBLE);

					final String logoUrl = banners.get(0).getLogoUrl();
					final String url = banners.get(0).getUrl();
					// A single banner without a link url is not made visible at all, even if it
					// has an image.
					if(!LangUtils.isEmpty(url))
					{
						ivSingleBanner.setVisibility(View.VISIBLE);
						GlideUtils gu = new GlideUtils(getActivity());
						gu.loadImage(logoUrl, ivSingleBanner,- 1, -1, true);
						ivSingleBanner.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (LangUtils.isNotEmpty(url))
								{
									JumpCenter.JumpWebActivity(getActivity(), url);
								}
							}
						});
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////
	// 事件处理
	///////////////////////////////////////////////////////////////

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCircleInfoChangedEventMainThread(CircleInfoChangedEvent event)
	{
		LogUtils.d(">>>> CircleFragmentFind onCircleInfoChangedEventMainThread");
		// Any change to circle info forces a reload from the first page.
		refreshList(true);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSessionChangedEventMainThread(SessionChangedEvent event)
	{
		LogUtils.d(">>>> CircleFragmentFind onSessionChangedEventMainThread event.sessionStatus=%s", event.sessionStatus);
		// A session change forces a reload, so content loaded under the previous session is
		// replaced.
		refreshList(true);
	}

	///////////////////////////////////////////////////////////////
	// 数据加载，界面更新
	///////////////////////////////////////////////////////////////
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCircleFindNeedRefreshEventMainThread(CircleFindNeedRefreshEvent event)
	{
		LogUtils.d(">>>> CircleFragmentCare onCircleFindNeedRefreshEventMainThread .bForceUpdate = %s", event.bForceUpdate);
		// The event decides whether to force; unforced events reload only when the list is empty.
		refreshList(event.bForceUpdate);
	}


	private void refreshList(boolean bForceUpdate)
	{
		// For example, an unforced refresh with 24 items loaded does nothing, while a forced one
		// resets to offset 0 and clears the list when the response arrives.
		if (bForceUpdate || LangUtils.isEmpty(mListData))
		{
			mNextOffset = 0;
			fetchFindMsgList(0, true);
		}
	}

	private void updateListView(final boolean bSuccess)
	{
		// Posted to the handler because network callbacks invoke this; on success the adapter is
		// rebound to mListData, and in every case the loading overlay and the list's refresh and
		// load-more indicators are stopped.
		ViewUtils.runInHandlerThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (bSuccess)
				{
					loadFailedLayout.setVisibility(LinearLayout.GONE);
					if (mCircleFindAdapter != null)
					{
						mCircleFindAdapter.setListData(mListData);
					}
				}
				else
				{
					loadFailedLayout.setVisibility(LinearLayout.VISIBLE);
				}
				layoutLoading.setVisibility(RelativeLayout.GONE);
				mListView.stopLoadMore();
				mListView.stopRefresh();
			}
		});
	}
	
	private void fetchFindMsgList(final int nextOffset, boolean bShowLoading)
	{
		// A second request while one is in flight is dropped with a toast rather than queued, so
		// its offset is lost.
		if (isFetching)
		{
			ViewUtils.showToast(getString(R.string.circle_care_fetching), Toast.LENGTH_LONG);
			return;
		}

		// The whole request depends on initUI having run; before that nothing is sent.
		if (layoutLoading != null)
		{
			if (bShowLoading && layoutLoading.getVisibility() != View.VISIBLE)
			{
				layoutLoading.setVisibility(RelativeLayout.VISIBLE);
			}
			loadFailedLayout.setVisibility(LinearLayout.GONE);
				
			HashMap<String,Object> params = new HashMap<String,Object>();
			params.put("offset",nextOffset);
			params.put("limit", LIMIT);
			UrlRequest r = new UrlRequest("xxquan/hot_posts",params);
			LogUtils.d("2626 fetchFindMsgList url=%s", r.getUrl());
			// Set before start so the flag is always paired with one of the two callbacks that
			// clear it.
			isFetching = true;
			r.setDelegate(new UrlRequest.RequestDelegate()
			{
				@Override
				public void requestFinished(UrlRequest request)
				{
					isFetching = false;
					JSONObject json = request.getJsonData();
					LogUtils.d("2626 fetchFindMsgList json=%s", json);
					int code = WebUtils.getJsonInt(json, "code", -1);
					if (code == 0)
					{
						JSONObject data = WebUtils.getJsonObject(json, "data");
						if (data != null && data.length() > 0)
						{
							bHasMore = WebUtils.getJsonBoolean(data, "has_more", false);
							if (isAdded())
							{
								ViewUtils.runInHandlerThread(new Runnable()
								{
									@Override
									public void run()
									{

										// Pull-to-load-more is toggled on the main thread to match
										// the server's has_more.
										mListView.setPullLoadEnable(bHasMore);
									}
								});
							}
							
							JSONArray msgsArray = WebUtils.getJsonArray(data, "hot_posts");
							if (msgsArray != null)
							{
								List<CardCircle> msgs = new ArrayList<CardCircle>();
								int maxMsgId = 0;
								for (int i = 0; i < msgsArray.length(); i++)
								{
									JSONObject j = WebUtils.getJsonObject(msgsArray, i);
									CardCircle cc = CardCircle.fromJson(j);
									msgs.add(cc);
									if (cc.getCircleID() > maxMsgId)
									{
										maxMsgId = cc.getCircleID();
									}
								}
								// A requested offset of 0 marks a first-page response, so the old
								// items are cleared before appending.
								if (nextOffset == 0)
								{
									mListData.clear();
								}
								// next_offset is read only while more pages exist; otherwise the
								// offset is reset to 0, which onLoadMore treats as the end.
								if (bHasMore)
								{
									mNextOffset = WebUtils.getJsonInt(data, "next_offset", 0);
								}
								else
								{
									mNextOffset = 0;
								}
								// For example, a request at offset 12 with 12 items already shown
								// appends the new page after them, giving 24.
								mListData.addAll(msgs);
								if (isAdded())
								{
									updateListView(true);
								}
							}
						}
					}
					else
					{
						// A non-zero code shows the failure layout; isAdded checks keep getString
						// and views from being used after the fragment is detached.
						if (isAdded())
						{
							ViewUtils.showToast(getString(R.string.fetch_circle_find_failed_tip), Toast.LENGTH_LONG);
							updateListView(false);
						}
					}
				}

				@Override
				public void requestFailed(UrlRequest request, int statusCode)
				{
					LogUtils.d("#### fetchFindMsgList requestFailed statusCode=%s", statusCode);
					isFetching = false;
					if (isAdded())
					{
						ViewUtils.showToast(getString(R.string.fetch_circle_find_failed_tip), Toast.LENGTH_LONG);
						try
						{
							updateListView(false);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
			r.start();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Retry reloads the first page with the loading overlay and also refetches banners.
		if (v.equals(loadBtn))
		{
			mNextOffset = 0;
			fetchFindMsgList(mNextOffset, true);
			fetchBannerSource();
		}
	}

	@Override
	public void onRefresh()
	{
		LogUtils.d("242242 onRefresh()");

		// Pull-to-refresh refetches banners and the first page without the full-screen overlay,
		// since the list header shows progress.
		fetchBannerSource();

		mNextOffset = 0;
		fetchFindMsgList(mNextOffset, false);
	}

	@Override
	public void onLoadMore()
	{
		LogUtils.d("242242 onLoadMore()");
		// Both conditions are needed because mNextOffset is 0 after a last page; otherwise the
		// load-more footer is turned off.
		if (bHasMore && mNextOffset != 0)
		{
			fetchFindMsgList(mNextOffset, false);
		}
		else
		{
			mListView.setPullLoadEnable(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only results from the detail activity started in initData are handled, and only when
		// extras exist.
		if (requestCode == 12345
				&& data != null && data.getExtras() != null)
		{
			data.getBooleanExtra("circle_find_list_data_changed", false);
			FindListData listData = (FindListData) data.getSerializableExtra("circle_find_list_data");
			if (listData != null)
			{
				// The list returned by the activity replaces the reference, so later pages append
				// to that list.
				mListData = listData.listData;
				if (mCircleFindAdapter != null)
				{
					mCircleFindAdapter.setListData(mListData);

					int visibleCircleIndex = data.getIntExtra("circle_find_index", 0);
					// Maps an item index to a list row: index 0 gives row 1, indices 1–3 give row
					// 2, and 4–6 give row 3; the list jumps there only if that row is off screen.
					int visibleCircleUnitIndex = ((visibleCircleIndex + 2) / 3 + 1);
					LogUtils.d("242242 CircleFrFind mListView.getLastVisiblePosition()=%s; first=%s; visibleCircleUnitIndex=%s", mListView.getLastVisiblePosition(), mListView.getFirstVisiblePosition(), visibleCircleUnitIndex);
					if (visibleCircleUnitIndex > mListView.getLastVisiblePosition() || visibleCircleUnitIndex < mListView.getFirstVisiblePosition())
					{
						mListView.setSelection(visibleCircleUnitIndex);
					}
				}
			}
			// Paging state is taken from the result even when no list came back, defaulting to no
			// more pages and offset 0.
			bHasMore = data.getBooleanExtra("circle_find_has_more", false);
			mNextOffset = data.getIntExtra("circle_find_next_offset", 0);

		}
	}

	/**
	 * Serializable wrapper that lets the list pass through a Bundle; the constructor keeps the
	 * given list reference rather than copying it.
	 */
	public static class FindListData implements Serializable
	{
		public List<CardCircle> listData;

		public FindListData(List<CardCircle> list)
		{
			listData = list;
		}
	}
}
