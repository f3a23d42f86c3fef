/*
 * Shows the signed-in user's order list tab, or a sign-in and buy prompt when the session is not
 * logged in. A refresh first syncs orders through CardDataManager and then fetches a page, while
 * load-more fetches the next page directly. Each result is merged into allDatalist, with an order
 * of ID -1 kept at the front, and handed to OrderListAdapter on the handler thread. resetListUI
 * then switches between the list and the empty-state views. Paging and pull state are shared by
 * the callbacks, and hasBeenInit makes onResume skip one fetch after any path that has just
 * loaded.
 */
package com.dorbeza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.adapter.OrderListAdapter;
import com.dorbeza.card.BuyCardActivity;
import com.dorbeza.card.ClassInfoActivity;
import com.dorbeza.card.CommentPublishActivity;
import com.dorbeza.card.PhoneConfirmActivity;
import com.dorbeza.card.QRCodeScanningActivity;
import com.dorbeza.card.ShareCourseActivity;
import com.dorbeza.card.model.CardComment;
import com.dorbeza.card.model.CardOrder;
import com.dorbeza.card.model.CardUser;
import com.dorbeza.manager.CardCommentPostManager;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class Tab1Fragment extends Fragment implements XListView.IXListViewListener,View.OnClickListener{

	/**
	 * Records which layout is currently inflated, so refreshLogState can tell a plain reload from
	 * a layout swap.
	 */
	private boolean mIsLogin = false;
	/**
	 * Set only by refresh fetches, so appended pages keep the value from page one; it is passed to
	 * the adapter's setIsShowUnfMsg.
	 */
	private boolean unFinishIsEmpty = false;
	/**
	 * Chosen in resetListUI; when true, orderTextView opens BuyCardActivity instead of notifying
	 * onOrderClickedListener.
	 */
	private boolean buyOrToTab2 = false;
	private LinearLayout noOrderLayout;//无订单
	private LinearLayout noUnfinishedLayout;//无未完订单
	private TextView msg1TextView;
	private TextView msg2TextView;
	private ImageView noReservationImageView;
	private TextView orderTextView;
	private OrderListAdapter mAdapter;
	private XListView mListView;
	/**
	 * Starts at 1, is reset by resetInitData and is overwritten by the page number each successful
	 * fetch returns in params[0].
	 */
	private int orderPageIndex = 1;
	private RelativeLayout rootRelativeLayout;
	private TextView tvLoginDirectly;//点击进入登录
	private TextView tvGoFitting;//开始健身
	/**
	 * These two constants name the isLoadMore argument passed to updateOrderData and
	 * fetchOrderData: false means refresh, true means load more.
	 */
	private static final boolean refreshData = false;
	private static final boolean loadMoreData = true;
	/**
	 * Passed to CardDataManager.fetchOrderData and applied to the list; after a fetch it stays
	 * true only if that page held at least 10 finished orders.
	 */
	private boolean listViewPullEnable = true;
	/**
	 * Set after any path that has just loaded or shown data, so the next onResume skips its fetch
	 * once and clears the flag.
	 */
	private boolean hasBeenInit = false;
	private List<CardOrder>allDatalist;//给mAdapter用的数据源
	//定义回调接口
	public interface OnOrderClickedListener{
		void OnOrderClicked(int position);
	}
	public OnOrderClickedListener onOrderClickedListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A wrapper view lets refreshLogState swap its child layout while the fragment keeps the
		// same root view.
		rootRelativeLayout = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if(CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login){//已登录
			mIsLogin = true;
			View mLinearLayout = View.inflate(getActivity(), R.layout.tab_fragment_1_login, null);
			rootRelativeLayout.addView(mLinearLayout,params);
			// With true, initUI also starts the first data load, so fetching begins inside
			// onCreateView.
			initUI(rootRelativeLayout, true);
		}else{//未登录
			mIsLogin = false;
			View mLinearLayout = View.inflate(getActivity(), R.layout.tab_fragment_1_logout, null);
			rootRelativeLayout.addView(mLinearLayout,params);
			initUI(rootRelativeLayout, false);
		}
		hasBeenInit = true;
		return rootRelativeLayout;
	}
	private void initUI(RelativeLayout relativelayout,boolean isLogin){

		if(isLogin){
			noOrderLayout = (LinearLayout)relativelayout.findViewById(R.id.layout_no_order);
			msg1TextView = (TextView)relativelayout.findViewById(R.id.textView_msg);
			msg2TextView = (TextView)relativelayout.findViewById(R.id.textView_msg1);
			noReservationImageView = (ImageView)relativelayout.findViewById(R.id.iv_no_reservation);
			mListView = (XListView)relativelayout.findViewById(R.id.listView_orders);
			orderTextView = (TextView)relativelayout.findViewById(R.id.button_order);
			noUnfinishedLayout = (LinearLayout)relativelayout.findViewById(R.id.layout_no_unfinished_order);
			// Must run after mListView is looked up above, because initList configures it
			// directly.
			initList(rootRelativeLayout);
			orderTextView.setOnClickListener(this);
			
			initData();
		}else{
			// Child 0 is the logout layout just added to the wrapper.
			tvLoginDirectly = (TextView)relativelayout.getChildAt(0).findViewById(R.id.tv_login_directly);
			tvGoFitting = (TextView)relativelayout.getChildAt(0).findViewById(R.id.tv_go_fitting);
			tvLoginDirectly.setOnClickListener(this);
			tvGoFitting.setOnClickListener(this);
		}
		
	}

	/**
	 * Unlike a pull refresh, this sync passes false and goes on to fetch page 1 whether or not the
	 * sync succeeded.
	 */
	private void initData(){
		resetInitData();
		CardDataManager.syncOrderData(new CardDataManager.DataResultListener() {
			@Override
			public void onFinish(boolean ret, Object... params) {
				fetchOrderData(refreshData);
			}
		},refreshData);
	}
	private void initList(RelativeLayout root){

		if(root!=null){
			mListView.setDivider(null);
			mListView.setDividerHeight(0);
			mListView.setPullLoadEnable(true);//默认能够上拉
			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					if(CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine){
						ViewUtils.showToast(getString(R.string.no_network_warn), 0);
					}else{
						if(position<=mAdapter.getCount()){
							CardOrder cOrder = mAdapter.getItem(position);
							// Only orders that carry a class ID open ClassInfoActivity; other rows
							// ignore the tap.
							if(cOrder!=null&&cOrder.getClassID() != null){							
								Bundle bundle = new Bundle();
								bundle.putSerializable("single_card_class_id", cOrder.getClassID());
								JumpCenter.Jump2Activity(getActivity(), ClassInfoActivity.class, -1,bundle);
							}
						}
					}
				}
			});	
		}
	}
	/**
	 * A refresh syncs with true and fetches only if the sync succeeded; otherwise it just stops
	 * the spinners. Load-more skips the sync entirely.
	 */
	private void updateOrderData(boolean isLoadMore){
		boolean loadMore = isLoadMore;
		if(loadMore){
			fetchOrderData(loadMoreData);
		}else{			
			CardDataManager.syncOrderData(new CardDataManager.DataResultListener() {
				@Override
				 public void onFinish(boolean ret, Object... params) {
					if(ret){
						fetchOrderData(refreshData);
					}else{
						stopLoadInmainThread();
					}
				}
			},true); 
		}
	}
	/**
	 * A refresh requests orderPageIndex and load-more requests orderPageIndex + 1. Example: after
	 * a reset the index is 1, so a refresh asks for page 1; if page 1 comes back, load-more asks
	 * for 2, and storing 2 makes the next load-more ask for 3. If params[0] is null, the index
	 * stays put and load-more repeats the same request.
	 */
	private void fetchOrderData(boolean isLoadMore){
		final boolean loadMore = isLoadMore;
		final int innerOrderPageIndex;
		if(loadMore){
			innerOrderPageIndex = orderPageIndex + 1;
		}else{
			innerOrderPageIndex = orderPageIndex ;
		}
		CardDataManager.fetchOrderData(innerOrderPageIndex, true,listViewPullEnable, new CardDataManager.DataResultListener() {					
			@Override
			public void onFinish(boolean ret, Object... params) {
				if(ret){
					// Expects the page number, the unfinished list and the finished list. With
					// fewer than three values nothing is updated, but the spinners still stop
					// below.
					if(params != null && params.length > 2){
						if(params[0] != null)//更新页码
						{
							orderPageIndex = (Integer) params[0] ;
						}
						final List<CardOrder> ufList =(List<CardOrder>) params[1]; 
						final List<CardOrder> fList =(List<CardOrder>) params[2];
						if(!loadMore){
							unFinishIsEmpty = LangUtils.isEmpty(ufList);
						}
						// Adapter and view changes are posted through ViewUtils.runInHandlerThread
						// rather than made inside this callback.
						ViewUtils.runInHandlerThread(new Runnable() {	
							@Override
							public void run() {
								// The first result builds the adapter and registers its three
								// click listeners once; later results reuse it through setList.
								if(mAdapter  == null){
									allDatalist = new ArrayList<CardOrder>();									
									allDatalist.addAll(ufList);
									allDatalist.addAll(fList);
									CardOrder nullCardOrder = new CardOrder(-1L);
									// An empty list stays empty, so resetListUI shows the no-order
									// layout. Example: no unfinished orders and finished [A, B]
									// give [-1, A, B]; a list that already starts with -1 is left
									// as is.
									if(LangUtils.isNotEmpty(allDatalist)&&allDatalist.get(0).getOrderID() != -1L){
										allDatalist.add(0, nullCardOrder);
									}
									
									mAdapter = new OrderListAdapter(getActivity(), allDatalist);
									mAdapter.setIsShowUnfMsg(unFinishIsEmpty);
									mListView.setAdapter(mAdapter);
									
									mAdapter.setOnRegisterItemClickListener(new OrderListAdapter.OnRegisterItemClickListener() {				
										@Override
										public void onRegisterClick(View view, int position) {
											CardOrder cardOrder = mAdapter.getItem(position);
											if(cardOrder!=null){
												// goto qr code activity
												Bundle b = new Bundle();			 
												b.putSerializable("qr_code_order", cardOrder);	
												// Expired orders ignore the register tap; all others
												// open QRCodeScanningActivity with the whole order.
												if(cardOrder.isExpired()){
													//the order expired;do nothing
												}else{
													JumpCenter.Jump2Activity(getActivity(), QRCodeScanningActivity.class,-1,b);
												}
											}
										}
									});
									mAdapter.setOnPublishCommentItemClickListener(new OrderListAdapter.OnPublishCommentItemClickListener() {
										
										@Override
										public void onPublishClick(View view, int position) {
											CardOrder cardOrder = mAdapter.getItem(position);
											// Only finished orders with a class ID open the
											// comment screen, unused orders get a toast, and any
											// other status does nothing.
											if(cardOrder != null&&cardOrder.getOrderStatus() == CardOrder.OrderStatus.OrderStatusFinished){
												//publish comment activity
												if(cardOrder.getClassID()!=null){
													CardManager.logUmengEvent("comment_click");
													Bundle bundle = new Bundle();
													bundle.putInt("publish_comment_merchant_id", cardOrder.getMerchantID().intValue());
													bundle.putString("publish_comment_merchant_name", cardOrder.getMerchantName());
													// A locally stored comment for this merchant is
													// passed along, so the screen opens with the user's
													// earlier comment.
													CardComment mCommentByMe = CardCommentPostManager.getLocalComment(cardOrder.getMerchantID().intValue());
													if(mCommentByMe!=null){
														bundle.putSerializable("comment_data", mCommentByMe);
													}
													bundle.putBoolean("publish_comment_from_order", true);
													JumpCenter.Jump2Activity(getActivity(), CommentPublishActivity.class,-1, bundle);
												}
											}else if(cardOrder!=null&&cardOrder.getOrderStatus() == CardOrder.OrderStatus.OrderStatusUnused){
												ViewUtils.showToast(getString(R.string.order_cannot_comment), 0);
											}
											
										}
									});
									mAdapter.setOnShareItemClickListener(new OrderListAdapter.OnShareItemClickListener() {
										@Override
										public void onShareClick(View view, int position) {
											CardOrder cOrder = mAdapter.getItem(position);	
											// Sharing follows the same rule as commenting:
											// finished with a class ID opens ShareCourseActivity,
											// unused shows a toast.
											if(cOrder!=null&&(cOrder.getClassID() != null)&& (cOrder.getOrderStatus() == CardOrder.OrderStatus.OrderStatusFinished)){
												CardManager.logUmengEvent("show_click");
												Bundle bundle = new Bundle();
												bundle.putSerializable("qr_code_order", cOrder);
												JumpCenter.Jump2Activity(getActivity(),ShareCourseActivity.class, -1,bundle);
											}else if(cOrder!=null&&cOrder.getOrderStatus() == CardOrder.OrderStatus.OrderStatusUnused){
												ViewUtils.showToast(getString(R.string.order_cannot_share), 0);
											}
											
										}
									});
	
								}else{
									// Load-more appends only the finished list; the existing list
									// already starts with the -1 order, so no second one is added.
									if(loadMore){
										//load more 
										allDatalist.addAll(fList);
									}else{
										//refresh;update mAdapter
										allDatalist = new ArrayList<CardOrder>();
										allDatalist.addAll(ufList);
										allDatalist.addAll(fList);
									}
									CardOrder nullCardOrder = new CardOrder(-1L);
									if(LangUtils.isNotEmpty(allDatalist)&&allDatalist.get(0).getOrderID() != -1L){
										allDatalist.add(0, nullCardOrder);
									}
									mAdapter.setIsShowUnfMsg(unFinishIsEmpty);
									mAdapter.setList(allDatalist);
								}
				
								//是否可以继续监听加载更多
								if (fList != null&&fList.size()>=10) {
									listViewPullEnable = true;
								} else {
									listViewPullEnable = false;
								}
					
								updateUI();
							}
						});
					}
				}else{
					// A failed fetch still re-runs the empty-state check on whatever allDatalist
					// already holds.
					ViewUtils.runInHandlerThread(new Runnable() {
						
						@Override
						public void run() {
							updateUI();
						}
					});
				}
				// Reached on success and failure alike, so both spinners stop after every fetch
				// attempt.
				stopLoadInmainThread();
			}
		});
	}
	
	private void stopLoadInmainThread(){
		ViewUtils.runInHandlerThread(new Runnable() {
		@Override
		public void run() {
			mListView.stopRefresh();
			mListView.stopLoadMore();
			}
		});
	}
	/**
	 * No orders: if the user is unknown or has remaining days, the reservation prompt is shown;
	 * otherwise the buy prompt is shown and buyOrToTab2 is set. With orders: the list is shown and
	 * pull-up follows listViewPullEnable. noUnfinishedLayout is hidden either way.
	 */
	private void resetListUI(){
		if(LangUtils.isEmpty(allDatalist)){//没有任何订单
			mListView.setVisibility(View.GONE);
			noOrderLayout.setVisibility(View.VISIBLE);
			CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
			if(cardUser==null||cardUser.getRamainDays()>0){
				msg1TextView.setVisibility(View.VISIBLE);
				msg2TextView.setVisibility(View.VISIBLE);
				noReservationImageView.setVisibility(View.VISIBLE);
				noReservationImageView.setImageResource(R.drawable.pic_no_reservation);
				orderTextView.setText(getString(R.string.im_order));
				buyOrToTab2 =false;
			}else{
				msg1TextView.setVisibility(View.GONE);
				msg2TextView.setVisibility(View.GONE);
				noReservationImageView.setVisibility(View.VISIBLE);
				noReservationImageView.setImageResource(R.drawable.ic_no_login_pic);
				orderTextView.setText(getString(R.string.fast_purchase));
				buyOrToTab2 =true;
			}
			noUnfinishedLayout.setVisibility(View.GONE);
		}else {//有订单
			mListView.setVisibility(View.VISIBLE);
			noOrderLayout.setVisibility(View.GONE);
			noUnfinishedLayout.setVisibility(View.GONE);
			mListView.setPullLoadEnable(listViewPullEnable);
		}
	}
	
	private void updateUI() {
		
		resetListUI();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetches on return only when the previous create or refresh did not just load; that skip
		// happens once per set of hasBeenInit.
		if(!hasBeenInit){
			if(CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login){
				resetInitData();
				fetchOrderData(refreshData);
			}
		}else{
			hasBeenInit = false;
		}
	}
	/**
	 * If the user stays logged in, only the data is reloaded. Otherwise the matching layout is
	 * inflated in place. Logging out also drops mAdapter, so the next login builds a new adapter
	 * and registers its listeners again.
	 */
	public void refreshLogState(boolean isLogned){
		hasBeenInit = true;
		resetInitData();
		if(mIsLogin == isLogned && isLogned){//已登录状态则刷新数据
			initData();
		}else{
			mIsLogin = isLogned;
			if(isLogned){
				rootRelativeLayout.removeAllViews();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				rootRelativeLayout.addView(View.inflate(getActivity(), R.layout.tab_fragment_1_login, null),params);
				initUI(rootRelativeLayout, true);
			}else{
				rootRelativeLayout.removeAllViews();
				mAdapter = null;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				rootRelativeLayout.addView(View.inflate(getActivity(), R.layout.tab_fragment_1_logout, null),params);
				initUI(rootRelativeLayout, false);
			}
		}
	}
	/**
	 * Re-runs the empty-state choice, since remaining days decide between the reservation and buy
	 * prompts, and suppresses the next onResume fetch.
	 */
	public void refreshUserInfo(){
		hasBeenInit = true;
		updateUI();
	}
	@Override
	public void onRefresh() {
		// A pull-down resets to page 1 with pull-up enabled before syncing and fetching.
		resetInitData();
		updateOrderData(refreshData);
	}
	private void resetInitData(){
		listViewPullEnable = true;
		orderPageIndex = 1;
	}
	@Override
	public void onLoadMore() {
		updateOrderData(loadMoreData);
	}
	public void setOnOrderClickedListener(OnOrderClickedListener myOnOrderClickedListener){
		onOrderClickedListener = myOnOrderClickedListener ;
	}

	@Override
	public void onClick(View view) {
		// Both prompts open PhoneConfirmActivity; only "go fitting" adds im_buy = true.
		if(view.equals(tvGoFitting)){//去健身
			CardManager.logUmengEvent("buy_new_start");
			Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
			i.putExtra("im_buy", true);	
			getActivity().startActivity(i);
		}else if(view.equals(tvLoginDirectly)){//直接登录
			Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);			
			getActivity().startActivity(i);
		}else if(view.equals(orderTextView)){
			if(buyOrToTab2)
			{
				// Request code 4 and no extras; otherwise the listener is called with 1.
				JumpCenter.Jump2Activity(getActivity(), BuyCardActivity.class,4, null);
			}
			else if(onOrderClickedListener!=null)
			{onOrderClickedListener.OnOrderClicked(1);}
		}
	}
}
