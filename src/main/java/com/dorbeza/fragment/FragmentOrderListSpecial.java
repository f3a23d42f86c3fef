/*
 * Shows a paged list of the user's card orders, or a login and buy prompt when no one is logged
 * in, and rebuilds that layout when the session state changes. Loading runs initData or onRefresh,
 * which sync through CardDataManager.syncOrderData, then fetchOrderData, which asks for one page
 * of type 2 orders. The fetch callback merges unfinished and finished orders into allDatalist with
 * a placeholder order of id -1 at the head, and creates the adapter and its click handlers the
 * first time. Later fetches replace or extend the list. EventBus handlers call refreshLogState,
 * mostly after a 2000 ms delay, and hasBeenInit makes the next onResume skip one reload after a
 * build or refresh.
 */
package com.dorbeza.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.activity.CircleActivity;
import com.dorbeza.activity.CircleDraftsActivity;
import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.CommentPublishActivity;
import com.dorbeza.activity.MessagePostActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.QRCodeScanningActivity;
import com.dorbeza.adapter.OrderListAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.eventbus.CircleInfoChangedEvent;
import com.dorbeza.eventbus.NetWorkChangedEvent;
import com.dorbeza.eventbus.OrderListNeedRefreshEvent;
import com.dorbeza.eventbus.OrdersChangedEvent;
import com.dorbeza.eventbus.SessionChangedEvent;
import com.dorbeza.eventbus.UserInfoUpdatedEvent;
import com.dorbeza.manager.CardCommentPostManager;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardComment;
import com.dorbeza.model.CardOrder;
import com.dorbeza.model.CardUser;
import com.dorbeza.utils.CalendarWriteHelper;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShowNickNameDlgHelper;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the XListView listener for pull-to-refresh and load-more, and as the click listener for
 * the two buttons of the logged-out layout.
 */
public class FragmentOrderListSpecial extends BaseFragment implements XListView.IXListViewListener,View.OnClickListener {

	private XListView mListView;
	/**
	 * Rebuilt on each refresh and extended on load-more; whenever it is non-empty, index 0 holds a
	 * CardOrder with id -1 that is added by the fetch callback.
	 */
	private List<CardOrder> allDatalist;
	private OrderListAdapter mAdapter;
	
	private RelativeLayout layoutLoading; 
	private TextView tvLoginDirectly, tvGoFitting;

	private ShowNickNameDlgHelper mShowNickNameDlgHelper;

	private TextView tvTitle;
	
	/** 表示当前是否为登陆状态. */
	private boolean mIsLogin = false;

	/**
	 * Passed as the isLoadMoreData argument: false reloads from the current first page, true asks
	 * for the page after orderPageIndex.
	 */
	private static final boolean refreshData=false,loadMoreData=true;
	/**
	 * Set only by refresh fetches, to whether the unfinished list came back empty, and handed to
	 * the adapter through setIsShowUnfMsg.
	 */
	private boolean unFinishIsEmpty=false;
	

	/**
	 * Set by resetListUI to true when there are no orders and the user's remaining days are zero
	 * or less.
	 */
	private boolean buyOrToTab2=false;

	/**
	 * Starts at 1 and is reset to 1 by resetInitData; each successful fetch overwrites it with the
	 * page index the data manager reports in params[0].
	 */
	private int orderPageIndex=1;
	
	/**
	 * Sent with every fetch and applied to the list's load-more control; it turns false once a
	 * page brings fewer than 10 finished orders.
	 */
	private boolean listViewPullEnable=true;

	private RelativeLayout layoutContent,noOrderLayout;
	private LinearLayout noUnfinishedLayout;

	/**
	 * Read from the "card_type" argument; 2 loads data as soon as the logged-in layout is built,
	 * while other values wait for the first visible hint.
	 */
	private int cardType = 0;

