/*
 * Shows the signed-in user's purchase orders in a paging list, ten per request, and opens a detail
 * screen for a tapped order. fetchPurchaseOrders requests one page and merges the parsed orders
 * into mPurchaseOrders, clearing the list when the server reports page 1. It then hands the list
 * to the adapter on the UI thread. onRefresh asks for page 1 and onLoadMore for the page after the
 * last one returned, while bFetching drops any call made while a request is outstanding.
 */
package com.dorbeza.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.adapter.PurchaseOrderAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.MyPurchaseOrder;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyPurchaseOrderActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private XListView mListView;
	private View emptyView;

	/**
	 * Holds the server-reported current_page of the last successful response, not the page that
	 * was requested.
	 */
	private int mPageIndex = 1;

	private PurchaseOrderAdapter mAdapter;

	private List<MyPurchaseOrder> mPurchaseOrders;
	/**
	 * Set before a request starts and cleared in both callbacks; volatile so those writes are seen
	 * by later calls.
	 */
	private volatile boolean bFetching = false;
	/**
	 * Taken from has_more, false when absent, and used to switch load-more on or off.
	 */
	private volatile boolean hasMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_purchase_orders);
		setTitle(getString(R.string.text_purchase_order), true);
		initUI();
	}

	private void initUI() {
		mListView = (XListView) findViewById(R.id.lv_purchase_orders);
		emptyView = findViewById(R.id.layout_empty);

		// mPurchaseOrders is still null here; the list is created on the first successful response
		// and passed in through setData.
		mAdapter = new PurchaseOrderAdapter(this, mPurchaseOrders);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(emptyView);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MyPurchaseOrder mpo = mAdapter.getItem(position);
				if (mpo != null) {
					 Bundle b=new Bundle();
					 b.putSerializable("my_purchase_order_item", mpo);
					 // The tapped order is passed whole, as a Serializable extra under
					 // "my_purchase_order_item".
					 JumpCenter.Jump2Activity(MyPurchaseOrderActivity.this,
					 MyPurchaseOrderDetailActivity.class, -1, b);
				}
			}
		});
		// Logged-out users get no request, so the list stays empty and emptyView shows.
		if (CardSessionManager.getSessionManager().isLogin()) {
			showLoadingDialog();
			fetchPurchaseOrders(1);
		}
	}

	public void fetchPurchaseOrders(final int pageIndex) {
		if (!bFetching) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("perpage", 10);
			params.put("page", pageIndex);

			final UrlRequest r = new UrlRequest("/client/user/trade-orders",
					params);

			LogUtils.d("#### fetchPurchaseOrders url = %s", r.getUrl());

			bFetching = true;
			r.setDelegate(new UrlRequest.RequestDelegate() {
				@Override
				public void requestFinished(UrlRequest request) {
					bFetching = false;
					JSONObject data = request.getJsonData();
					// A missing or empty JSON body counts as failure and shows the error toast.
					if (data != null && data.size() > 0) {
						mPageIndex = WebUtils.getJsonInt(data, "current_page");
						hasMore = WebUtils.getJsonBoolean(data, "has_more", false);

						JSONArray orderArray = WebUtils.getJsonArray(data,
								"orders");
						List<MyPurchaseOrder> orders = new ArrayList<MyPurchaseOrder>();
						if (orderArray != null && orderArray.size() > 0) {
							for (int i = 0; i < orderArray.size(); i++) {
								MyPurchaseOrder mpo = new MyPurchaseOrder(
										WebUtils.getJsonObject(orderArray, i));
								if (mpo != null) {
									orders.add(mpo);
								}
							}
						}

						if (mPurchaseOrders == null) {
							mPurchaseOrders = new ArrayList<MyPurchaseOrder>();
						}
						// Page 1 replaces the content and later pages append, so refreshing after
						// three pages leaves only page 1's orders.
						if (mPageIndex == 1) {
							mPurchaseOrders.clear();
						}
						mPurchaseOrders.addAll(orders);
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								mListView.setPullLoadEnable(hasMore);
								mAdapter.setData(mPurchaseOrders);
							}
						});
					} else {
						ViewUtils.showToast(getResources().getString(
								R.string.text_purchase_order_fail_tip),
								Toast.LENGTH_LONG);
					}

					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							dismissLoadingDialog();
							mListView.stopRefresh();
							mListView.stopLoadMore();
						}
					});
				}

				@Override
				public void requestFailed(UrlRequest request, int code,
						String err) {
					bFetching = false;
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							dismissLoadingDialog();
							mListView.stopRefresh();
							mListView.stopLoadMore();
							ViewUtils.showToast(getResources().getString(
									R.string.text_purchase_order_fail_tip),
									Toast.LENGTH_LONG);
						}
					});
				}
			});
			r.start();
		}
	}

	@Override
	public void onRefresh() {
		if (mPurchaseOrders != null) {
			mPurchaseOrders.clear();
		}
		fetchPurchaseOrders(1);
	}

	@Override
	public void onLoadMore() {
		// Keeps the next request at page 2 or later; with mPageIndex 3 it requests page 4.
		if (mPageIndex < 1) {
			mPageIndex = 1;
		}
		fetchPurchaseOrders(mPageIndex + 1);
	}
}
