/*
 * Shows a user's commission totals and a paged list of promotion cards, with a title-bar action
 * that opens a withdrawal web page. onCreate builds the list and state helper, then starts two
 * independent requests: one for the totals and one for page 1 of the cards. Both answers arrive in
 * onResponseSuccess, which tells them apart by URL. Only the card request moves mStateHelper, and
 * every callback dismisses the loading dialog, so whichever request returns first closes it.
 * Pull-to-refresh and load-more call fetchPromotionCards again, which tracks the page number in
 * mPageSize.
 */
package com.dorbeza.activity.promotion;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.base.utils.BusinessStateHelper;
import com.dorbeza.model.UserPromotionCardsResponse;
import com.dorbeza.model.response.UserPromotionInfoResponse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class BrokerageActivity extends BaseActivity implements XListView.IXListViewListener{
	
	//----------------Views-------------------
	@From(R.id.lv_items)
	private XListView lvItems;
	@From(R.id.tv_finished_value)
	private TextView tvFinishedValue;
	@From(R.id.tv_unfinished_value)
	private TextView tvUnFinishedValue;
	@From(R.id.tv_unconfirmed_value)
	private TextView tvUnConfirmedValue;
	@From(R.id.tv_no_data)
	private TextView tvNoData;
	@From(R.id.ll_promotion)
	private LinearLayout llPromotion;
	@From(R.id.rl_items)
	private RelativeLayout rlItems;
	//----------------Datas-------------------
	private List<UserPromotionCardsResponse.PromotionCard> mItems;
	/**
	 * mItems above is the list handed to this adapter; freshListView clears and appends it in
	 * place, then calls notifyDataSetChanged so the list view redraws.
	 */
	private PromotionCardAdapter mAdapter;
	
	//----------------Business-------------------
	private BusinessStateHelper mStateHelper;
	/**
	 * Holds the page number of the last card request, not a size: 1 on reset, then 2, 3 and so on
	 * for each load-more.
	 */
	private int mPageSize;
	//----------------Variables-------------------
	private TextView tvRight;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brokerage);
		// tvRight is kept in a field so onClick can match the clicked view by identity.
		tvRight = ViewUtils.createTitleBarRightTextView(this, "提现");
		tvRight.setOnClickListener(this);
		setTitle("我的佣金", true,tvRight);
		// initUI must run before the fetches because it creates mStateHelper, which the setState
		// call below and the response callbacks use.
		initUI();
		fetchPromotionInfo();
		fetchPromotionCards(true);
		// Only the card list moves the helper on, to NO_DATA or FINISHED, so the totals request
		// may answer before or after it.
		mStateHelper.setState(BusinessStateHelper.BusinessState.LOADING);
		showLoadingDialog();
	}
	private void initUI() {
		mItems = new ArrayList<UserPromotionCardsResponse.PromotionCard>();
		mAdapter = new PromotionCardAdapter(this, mItems);
		
		lvItems.setXListViewListener(this);
		lvItems.setAdapter(mAdapter);
		// Load-more stays off until a card response reports hasMore.
		lvItems.setPullLoadEnable(false);
		
		mStateHelper = BusinessStateHelper.build(this, lvItems);
		mStateHelper.setNoDataMessage("您还未成功推广，请继续努力吧！");
		mStateHelper.setHideNodataImage();
		// The retry offered in the NET_ERROR state restarts the card list from page 1; the totals
		// are not requested again.
		mStateHelper.setNetErrorRetryListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fetchPromotionCards(true);
			}
		});
	}
	private void fetchPromotionCards(boolean isReset) {
		BaseRequestParam param = new BaseRequestParam();
		// Example: after a reset mPageSize is 1, and two load-mores send page 2 and then page 3.
		// The value advances before any response, and freshListView reads it to decide whether to
		// clear the list.
		mPageSize = isReset ? 1 : mPageSize + 1;
		param.addParam("page", mPageSize);
		startRequest(XService.UserPromotionCardList, param);
	}
	private void fetchPromotionInfo() {
		startRequest(XService.UserPromotionInfo);
	}
	@Override
	protected void onNetError(UrlRequest request, int statusCode) {
		super.onNetError(request, statusCode);
		// Errors on either request close the dialog, but only card-list errors switch the helper
		// to its error view.
		dismissLoadingDialog(500);
		if (isSameUrl(XService.UserPromotionCardList, request)) 
		{
			mStateHelper.setState(BusinessStateHelper.BusinessState.NET_ERROR);
		}
	}
	
	@Override
	protected void onResponseError(UrlRequest request, int code, String message) {
		super.onResponseError(request, code, message);
		dismissLoadingDialog(500);
		if(isSameUrl(XService.UserPromotionCardList, request))
		{
			mStateHelper.setState(BusinessStateHelper.BusinessState.NET_ERROR);
		}
	}
	@Override
	protected void onResponseSuccess(UrlRequest request, BaseResult data) {
		super.onResponseSuccess(request, data);
		dismissLoadingDialog(500);
		if (isSameUrl(XService.UserPromotionInfo, request)) 
		{
			UserPromotionInfoResponse response = (UserPromotionInfoResponse) data;
			freshPromotionInfo(response);
		}
		else if (isSameUrl(XService.UserPromotionCardList, request)) 
		{
			// SUCCESS is set first; when the data body is present, freshListView then replaces it
			// with NO_DATA or FINISHED.
			mStateHelper.setState(BusinessStateHelper.BusinessState.SUCCESS);
			UserPromotionCardsResponse response = (UserPromotionCardsResponse) data;
			freshListView(response);
		}
	}
	private void freshListView(UserPromotionCardsResponse response) {
		if(response !=  null && response.data != null)
		{
			// Page 1 means a reset, so earlier rows are dropped before the new ones are added;
			// later pages append.
			if(mPageSize == 1)
				mItems.clear();
			mItems.addAll(response.data.items);
			mAdapter.notifyDataSetChanged();
			lvItems.setPullLoadEnable(response.data.hasMore);
			// Emptiness is judged on the whole accumulated list, so an empty later page keeps the
			// earlier rows on screen.
			if(LangUtils.isEmpty(mItems))
			{
				mStateHelper.setState(BusinessStateHelper.BusinessState.NO_DATA);
				rlItems.setVisibility(View.GONE);
				tvNoData.setVisibility(View.VISIBLE);
			}
			else
			{
				mStateHelper.setState(BusinessStateHelper.BusinessState.FINISHED);
				rlItems.setVisibility(View.VISIBLE);
				tvNoData.setVisibility(View.GONE);
			}
		}
	}
	
	private void freshPromotionInfo(UserPromotionInfoResponse response) {
		// Skips the view updates when the response arrives while the activity is closing.
		if(isFinishing())
		{
			return;
		}
		if(response != null && response.data != null)
		{
			// Concatenating with an empty string turns each value into a String for display. The
			// mapping is: withdrawed goes to the finished field, pending to the unconfirmed field,
			// and approved to the unfinished field.
			tvFinishedValue.setText(""+response.data.withdrawed);
			tvUnConfirmedValue.setText(""+response.data.pending);
			tvUnFinishedValue.setText(""+response.data.approved);
		}
	}
	@Override
	public void onRefresh() {
		fetchPromotionCards(true);
		// The refresh indicator is stopped on a 500 ms timer, whether or not the request has
		// answered.
		ViewUtils.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				lvItems.stopRefresh();
			}
		}, 500);
	}
	@Override
	public void onLoadMore() {
		fetchPromotionCards(false);
		ViewUtils.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				lvItems.stopLoadMore();
			}
		}, 500);
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(isFinishing())
			return;
		if(v == tvRight)
		{
			startWebActivity("http://url.cn/41ZMjXK");
		}
	}
}
