/*
 * Shows one user's favourite gyms as a paged list that can be pulled to refresh or to load more.
 * Each fetch goes through fetchFavoriteList, which sends the offset and a page size to an endpoint
 * keyed by the user id and parses the JSON reply. The reply controls whether loading more is
 * enabled, whether the list is replaced or extended, and the offset that onLoadMore uses next.
 * onCreate, onResume, onRefresh and the return from a merchant screen all restart from offset 0,
 * and the isFetching flag lets only one request run at a time.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorbeza.adapter.FavoriteAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardMerchant;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteActivity extends BaseActivity implements XListView.IXListViewListener {

	private static final int LIMIT = 10;
	private static final String FAVORITE_GYM_URLL = "/client/user/gym_collection/%s";
	private static final int ACTIVITY_REQUEST_MERCHANT_INFO = 122;
	private RelativeLayout emptyView;
	private XListView listView;
	private FavoriteAdapter collectionAdapter;
	/**
	 * Stays -1 when the "follow_user_id" extra is absent; it is formatted into the request path,
	 * so user 42 gives "/client/user/gym_collection/42".
	 */
	private int mUserID = -1;
	/**
	 * Written in the request callback from the reply's "next_offset" and read by onLoadMore;
	 * volatile because the callback and the list listeners touch it from different call sites.
	 */
	private volatile int mNextOffset = 0;
	/**
	 * Set just before a request is built into its delegate and cleared at the start of both
	 * callbacks, so one request is in flight at most.
	 */
	private volatile boolean isFetching = false;
	/**
	 * Holds every page loaded so far and is handed to the adapter after each successful page.
	 */
	private ArrayList<CardMerchant> mDatas = new ArrayList<CardMerchant>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_collection);
		setLeft("");
		setTitle(getString(R.string.fav_gym_title));

		Bundle b = getIntent().getExtras();
		if (b != null) {
			mUserID = b.getInt("follow_user_id", -1); // 查看指定用户 mUserID 的收藏馆
		}

		initUI();
		fetchFavoriteList(0, true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		LogUtils.d("242242 FavoriteActivity onResume CardSessionManager.getSessionManager().isUserCareGymCountChanged()=%s", CardSessionManager.getSessionManager().isUserCareGymCountChanged());
		
		// Refetches from the start without a loading dialog, and only when the followed-gym count
		// was marked changed and no request is already in flight.
		if (!isFetching && CardSessionManager.getSessionManager().isUserCareGymCountChanged()) {
			fetchFavoriteList(0, false);
		}
	}

	private void initUI() {

		listView = (XListView) findViewById(R.id.collection_list);
		// Load-more stays off until a reply reports "has_more" as true.
		listView.setPullLoadEnable(false);
		emptyView = (RelativeLayout) findViewById(R.id.empty_layout);

		// The empty layout shows whenever the adapter has no rows, including before the first
		// reply.
		listView.setEmptyView(emptyView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

				CardMerchant m = (CardMerchant) parent
					.getItemAtPosition(position);

				if (m != null) {
					Bundle bundle = new Bundle();
					// The request code lets onActivityResult recognise the return from this
					// merchant screen and refetch if the followed-gym count changed there.
					bundle.putSerializable("card_merchant_select_date",
						new Date());
					bundle.putSerializable("single_card_merchant_id",
						m.getMerchantID());
					JumpCenter.Jump2Activity(FavoriteActivity.this,
						MerchantActivity.class, ACTIVITY_REQUEST_MERCHANT_INFO, bundle);
				}

			}
		});

		collectionAdapter = new FavoriteAdapter(this);

		listView.setAdapter(collectionAdapter);
		listView.setXListViewListener(this);
	}

	private void fetchFavoriteList(int nextOffset, boolean bShowLoading) {
		// A call made while a request is running is dropped with a toast, not queued, so a refresh
		// during a load-more is lost.
		if (isFetching) {
			ViewUtils.showToast(getString(R.string.circle_care_fetching),
				Toast.LENGTH_LONG);
		} else {

			if (bShowLoading) {
				showLoadingDialog();
			}

			HashMap<String, Object> params = new HashMap<String, Object>();
			 params.put("offset", nextOffset);
			 params.put("limit", 10);
			UrlRequest r = new UrlRequest(String.format(FAVORITE_GYM_URLL,mUserID), params);

			LogUtils.d("242242 fetchFavoriteList url=%s", r.getUrl());

			isFetching = true;
			r.setDelegate(new UrlRequest.RequestDelegate() {

				@Override
				public void requestFinished(UrlRequest request) {

					isFetching = false;

					JSONObject json = request.getJsonData();
					LogUtils.d("242242 fetchFavoriteList list = %s", json);
					int code = WebUtils.getJsonInt(json, "code", -1);
					if (code == 0) {

						JSONObject data = WebUtils.getJsonObject(json, "data");
						// When "data" is missing or empty, the list and the saved offset stay as
						// they were, but the indicators below are still stopped.
						if (data != null && data.length() > 0) {

							final boolean bHasMore = WebUtils.getJsonBoolean(
								data, "has_more", false);

							ViewUtils.runInHandlerThread(new Runnable() {

								@Override
								public void run() {
									listView.setPullLoadEnable(bHasMore);
								}
							});

							JSONArray collectionsArray = WebUtils
								.getJsonArray(data, "collection");
							if (collectionsArray != null) {

								List<CardMerchant> collections = new ArrayList<CardMerchant>();
								JSONObject j;
							

								for (int i = 0; i < collectionsArray.length(); i++) {
									j = WebUtils.getJsonObject(collectionsArray,
										i);

									collections.add(CardMerchant
										.fromJson(j));
								}
								// Offset 0 means a refresh, so earlier pages are discarded; after
								// three pages of 10, a refresh clears 30 rows and keeps only the
								// new first page.
								if (nextOffset == 0) {
									mDatas.clear();
								}
								mDatas.addAll(collections);
								ViewUtils.post(new Runnable() {

									@Override
									public void run() {
										collectionAdapter.setData(mDatas);
									}
								});
								// If has_more is true and next_offset is 20, the next onLoadMore
								// asks for offset 20; a missing next_offset falls back to 0.
								if (bHasMore) {
									mNextOffset = WebUtils.getJsonInt(data,
										"next_offset", 0);
								} else {
									mNextOffset = 0;
								}
							}
						}
					} else {
						ViewUtils.showToast(
							getString(R.string.fav_fetch_failed),
							Toast.LENGTH_LONG);
					}

					// Runs after both success and error codes, so the refresh and load-more
					// indicators stop and the loading dialog closes even if none was shown.
					ViewUtils.post(new Runnable() {
						@Override
						public void run() {
							listView.stopLoadMore();
							listView.stopRefresh();
							dismissLoadingDialog();
						}
					});
				}

				@Override
				public void requestFailed(UrlRequest request, int statusCode) {
					// Cleared here too, so a later refresh or load-more is not blocked after a
					// network failure.
					isFetching = false;

					ViewUtils.showToast(getString(R.string.fav_fetch_failed),
						Toast.LENGTH_LONG);
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							listView.stopLoadMore();
							listView.stopRefresh();
							dismissLoadingDialog();
						}
					});
				}
			});
			r.start();
		}
	}

	@Override
	public void onRefresh() {
		fetchFavoriteList(0, false);
	}

	@Override
	public void onLoadMore() {
		// Uses the offset saved from the last successful page.
		fetchFavoriteList(mNextOffset, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the merchant screen are handled, and the list reloads only when the
		// session marks the followed-gym count as changed.
		if (requestCode == ACTIVITY_REQUEST_MERCHANT_INFO) {
			if(CardSessionManager.getSessionManager().isUserCareGymCountChanged()) {
				fetchFavoriteList(0, false);
			}
		}
	}
}