	/**
	 * Set after the view is built and by refreshLogState and refreshUserInfo. The next onResume
	 * only clears it, so a load that has just started is not repeated by a second fetch.
	 */
	private boolean hasBeenInit = false;
	/** A flag，indicates whether request order data from the server.*/
    private boolean hasGotOrderData = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // Created once per fragment instance; the cast needs the host activity to be a
        // BaseActivity.
        if (mShowNickNameDlgHelper == null) {
        	mShowNickNameDlgHelper = new ShowNickNameDlgHelper((BaseActivity) getActivity());
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		
		layoutContent=new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		
		// The session status at view creation decides which layout is inflated and how initUI
		// wires it.
		if(CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login){
			mIsLogin=true;
		}else{
			mIsLogin=false;
		}
		View	loginView= View.inflate(getActivity(),mIsLogin ? R.layout.fragment_order_list_login : R.layout.fragment_order_list_logout, null);
		layoutContent.addView(loginView,params);
			
		// The layout follows the login state; refreshLogState rebuilds it when the state changes.
		initUI(layoutContent,mIsLogin);
		hasBeenInit = true;
		return layoutContent;
	}
	
	/**
	 * Must run after the matching layout has been added to layoutContent, because every view
	 * lookup searches that container.
	 */
	private void initUI(RelativeLayout relativeLayout,boolean login) {
		/** 初始化 用戶已經登陸的 頁面 */
		if(login){
			layoutLoading = (RelativeLayout)relativeLayout.findViewById(R.id.layout_loading);
			noOrderLayout = (RelativeLayout)relativeLayout.findViewById(R.id.layout_no_order);
			mListView = (XListView)relativeLayout.findViewById(R.id.listView_orders);
			noUnfinishedLayout=(LinearLayout) relativeLayout.findViewById(R.id.layout_no_unfinished_order);
			initList(layoutContent);
			
			Bundle b = getArguments();
	        if(b != null){
	        	cardType = b.getInt("card_type", 0);
	        }
	        // Type 2 loads at once here; other types load from setUserVisibleHint instead.
	        if(cardType == 2){
	        	initData();
	        }
			
		}else{
			/** 初始化 用戶尚未登陸 頁面 */
			tvLoginDirectly=(TextView) relativeLayout.getChildAt(0).findViewById(R.id.tv_login_directly);
			tvGoFitting=(TextView) relativeLayout.getChildAt(0).findViewById(R.id.tv_go_fitting);
			tvLoginDirectly.setOnClickListener(this);
			tvGoFitting.setOnClickListener(this);
		}
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // For types other than 2, only the first time the fragment becomes visible starts a load;
        // hasGotOrderData is set true here and nowhere cleared.
        if(isVisibleToUser && cardType != 2) {
        	if(!hasGotOrderData){
        		hasGotOrderData = true;

                initData();
        	}
        }
    }
	
	/**
	 * Resets paging to page 1, shows the loading overlay, syncs, and then fetches the first page
	 * whatever the sync result was. The boolean after the listener is true when the session
	 * records a placed or cancelled order. The callback clears both flags before fetching.
	 */
	private void initData() {
		resetInitData();

		LogUtils.d("syncOrderData TabFragOrder initData()");
		
		if(layoutLoading != null){
			layoutLoading.setVisibility(View.VISIBLE);
		}
		
		CardDataManager.syncOrderData(new CardDataManager.DataResultListener() {

			@Override
			public void onFinish(boolean ret, Object... params) {
				CardSessionManager.getSessionManager().setOrderCancelSuccess(false);
			    CardSessionManager.getSessionManager().setOrderSuccess(false);

            	// The sync result ret is ignored here, unlike updateOrderData, so the list is
            	// still filled from whatever the data manager returns.
            	fetchOrderData(refreshData);

				ViewUtils.runInHandlerThread(new Runnable() {

					@Override
					public void run() {
						if(layoutLoading != null){
							layoutLoading.setVisibility(View.GONE);
						}						
					}
				});	
                
			}
		}, CardSessionManager.getSessionManager().isOrderSuccess() || CardSessionManager.getSessionManager().isOrderCancelSuccess(), true);
	}
	
	private void initList(RelativeLayout relativeLayout) {
		if(relativeLayout != null){
			mListView.setDivider(null);
			mListView.setDividerHeight(0);
			mListView.setPullLoadEnable(true);
			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// While the session is offline a toast replaces navigation. Otherwise an order
				// that has a class id opens ClassInfoActivity with that id.
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine){
						ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
						return;
					}
					
					if(position <= mAdapter.getCount()) {
						CardOrder cOrder = mAdapter.getItem(position);
						if (cOrder != null && cOrder.getClassID() != null) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("single_card_class_id", cOrder.getClassID());
							JumpCenter.Jump2Activity(getActivity(), ClassInfoActivity.class, -1, bundle);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Load-more fetches the next page without a sync. Refresh syncs first with both flags true and
	 * fetches only when the sync succeeds; on failure it just stops the refresh and load-more
	 * indicators.
	 */
	private void updateOrderData(final boolean isLoadMoreData) {
		if(isLoadMoreData){
			fetchOrderData(isLoadMoreData);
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
			},true,true);
		}
	}

