/*
 * Shows a gym's membership cards in a pull-to-refresh list and opens a card's detail screen when a
 * row is tapped. The gym id is read from the fragment arguments in onCreateView, so it is already
 * set when onActivityCreated builds the list, adapter and state helper and sends the first
 * request. A successful response replaces the contents of membershipCardList, which the adapter
 * shares by reference, and then notifies the adapter. An empty result or a failure is shown
 * through the state helper instead. Pull-to-refresh, load-more and the network-error retry button
 * all send the same single request again.
 */
package com.dorbeza.fragment.gym;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dorbeza.activity.YearCardActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.base.utils.BusinessStateHelper;
import com.dorbeza.model.beans.MembershipCard;
import com.dorbeza.model.request.GymMemberShipCardListRequestParam;
import com.dorbeza.model.response.GymMembershipCardListResponse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 健身房会员卡列表页面
 */
public class GymMemberShipCardListFragment extends BaseFragment implements XListView.IXListViewListener {

	/**
	 * Holds the page input; gymId stays 0 when the argument is absent, and startRequest treats 0
	 * as having no gym to load.
	 */
	public static class GymMemberShipCardListFragmentParam extends BasePageParam{
		
		public long gymId;
		
	}
	
	@From(R.id.id_stickynavlayout_innerscrollview)
	private XListView mListView;
	
	/**
	 * 适配器
	 */
	private MembershipCardListAdapter mAdapter;
	/**
	 * 会员卡列表
	 */
	private List<MembershipCard> membershipCardList;
	/**
	 * 页面参数
	 */
	private GymMemberShipCardListFragmentParam pageParam;
	/**
	 * 状态管理
	 */
	private BusinessStateHelper stateHelper;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		initPageParam(getArguments());
		return View.inflate(getActivity(), R.layout.fragment_gym_membership_card_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The same list instance is handed to the adapter, so refreshList only has to change its
		// contents and call notifyDataSetChanged; assigning a new list to this field later would
		// leave the adapter on the old one.
		membershipCardList = new ArrayList<MembershipCard>();
		mAdapter = new MembershipCardListAdapter(getActivity(), membershipCardList);
		mListView.setAdapter(mAdapter);

		mListView.setXListViewListener(this);
		mListView.setPullLoadEnable(false);  //不分页
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The card is read through the list's own adapter at the clicked position, and the
				// null check skips any position that yields no card.
				MembershipCard card = (MembershipCard) parent.getAdapter().getItem(position);
				if (card != null && isValidFragment() && pageParam != null) {
					Intent intent = new Intent(getActivity(), YearCardActivity.class);
					Bundle bundle = new Bundle();
					// Both ids are passed as strings built by concatenation, e.g. card id 42
					// becomes "42", so the receiving activity must read them with getString.
					bundle.putString("activity_card_year_id", ""+card.id);
					bundle.putString("single_card_merchant_id", ""+pageParam.gymId);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				}
			}

		});
		stateHelper = BusinessStateHelper.build(getActivity(), mListView);
		// The list starts in LOADING and changes only when a response or error arrives; it stays
		// LOADING if startRequest skips the call.
		stateHelper.setState(BusinessStateHelper.BusinessState.LOADING);
		stateHelper.setNoDataImage(R.drawable.guanzhu_no_pic);
		stateHelper.setNoDataButtonText("");
		stateHelper.setNoDataMessage("暂无会员卡");

		startRequest();
	}


	/**
	 * 初始化入参
	 * @param bundle
	 */
	@Override
	protected void initPageParam(Bundle bundle) {
		pageParam = new GymMemberShipCardListFragmentParam();
		// The argument must have been stored as a Long, because the cast fails for any other boxed
		// type; a missing key leaves gymId at 0.
		if (bundle != null && bundle.get("single_card_merchant_id") != null) {
			pageParam.gymId = (Long) bundle.get("single_card_merchant_id");
		}
	}


	/**
	 * 开始请求
	 */
	private void startRequest() {
		// No request is sent when the fragment is no longer valid or gymId is 0.
		if (isValidFragment() && pageParam != null && pageParam.gymId != 0) {
			startRequest(XService.GymMemberShipCardList, createRequestParam(pageParam.gymId));
		}
	}


	@Override
	protected void onResponseSuccess(UrlRequest request, BaseResult data) {
		super.onResponseSuccess(request, data);
		// SUCCESS is set before refreshList runs, so an empty result can still switch the state to
		// NO_DATA afterwards.
		stateHelper.setState(BusinessStateHelper.BusinessState.SUCCESS);

		GymMembershipCardListResponse cardListResult = (GymMembershipCardListResponse) data;
		// Each response replaces the whole list rather than appending to it.
		boolean isReset = true;
		refreshList(cardListResult, isReset);
	}
	
	@Override
	protected void onResponseError(UrlRequest request, int code, String message) {
		super.onResponseError(request, code, message);
		stateHelper.setState(BusinessStateHelper.BusinessState.NET_ERROR);
	}

	
	
	@Override
	public void onNetError(UrlRequest request, int statusCode) {
		super.onNetError(request, statusCode);
		stateHelper.setState(BusinessStateHelper.BusinessState.NET_ERROR);
		// The retry listener is attached on transport failure; clicking it runs startRequest again
		// with the same gym id.
		stateHelper.setNetErrorRetryListener(mRetryClickListener);
	}

	private View.OnClickListener mRetryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startRequest();
		}
	};
	
	
	@Override
	public void onRefresh() {
		startRequest();
		// The refresh indicator is stopped after a fixed 500 ms, whether or not the response has
		// arrived by then.
		ViewUtils.postDelayed(new Runnable(){

			@Override
			public void run() {
				mListView.stopRefresh();
			}
			
		}, 500);
		
	}

	@Override
	public void onLoadMore() {
		startRequest();
		ViewUtils.postDelayed(new Runnable(){

			@Override
			public void run() {
				mListView.stopLoadMore();
			}
			
		}, 500);		
	}

	
	/**
	 * 请求入参build
	 */
	private GymMemberShipCardListRequestParam createRequestParam(long gymId) {
		GymMemberShipCardListRequestParam param = new GymMemberShipCardListRequestParam();
		param.gymId = gymId;
		return param;
	}
	
	
	/**
	 * 刷新UI 列表
	 */
	private void refreshList(GymMembershipCardListResponse result, boolean isReset) {
		// With data present, the old items are cleared first when isReset is true and the new ones
		// are appended. Missing or empty data leaves membershipCardList as it is and only switches
		// the helper to NO_DATA.
		if (result.data != null && !LangUtils.isEmpty(result.data.cardList)) {  //有数据时
			if (isReset) {
				membershipCardList.clear();
			}
			membershipCardList.addAll(result.data.cardList);
			mAdapter.notifyDataSetChanged();
		} else { // 无数据时
			stateHelper.setState(BusinessStateHelper.BusinessState.NO_DATA);
		}
	}
	
	

	@Override
	protected boolean onBackPressed() {
		return false;
	}
	
	
}
