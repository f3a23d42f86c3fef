/*
 * Lists promotable items in two list views. lvItems shows items that match the current gym, city,
 * sort and search word. lvDefaultItems, which has a header, is a fallback shown when that list
 * ends up empty or its request fails. The filter bar, the search box and the pull gestures all go
 * through fetchPromotionItems, which reuses one lazily built request object. Results and errors
 * come back through URL-dispatched callbacks. These decide whether the fallback is visible and,
 * when the primary list is empty or fails, request default items. The visibility of lvDefaultItems
 * is shared state that later decides which list refresh and load-more will page.
 */
package com.dorbeza.activity.promotion;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.base.utils.BusinessStateHelper;
import com.dorbeza.base.view.filter.FilterView;
import com.dorbeza.model.request.PromotionItemsRequestParam;
import com.dorbeza.model.response.PromotionGymsResponse;
import com.dorbeza.model.response.PromotionItemsResponse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class PromotionActivity extends BaseActivity implements
		XListView.IXListViewListener, PromotionFilterManager.OnFilterItemChosenHandler,
		PromotionItemAdapter.OnItemClickHandler {

	// ----------------Views-------------------
	@From(R.id.v_filter)
	private FilterView filterView;
	@From(R.id.lv_items_default)
	private XListView lvDefaultItems;
	@From(R.id.lv_items)
	private XListView lvItems;

	/**
	 * Header added to the fallback list; its notice line is shown only when default items exist.
	 */
	private View vDefaultHeader;

	private List<PromotionItemsResponse.PromotionItem> mItems;
	private PromotionItemAdapter mAdapter;
	/**
	 * Created on the first fetchPromotionItems call and then kept, so gym, city, sort and search
	 * word carry over across refreshes, searches and filter changes.
	 */
	private PromotionItemsRequestParam mRequestParam;

	private List<PromotionItemsResponse.PromotionItem> mDefaultItems;
	private PromotionItemAdapter mDefaultAdapter;
	/**
	 * Also built lazily; its sort order is copied from mRequestParam on every fetch.
	 */
	private PromotionItemsRequestParam mDefaultRequestParam;

	/**
	 * Its gymId seeds the first primary request.
	 */
	@XAnnotation
	private BasePageParam mPageParam;
	private BusinessStateHelper mStateHelper;
	private PromotionFilterManager mFilterManager;
	@From(R.id.edt_search)
	private EditText edtSearch;

	private TextView tvRight;
	
	private ShareHelper mShareHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promotion);
		tvRight = ViewUtils.createTitleBarRightTextView(this, "我的佣金");
		setTitle("推广赚钱", true, tvRight);
		tvRight.setOnClickListener(this);
		initUI();
		// initUI must come before these calls, since it creates mStateHelper, mFilterManager and
		// the adapters that the callbacks use.
		fetchPromotionGyms();
		fetchPromotionItems(true);
		mStateHelper.setState(BusinessStateHelper.BusinessState.LOADING);
	}

	private void initUI() {

		mFilterManager = new PromotionFilterManager(this, filterView);
		mFilterManager.setItemChosenHandler(this);

		mStateHelper = BusinessStateHelper.build(this, lvItems);

		lvItems.setPullLoadEnable(false);
		lvItems.setXListViewListener(this);
		mItems = new ArrayList<PromotionItemsResponse.PromotionItem>();
		mAdapter = new PromotionItemAdapter(this, mItems);
		mAdapter.setItemClickHandler(this);
		lvItems.setAdapter(mAdapter);

		lvDefaultItems.setPullLoadEnable(false);
		lvDefaultItems.setXListViewListener(this);
		mDefaultItems = new ArrayList<PromotionItemsResponse.PromotionItem>();
		mDefaultAdapter = new PromotionItemAdapter(this, mDefaultItems);
		mDefaultAdapter.setItemClickHandler(this);
		lvDefaultItems.setAdapter(mDefaultAdapter);

		vDefaultHeader = View.inflate(this, R.layout.ui_promotion_list_header,
				null);
		// The same listener serves both lists; onRefresh and onLoadMore choose the list by which
		// one is visible.
		lvDefaultItems.addHeader(vDefaultHeader);

		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Each text change resets to page 1 and sends a new request; the word stays in
				// mRequestParam for later pages and filter changes.
				mRequestParam.searchWord = s != null ? s.toString() : "";
				fetchPromotionItems(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
	}

	private void fetchPromotionItems(boolean isReset) {
		if (mRequestParam == null) {
			mRequestParam = new PromotionItemsRequestParam();
			mRequestParam.page = 1;
			mRequestParam.pageSize = 10;
			// Example: the first call requests page 1 of 10 items for the gym from mPageParam with
			// sort type 5; the line below then applies the reset or the page advance.
			mRequestParam.gymId = mPageParam.gymId;
			mRequestParam.orderType = 5;
		}
		mRequestParam.page = isReset ? 1 : mRequestParam.page + 1;
		startRequest(XService.PromotionGymItems,mRequestParam);
	}

	private void fetchPromotionDefaultItems(boolean isReset) {
		if (mDefaultRequestParam == null) {
			mDefaultRequestParam = new PromotionItemsRequestParam();
			mDefaultRequestParam.page = 1;
			mDefaultRequestParam.pageSize = 10;
			mDefaultRequestParam.orderType = 5;
		}
		// This reads mRequestParam, so it may only run after fetchPromotionItems has created it.
		// Every caller here reacts to a primary response or error, which can only come after that
		// creation.
		mDefaultRequestParam.orderType = mRequestParam.orderType;
		mDefaultRequestParam.page = isReset ? 1 : mDefaultRequestParam.page + 1;
		startRequest(XService.PromotionGymItemsDefault,mDefaultRequestParam);
	}

	private void fetchPromotionGyms() {
		startRequest(XService.PromotionFilterGymList);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(isFinishing())
			return;
		if(v == tvRight)
		{
			startActivity(BrokerageActivity.class);
		}
	}
	
	@Override
	protected void onNetError(UrlRequest request, int statusCode) {
		super.onNetError(request, statusCode);
		if (isSameUrl(XService.PromotionGymItems, request))
		{
			// A failed primary request still clears the loading state, shows the fallback when no
			// primary items are on screen, and loads default page 1 either way.
			mStateHelper.setState(BusinessStateHelper.BusinessState.SUCCESS);
			if (LangUtils.isEmpty(mItems)) {
				lvDefaultItems.setVisibility(View.VISIBLE);
			}
			fetchPromotionDefaultItems(true);
		}
		else if(isSameUrl(XService.PromotionGymItemsDefault, request))
		{
			// Only a failed default request shows the error view, and the fallback list is hidden
			// along with it.
			lvDefaultItems.setVisibility(View.GONE);
			mStateHelper.setState(BusinessStateHelper.BusinessState.NET_ERROR);
		}
	}
	@Override
	protected void onResponseError(UrlRequest request, int code, String message) {
		super.onResponseError(request, code, message);
		if (isSameUrl(XService.PromotionGymItems, request))
		{
			mStateHelper.setState(BusinessStateHelper.BusinessState.SUCCESS);
			if (LangUtils.isEmpty(mItems)) {
				lvDefaultItems.setVisibility(View.VISIBLE);
			}
			fetchPromotionDefaultItems(true);
		}
		else if(isSameUrl(XService.PromotionGymItemsDefault, request))
		{
			lvDefaultItems.setVisibility(View.GONE);
			mStateHelper.setState(BusinessStateHelper.BusinessState.NET_ERROR);
		}
	}
	@Override
	protected void onResponseSuccess(UrlRequest request, BaseResult data) {
		super.onResponseSuccess(request, data);

		// The gym list feeds the filter bar, and each items response fills its own list.
		if (isSameUrl(XService.PromotionGymItems, request)) 
		{
			mStateHelper.setState(BusinessStateHelper.BusinessState.SUCCESS);
			PromotionItemsResponse response = (PromotionItemsResponse) data;
			freshListView(response);
		} 
		else if (isSameUrl(XService.PromotionFilterGymList, request)) 
		{
			PromotionGymsResponse response = (PromotionGymsResponse) data;
			mFilterManager.updateGymFilterItemView(response);
		} 
		else if (isSameUrl(XService.PromotionGymItemsDefault, request)) 
		{
			PromotionItemsResponse itemsResponse = (PromotionItemsResponse) data;
			freshListViewDefault(itemsResponse);
		}
	}

	@Override
	public void onRefresh() {
		// The visibility of lvDefaultItems decides which list this gesture pages.
		if (lvDefaultItems.getVisibility() != View.VISIBLE)
		{
			fetchPromotionItems(true);
		}
		else
		{
			fetchPromotionDefaultItems(true);
		}
		// Both lists stop their indicators after 500 ms, whichever list was paged and whether or
		// not a response has arrived.
		ViewUtils.postDelayed(new Runnable() {

			@Override
			public void run() {
				lvItems.stopRefresh();
				lvDefaultItems.stopRefresh();
			}
		}, 500);
	}

	@Override
	public void onLoadMore() {
		if(lvDefaultItems.getVisibility() != View.VISIBLE)
		{
			fetchPromotionItems(false);
		}else
		{
			fetchPromotionDefaultItems(false);
		}
		ViewUtils.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				lvItems.stopLoadMore();
				lvDefaultItems.stopLoadMore();
			}
		}, 500);
	}

	private void freshListView(PromotionItemsResponse response) {
		if (response != null && response.data != null) {
			// Page 1 marks a reset, so old rows are removed; pages 2 and later append.
			if (mRequestParam != null && mRequestParam.page == 1) {
				mItems.clear();
			}
			mItems.addAll(response.data.items);
			lvItems.setPullLoadEnable(response.data.hasMore);
			mAdapter.notifyDataSetChanged();
			// Example: a search that matches nothing leaves mItems empty, so the fallback appears
			// and its page 1 is requested. A later search with any match hides the fallback again.
			if(LangUtils.isEmpty(mItems))
			{
				lvDefaultItems.setVisibility(View.VISIBLE);
				fetchPromotionDefaultItems(true);
			}
			else {
				lvDefaultItems.setVisibility(View.GONE);
			}
		} else {
			// Without a data body no request is made; visibility simply follows the rows already
			// held.
			if (LangUtils.isEmpty(mItems)) {
				lvDefaultItems.setVisibility(View.VISIBLE);
			} else {
				lvDefaultItems.setVisibility(View.GONE);
			}

		}
	}

	private void freshListViewDefault(PromotionItemsResponse response) {
		if (response != null && response.data != null) {

			if (mDefaultRequestParam != null
					&& mDefaultRequestParam.page == 1) {
				mDefaultItems.clear();
			}
			mDefaultItems.addAll(response.data.items);
			lvDefaultItems.setPullLoadEnable(response.data.hasMore);
			mDefaultAdapter.notifyDataSetChanged();
			// The notice is hidden when the default list is empty and shown otherwise.
			if (vDefaultHeader != null) {
				vDefaultHeader.findViewById(R.id.tv_other_notice)
						.setVisibility(
								LangUtils.isEmpty(mDefaultItems) ? View.GONE
										: View.VISIBLE);
			}
		}
	}

	@Override
	public void onFilterItemClick(String city, int gymId, int sortType) {
		LogUtils.e("city = %s, gymId = %s, sortType = %s", city, gymId,
				sortType);
		// A negative gymId keeps the gym chosen before, while sort and city are always
		// overwritten. mRequestParam already exists here because onCreate called
		// fetchPromotionItems.
		if (gymId >= 0) {
			mRequestParam.gymId = gymId;
		}
		mRequestParam.orderType = sortType;
		mRequestParam.page = 1;
		mRequestParam.city = city;
		fetchPromotionItems(true);
		// LOADING is set after the request starts; the response or error callback later replaces
		// it.
		mStateHelper.setState(BusinessStateHelper.BusinessState.LOADING);
	}

	@Override
	public void onReadRuleClicked() {
		startWebActivity("http://www.fitness-promo.example/spread/rule.html");
	}
	@Override
	public void onPopularizedViewClicked(String title,String desc,String url) {
		// A new ShareHelper is built on each click. The same title and description go to both
		// share targets, and the url is passed twice to shareToFriends.
		mShareHelper = new ShareHelper(this);
		mShareHelper.setWxFriendShareDec(title,desc);
		mShareHelper.setWxAllShareDec(title,desc);	
		mShareHelper.shareToFriends(getResources().getString(R.string.share_dialog_title_2),url,url);
	}

}
