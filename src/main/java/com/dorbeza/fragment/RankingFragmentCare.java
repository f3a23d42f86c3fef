/*
 * Shows a paged list in one of two modes: a ranking fetched from RANKING_CARE_URL, or a merchant's
 * member list when the fragment arguments carry a merchant id. onCreateView binds the views, picks
 * the mode, starts the first fetch and registers with EventBus. Pull-to-refresh, load-more and the
 * retry button all route to the same two fetch methods. These methods share the isFetching flag,
 * the offset fields and the mDatas list shown by the adapter. Request callbacks fill mDatas and
 * post view changes through ViewUtils.runInHandlerThread.
 */
package com.dorbeza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.adapter.RankingAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.MerchantFans;
import com.dorbeza.model.RankData;
import com.dorbeza.model.event.FansFollowStateChangeEvent;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RankingFragmentCare extends BaseFragment implements
		View.OnClickListener, XListView.IXListViewListener {
	private View layoutContent;
	private RelativeLayout layoutEmpty, layoutLoading;
	private TextView tvEmptyTip;
	private LinearLayout layoutLoadFailed;
	private Button btnLoadAgain;
	private XListView lvCare;
	private List<RankData> mDatas = new ArrayList<RankData>();
	private static final int LIMIT = 20;
	/**
	 * nextOffset holds the offset the server returned for the next page. mNextOffset is the offset
	 * the ranking fetch sends: 0 on refresh, and a copy of nextOffset on load-more. The member
	 * fetch sends nextOffset directly.
	 */
	private int nextOffset = 0, mNextOffset = 0;
	private RankingAdapter mAdapter;
	private static final String RANKING_CARE_URL = "client/fitness/rank/my";// 关注的url
	private static final String MERCHANT_MEMBERS_URL = "client/gym/%s/member";// 获取线下
	private boolean isFromMerchant = false;
	/**
	 * -1 is both the default when the argument is absent and the marker for ranking mode.
	 */
	private long mCardMerchantID = -1;

	/**
	 * Set just before a request starts and cleared in both callbacks; while it is set, either
	 * fetch method returns without sending anything.
	 */
	private volatile boolean isFetching = false;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		layoutContent = inflater.inflate(R.layout.fragment_ranking_care, null);
		// initUI must run first, because initData sets the adapter on lvCare, which initUI looks
		// up.
		initUI();
		initData();
		// The guard avoids registering the same instance twice, which EventBus rejects, if the
		// view is created again.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		return layoutContent;
	}

	private void initData() {

		Bundle bundle = getArguments();
		if (bundle != null) {
			mCardMerchantID = bundle.getLong(
					"fans_rank_merchant_id", -1);
			// Only a real merchant id switches on merchant mode; ranking mode is fetched only when
			// there are no arguments at all.
			if (mCardMerchantID != -1) {
				isFromMerchant = true;
				fetchMerchantMembers();// 获取会员列表
			}
		} else {// 获取公共排行榜
			fetchRankingData();
		}
		// The adapter wraps mDatas, the same list that the fetch callbacks clear and fill.
		mAdapter = new RankingAdapter(getActivity(), mDatas);
		lvCare.setAdapter(mAdapter);

		mAdapter.setFromMerchant(isFromMerchant);

	}

	private void initUI() {
		lvCare = (XListView) layoutContent
				.findViewById(R.id.ranking_care_top_listview);
		layoutEmpty = (RelativeLayout) layoutContent
				.findViewById(R.id.ranking_care_layout_empty);
		tvEmptyTip = (TextView) layoutContent
				.findViewById(R.id.ranking_care_empty_tv);
		layoutLoading = (RelativeLayout) layoutContent
				.findViewById(R.id.ranking_care_layout_loading);
		layoutLoading.setOnClickListener(null);
		layoutLoadFailed = (LinearLayout) layoutContent
				.findViewById(R.id.ranking_care_layout_load_failed);
		btnLoadAgain = (Button) layoutContent.findViewById(R.id.btn_load_again);
		btnLoadAgain.setOnClickListener(this);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvEmptyTip
				.getLayoutParams();
		// The empty-state tip is limited to half of SysUtils.WIDTH.
		params.width = SysUtils.WIDTH / 2;

		tvEmptyTip.setLayoutParams(params);

		lvCare.setXListViewListener(this);
		// Load-more stays off until a response reports has_more as true.
		lvCare.setPullLoadEnable(false);
		lvCare.setPullRefreshEnable(true);
		lvCare.setOnItemClickListener(new RankingItemClickListener());

	}

	@Override
	public void onRefresh() {
		// In merchant mode, nextOffset is reset only when no request is running; during a running
		// load-more, the offset is kept and the fetch call returns without sending.
		mNextOffset = 0;
		if (!isFromMerchant) {
			fetchRankingData();
		} else {
			if (!isFetching) {
				nextOffset = 0;
			}
			fetchMerchantMembers();// 获取会员列表
		}
	}

	@Override
	public void onLoadMore() {

		// In ranking mode, the server's next offset becomes the request offset; merchant mode
		// reads nextOffset itself.
		mNextOffset = nextOffset;
		if (!isFromMerchant) {
			fetchRankingData();
		} else {
			fetchMerchantMembers();// 获取会员列表
		}
	}

	@Override
	public void onClick(View v) {
		// Retry reuses the current offsets, so a failed load-more asks for the same page again.
		if (v == btnLoadAgain) {
			if (!isFromMerchant) {
				fetchRankingData();
			} else {
				fetchMerchantMembers();// 获取会员列表
			}
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMerchantFollowStateChangeMainThread(FansFollowStateChangeEvent event) {// 关注场馆or取消关注
		LogUtils.d("v3030 GymCardManangerActivity onWebUnBindMerchantMainThread");
		// Only a successful follow change refetches, and only in merchant mode. With nextOffset at
		// 0 the list is reloaded from the start; otherwise the next page is appended.
		if (event.bResult && isFromMerchant) {
			// 获取会员
			fetchMerchantMembers();
		}
	}

	/**
	 * Hides the list and the empty view even when rows were already loaded, so earlier pages are
	 * hidden behind the failure panel.
	 */
	private void netFailedUI() {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				lvCare.stopLoadMore();
				lvCare.stopRefresh();

				layoutLoadFailed.setVisibility(View.VISIBLE);
				layoutEmpty.setVisibility(View.GONE);
				lvCare.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Clears the pull indicators and shows the list; the response handling then decides whether
	 * the empty view replaces it.
	 */
	private void netSuccUI() {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				lvCare.stopLoadMore();
				lvCare.stopRefresh();

				layoutLoadFailed.setVisibility(View.GONE);
				layoutEmpty.setVisibility(View.GONE);
				lvCare.setVisibility(View.VISIBLE);
			}
		});
	}

	// 获取关注数据
	private void fetchRankingData() {

		if (!isFetching) {

			// The offset is captured so the callback decides between replacing and appending based
			// on what this request sent, not on mNextOffset as later changed.
			final int requestOffset = mNextOffset;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("offset", requestOffset);
			params.put("limit", LIMIT);

			isFetching = true;
			UrlRequest r = new UrlRequest(RANKING_CARE_URL, params);
			r.setDelegate(new UrlRequest.RequestDelegate() {

				@Override
				public void requestFailed(UrlRequest request, int status,
						String error) {
					isFetching = false;

					netFailedUI();

				}

				@Override
				public void requestFinished(UrlRequest request) {
					isFetching = false;

					netSuccUI();

					JSONObject data = request.getJsonData();
					if (data != null) {
						final int userRank = WebUtils.getJsonInt(data, "user_rank",
								1);
						final boolean hasMore = WebUtils.getJsonBoolean(data,
								"has_more", false);
						// Defaults to 0 when the field is missing, so a later load-more would
						// request the first page again.
						nextOffset = WebUtils.getJsonInt(data, "next_offset", 0);
						final JSONArray rankArray = WebUtils.getJsonArray(data,
								"rank");

						// A requested offset of 0 means a first page or a pull-to-refresh, so the list is
						// replaced; any other offset appends the page to the rows already shown.
						if (requestOffset == 0) {
							mDatas.clear();
						}

						// A missing rank array counts as an empty page.
						int len = rankArray == null ? 0 : rankArray.size();
						for (int i = 0; i < len; i++) {

							JSONObject tmp = (JSONObject) rankArray.get(i);
							mDatas.add(RankData.fromJson(tmp));

						}

						ViewUtils.runInHandlerThread(new Runnable() {

							@Override
							public void run() {
								lvCare.setPullLoadEnable(hasMore);
								// When the list is empty, the adapter is not given the cleared
								// list; it is updated only in the non-empty branch.
								if (LangUtils.isEmpty(mDatas)) {
									layoutEmpty.setVisibility(View.VISIBLE);
									lvCare.setVisibility(View.GONE);

								} else {
									layoutEmpty.setVisibility(View.GONE);
									lvCare.setVisibility(View.VISIBLE);
									mAdapter.setData(mDatas);
									mAdapter.setUserRank(userRank);
								}
							}
						});
					}
				}
			});
			r.start();
		}
	}

	// 获取线下会员数据
	private void fetchMerchantMembers() {
		if (!isFetching) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// Unlike the ranking fetch, this sends the shared nextOffset rather than a captured
			// copy.
			params.put("offset", nextOffset);
			params.put("limit", LIMIT);

			isFetching = true;
			UrlRequest r = new UrlRequest(String.format(MERCHANT_MEMBERS_URL,
					mCardMerchantID), params);
			r.setDelegate(new UrlRequest.RequestDelegate() {
				@Override
				public void requestFailed(UrlRequest request, int status,
						String error) {
					isFetching = false;

					netFailedUI();
				}

				@Override
				public void requestFinished(UrlRequest request) {
					isFetching = false;
					netSuccUI();

					// The replace-or-append decision reads nextOffset when the response arrives,
					// before it is updated below.
					if (nextOffset == 0) {
						mDatas.clear();
					}
					JSONObject data = request.getJsonData();

					// Read before the null check; the default of false turns load-more off for an
					// empty or missing body.
					final boolean hasMore = WebUtils.getJsonBoolean(data, "has_more",
							false);
					if (data != null && data.size() > 0) {
						final JSONArray array = WebUtils.getJsonArray(data,
								"member");
						if (array != null) {
							List<RankData> msgs = new ArrayList<RankData>();
							JSONObject opt;
							int l = array.size();
							for (int i = 0; i < l; i++) {
								opt = (JSONObject) array.get(i);
								MerchantFans merchantFans = MerchantFans
										.fromJson(opt);

								RankData rankData = new RankData();
								rankData.setNickname(merchantFans.getNickname());
								rankData.setSmall(merchantFans.getHeadimg());
								// Rows are numbered by their place in the whole list. For example,
								// if 20 rows are already loaded, element i = 0 gets rank 21,
								// because mDatas grows only after the loop.
								rankData.setRank_num(mDatas.size() + i + 1);// 序列
								rankData.setId(merchantFans.getId());
								rankData.setCheckin(merchantFans
										.getCheckinCount());
								rankData.setFollowed(merchantFans.isFollowed());

								msgs.add(rankData);
							}

							mDatas.addAll(msgs);
							// Without more pages, the offset drops back to 0, so the next follow
							// event or refresh starts from the first page.
							if (hasMore) {
								nextOffset = WebUtils.getJsonInt(data,
										"next_offset", 0);
							} else {
								nextOffset = 0;
							}

							ViewUtils.runInHandlerThread(new Runnable() {

								@Override
								public void run() {
									lvCare.setPullLoadEnable(hasMore);
									mAdapter.setData(mDatas);

									mAdapter.setFromMerchant(true);

								}
							});
						}

					}
					// Runs even when the body or the member array is missing, so a first page with
					// no rows still shows the empty view.
					if (LangUtils.isEmpty(mDatas)) {
						ViewUtils.runInHandlerThread(new Runnable() {

							@Override
							public void run() {
								mAdapter.setData(mDatas);
								layoutEmpty.setVisibility(View.VISIBLE);
								lvCare.setVisibility(View.GONE);
							}
						});
					}
				}
			});
			r.start();
		}
	}

	class RankingItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is skipped, and data rows are read at position - 1.
			if (position != 0) {
				// Visitors who are not logged in are sent to phone confirmation instead of a user
				// page.
				if (!CardSessionManager.getSessionManager().isLogin()) {
					JumpCenter.Jump2Activity(
							RankingFragmentCare.this.getActivity(),
							PhoneConfirmActivity.class, -1, null);
				} else if (isFromMerchant) {
					Bundle bundle = new Bundle();
					bundle.putInt("current_user_id", mAdapter
							.getItem(position - 1).getId());// 跳转页面的用户ID
					JumpCenter.Jump2Activity(
							RankingFragmentCare.this.getActivity(),
							UserHomePageActivity.class, -1, bundle);
				} else if (position > 1) {
					Bundle bundle = new Bundle();
					bundle.putInt("current_user_id",
							mAdapter.getItem(position - 1).getId());// 跳转页面的用户ID
					JumpCenter.Jump2Activity(
							RankingFragmentCare.this.getActivity(),
							UserHomePageActivity.class, -1, bundle);
				}
			}

		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onCreateView, so no events reach the fragment after it
		// leaves its activity.
		EventBus.getDefault().unregister(this);
	}
}