	/**
	 * Asks for type 2 orders at orderPageIndex, or at orderPageIndex + 1 for load-more. For
	 * example, after the first page orderPageIndex is 1, so load-more requests 2 and stores
	 * whatever index the result reports. The callback expects params to hold the page index, the
	 * unfinished list and the finished list, in that order.
	 */
	private void fetchOrderData(final boolean isLoadMoreData) {
		
		int loadIndex = isLoadMoreData ? orderPageIndex + 1 : orderPageIndex;
		
		CardDataManager.fetchOrderData(2, loadIndex,true,listViewPullEnable,new CardDataManager.DataResultListener() {
			@Override
			public void onFinish(boolean ret, Object... params) {
				if(ret){
					// With fewer than three params the list stays as it is and only the empty or
					// non-empty views are refreshed. When ret is false not even that happens, and
					// only the indicators are stopped.
					if(params != null && params.length > 2){
						
						if(params[0] != null){
							orderPageIndex = (Integer)params[0];
						}
						
						final List<CardOrder> ufList = (List<CardOrder>)params[1];
						final List<CardOrder> fList = (List<CardOrder>)params[2];
						
						// Load-more keeps the earlier value, since it only appends finished
						// orders.
						if(!isLoadMoreData){
							unFinishIsEmpty = LangUtils.isEmpty(ufList) ? true : false;
						}
						
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								// The adapter and all its item listeners are built once, on the
								// first result. Later results reuse them until refreshLogState
								// clears mAdapter for a rebuilt layout.
								if(mAdapter == null){
									allDatalist=new ArrayList<CardOrder>();
									allDatalist.addAll(ufList);
									allDatalist.addAll(fList);
									// The -1 placeholder goes in front only if the list is
									// non-empty and its head is not already a placeholder. For
									// example, 2 unfinished and 3 finished orders give 6 rows with
									// the placeholder at 0.
									CardOrder nullCardOrder = new CardOrder(Long.valueOf(-1));
									if (LangUtils.isNotEmpty(allDatalist) && allDatalist.get(0).getOrderID() != -1) {
										allDatalist.add(0, nullCardOrder);
									}
									mAdapter=new OrderListAdapter(getActivity(), allDatalist);
									mAdapter.setIsShowUnfMsg(unFinishIsEmpty);
									mListView.setAdapter(mAdapter);
									
									mAdapter.setOnInviteOrPunchItemClickListener(new OrderListAdapter.OnInviteOrPunchItemClickListener() {
										
										@Override
										public void onPunchClick(View paramView, final int index, int nclickCode) {
											CardOrder cardOrder = mAdapter.getItem(index);
											if(cardOrder != null){
												if(nclickCode == 0){
													if (LangUtils.isEmpty(CardManager.getCardUser().getNickname())) {
														mShowNickNameDlgHelper.showNicknameDialog(cardOrder, 1);
													}else{
														Bundle mBundle = new Bundle();
														mBundle.putInt("msy_type", 1);
														mBundle.putLong("msg_gym_id", cardOrder.getMerchantID());
														mBundle.putString("msg_gym_name", cardOrder.getMerchantName());
														mBundle.putInt("msg_order_id", (int) cardOrder.getOrderID());
														mBundle.putInt("msg_course_type",cardOrder.getClassType());
														JumpCenter.Jump2Activity(getActivity(), MessagePostActivity.class,-1,mBundle);
													}
												}else if(nclickCode == 1){
													JumpCenter.Jump2Activity(getActivity(), CircleDraftsActivity.class, 2271, null);
												}else if(nclickCode == 2){
													Bundle bundle = new Bundle();
													bundle.putInt("unread_msg_id", cardOrder.getPunchMsgID());
													bundle.putBoolean("circle_type", true);
													JumpCenter.Jump2Activity(getActivity(), CircleActivity.class, 1112, bundle);
												}else if(nclickCode == 3){
													ViewUtils.showToast(getString(R.string.order_cannot_punch), Toast.LENGTH_SHORT);
												}
											}
										}
										
										@Override
										public void onCalendarClick(View paramView, int index, int nclickCode) {
											final CardOrder cardOrder = mAdapter.getItem(index);

											if(cardOrder != null){
												// Only code 4 acts. An order already in the calendar
												// gets a toast and no dialog; otherwise the event is
												// written only when the positive button is pressed.
												if(nclickCode == 4) {
													if (CalendarWriteHelper.isEventInCal(cardOrder)) {
														ViewUtils.showToast("添加成功！", Toast.LENGTH_LONG);
														return;
													}

													CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
													String msg = getString(R.string.write_cal_dialog_title);
													builder.setMessage(msg).setNegativeButton(getString(R.string.write_cal_dialog_no), null).setPositiveButton(getString(R.string.write_cal_dialog_yes), new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															//to write cal event

															CalendarWriteHelper.writeEvents(cardOrder);
														}
													});
													builder.show();
												}
											}
										}
										
										@Override
										public void onInviteClick(View paramView, final int index, int nclickCode) {
											CardOrder cardOrder = mAdapter.getItem(index);
											if(cardOrder != null){
												if(nclickCode == 0){
													if (LangUtils.isEmpty(CardManager.getCardUser().getNickname())) {
														mShowNickNameDlgHelper.showNicknameDialog(cardOrder, 0);
													}else{
														Bundle mBundle = new Bundle();
														mBundle.putInt("msy_type", 0);
														mBundle.putLong("msg_gym_id", cardOrder.getMerchantID());
														mBundle.putString("msg_gym_name", cardOrder.getMerchantName());
														mBundle.putInt("msg_order_id", (int)cardOrder.getOrderID());
														mBundle.putInt("msg_course_type", cardOrder.getClassType());
														JumpCenter.Jump2Activity(getActivity(), MessagePostActivity.class, -1, mBundle);
													}
												}else if(nclickCode == 1){
													JumpCenter.Jump2Activity(getActivity(), CircleDraftsActivity.class, 2271, null);
												}else if(nclickCode == 2){
													Bundle bundle = new Bundle();
													bundle.putInt("unread_msg_id", cardOrder.getInviteMsgID());
													JumpCenter.Jump2Activity(getActivity(), CircleActivity.class, 1112, bundle);
												}else if(nclickCode == 3){
													ViewUtils.showToast(getString(R.string.order_cannot_invite), Toast.LENGTH_SHORT);
												}
											}
										}
									});
									mAdapter.setOnRegOrCommentItemClickListener(new OrderListAdapter.OnRegOrCommentItemClickListener() {
										
										@Override
										public void onRegisterClick(View paramView, int index, int nclickCode) {
											CardOrder cardOrder = mAdapter.getItem(index);
											if(cardOrder != null){
												// Code 0 opens QR scanning with the whole order
												// serialized into the bundle, and only while the
												// order is not expired; an expired order does
												// nothing.
												if (nclickCode == 0){
													Bundle b = new Bundle();
													b.putSerializable("qr_code_order", cardOrder);
													if(!cardOrder.isExpired()) {
														JumpCenter.Jump2Activity(getActivity(), QRCodeScanningActivity.class, -1, b);
													}
                                                }else if(nclickCode == 3){
													ViewUtils.showToast(getString(R.string.order_auto_register_cannot_tip), Toast.LENGTH_SHORT);
												}
											}
										}
										
										@Override
										public void onCommentClick(View paramView, int index, int nclickCode) {
											CardOrder cardOrder = mAdapter.getItem(index);
											if(cardOrder != null){
												// Code 0 needs a class id. It logs the click and
												// passes the merchant id, narrowed to int, and the
												// merchant name. A locally stored comment for that
												// merchant is also passed when one exists, so the
												// publish page gets it as comment_data.
												if(nclickCode == 0){
													//Jump to publish comment page
													if (cardOrder.getClassID() != null) {
														CardManager.logUmengEvent("comment_click");

														Bundle bundle = new Bundle();
														bundle.putInt("publish_comment_merchant_id", (int)cardOrder.getMerchantID().longValue());
														bundle.putString("publish_comment_merchant_name", cardOrder.getMerchantName());
														CardComment mCommentByMe = CardCommentPostManager.getLocalComment((int) cardOrder.getMerchantID().longValue());
														if(mCommentByMe != null){
															bundle.putSerializable("comment_data", mCommentByMe);
														}
														bundle.putBoolean("publish_comment_from_order", true);
														JumpCenter.Jump2Activity(getActivity(), CommentPublishActivity.class,-1,bundle);
													}
												}else if(nclickCode == 3){
													ViewUtils.showToast(getString(R.string.order_cannot_comment), Toast.LENGTH_SHORT);
												}
											}
										}
									});
								}else{
									// Load-more appends only the finished list; unfinished orders
									// enter the list only on a refresh.
									if(isLoadMoreData){
										allDatalist.addAll(fList);
									}else{
										allDatalist = new ArrayList<CardOrder>();
										allDatalist.addAll(ufList);
										allDatalist.addAll(fList);
									}

									CardOrder nullCardOrder = new CardOrder(Long.valueOf(-1));
									if (LangUtils.isNotEmpty(allDatalist) && allDatalist.get(0).getOrderID() != -1){
										allDatalist.add(0, nullCardOrder);
									}
								
									mAdapter.setIsShowUnfMsg(unFinishIsEmpty);
									mAdapter.setList(allDatalist);
								}
								
								// A page of fewer than 10 finished orders is taken as the last
								// one. For example, 7 orders set listViewPullEnable to false, and
								// resetListUI then disables load-more.
								if(fList == null || fList.size() < 10){
									listViewPullEnable = false;
								}else{
									listViewPullEnable = true;
								}
								
								updateUI();
							}
						});
					}else{
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								updateUI();
							}
						});
					}
				}
				
				// Runs on every outcome, including a failed fetch, so the refresh and load-more
				// indicators never stay spinning.
				stopLoadInmainThread();
			}
		});
	}
	
	private void stopLoadInmainThread() {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				mListView.stopRefresh();
				mListView.stopLoadMore();				
			}
		});
	}
	
	/**
	 * Acts only on the logged-in layout, where noOrderLayout was found. An empty list swaps the
	 * list view for the no-order layout. noUnfinishedLayout is hidden in both branches.
	 */
	private void resetListUI(){
		if(noOrderLayout != null){
			if(LangUtils.isEmpty(allDatalist)){
				noOrderLayout.setVisibility(View.VISIBLE);

				CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
				// A missing user counts as having days left, so buyOrToTab2 stays false.
				if(cardUser != null && cardUser.getRamainDays() <= 0){
					buyOrToTab2 = true;
				}else{
					buyOrToTab2 = false;
				}
	
				mListView.setVisibility(View.GONE);
				noUnfinishedLayout.setVisibility(View.GONE);
			}else{		
				mListView.setVisibility(View.VISIBLE);
				noOrderLayout.setVisibility(View.GONE);
				noUnfinishedLayout.setVisibility(View.GONE);
				mListView.setPullLoadEnable(listViewPullEnable);
			}
		}
	}
	
	
	private void updateUI() {	
		resetListUI();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The first resume after a build or refresh only clears the flag. Later resumes while
		// logged in reset paging and fetch the first page without syncing.
		if(hasBeenInit == true){
			hasBeenInit = false;
		} else if(CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login) {
			resetInitData();
			fetchOrderData(false);
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNetWorkChangedEventMainThread(NetWorkChangedEvent event) {
		LogUtils.d(">>>> TabFragmentOrder onNetWorkChangedEventMainThread .sessionMode=%s", event.sessionMode);
		
		// Only a change to online re-evaluates the layout; going offline leaves the screen as it
		// is.
		if(event.sessionMode == CardSessionManager.SessionMode.OnLine){
			refreshLogState(CardSessionManager.getSessionManager().isLogin());
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSessionChangedEventMainThread(SessionChangedEvent event) {
		LogUtils.d(">>>> TabFragmentOrder onSessionChangedEventMainThread .sessionStatus=%s", event.sessionStatus);
		
		final boolean bLogin = event.sessionStatus.equals(CardSessionManager.SessionStatus.Login);
		
		// Waits 2000 ms before rebuilding; the orders, circle and refresh-request events use the
		// same delay.
		ViewUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLogState(bLogin);
			}
		}, 2000);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onOrdersChangedEventMainThread(OrdersChangedEvent event) {
		LogUtils.d(">>>> TabFragmentOrder onOrdersChangedEventMainThread  Special");
		
		ViewUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLogState(CardSessionManager.getSessionManager().isLogin());
			}
		}, 2000);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCircleInfoChangedEventMainThread(CircleInfoChangedEvent event) {
		LogUtils.d(">>>> TabFragmentOrder onCircleInfoChangedEventMainThread");
		
		ViewUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLogState(CardSessionManager.getSessionManager().isLogin());
			}
		}, 2000);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onOrderListNeedRefreshEventMainThread(OrderListNeedRefreshEvent event) {
		LogUtils.d(">>>> TabFragmentOrder onOrderListNeedRefreshEventMainThread event.bJustNotifyAdapter=%s" , event.bJustNotifyAdapter);
		
		// When the event asks only for a redraw, the current rows are repainted without any fetch.
		if(event.bJustNotifyAdapter){
			notifyAdatper();
		}else{			
			ViewUtils.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshLogState(CardSessionManager.getSessionManager().isLogin());
				}
			}, 2000);
		}
	}
	
	/**
	 * Does nothing unless the fragment is attached. Staying logged in keeps the layout and adapter
	 * and just reloads through initData. Any other case, including logged out to logged out,
	 * clears the container, drops the adapter and rebuilds the layout for the new state.
	 */
	private void refreshLogState(boolean isLogin){		
		if(isAdded()){
			// Set before the reload so the onResume that may follow does not fetch a second time.
			hasBeenInit = true;
			resetInitData();

			LogUtils.d(">>>> TabFragmentOrder refreshLogState() mIsLogin=%s; isLogin=%s" , mIsLogin , isLogin);
			
			if(mIsLogin == isLogin && isLogin){
			    initData();
			    return;
			}
			
			mIsLogin=isLogin;
			if(isLogin){
				layoutContent.removeAllViews();
				layoutContent.addView(View.inflate(getActivity(), R.layout.fragment_order_list_login,null));
				// Cleared so the next fetch builds a new adapter for the freshly inflated list
				// view.
				mAdapter = null;
				initUI(layoutContent,true);
			}else{
				layoutContent.removeAllViews();
				mAdapter = null;
				layoutContent.addView(View.inflate(getActivity(), R.layout.fragment_order_list_logout, null));
				initUI(layoutContent, false);
			}
		}
	}
	
	private void notifyAdatper(){
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}	
	}
	
	/* 接收用户信息更新事件*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoUpdatedEventMainThread(UserInfoUpdatedEvent event) {
        refreshUserInfo();
    }

    /**
     * Marks the screen as initialized so the next onResume skips its reload, then updates which
     * list views are visible.
     */
    private void refreshUserInfo() {
    	hasBeenInit = true;
		updateUI();
	}

    @Override
	public void onRefresh() {
		resetInitData();
		updateOrderData(refreshData);
	}

	private void resetInitData() {
		listViewPullEnable = true;
		orderPageIndex = 1;
	}

	@Override
	public void onLoadMore() {
		updateOrderData(loadMoreData);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(tvGoFitting)) {
			CardManager.logUmengEvent("buy_new_start");
			Intent i = new Intent(getActivity(),PhoneConfirmActivity.class);
			i.putExtra("im_buy", true);
			FragmentOrderListSpecial.this.getActivity().startActivity(i);
		} else if (v.equals(tvLoginDirectly)) {
			Intent i = new Intent(getActivity(),PhoneConfirmActivity.class);
			FragmentOrderListSpecial.this.getActivity().startActivity(i);
		}
	}
	
	/**
	 * Callback that callers can set from outside; OnOrderClicked receives a click code.
	 */
	public OnOrderClickedListener onOrderClickedListener;
	public void setOnOrderClickedListener(OnOrderClickedListener myOnOrderClickedListener){
		onOrderClickedListener = myOnOrderClickedListener;
	}
	public interface OnOrderClickedListener{
		public void OnOrderClicked(int nclickCode);
		
	}
}
