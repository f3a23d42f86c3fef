/*
 * Shows a user's card orders in a fragment, building a logged-in or logged-out layout inside one
 * RelativeLayout container depending on the session status. Network, session, order, circle and
 * refresh events from EventBus call refreshLogState about two seconds later. That call either
 * reloads data, when the user was and still is logged in, or swaps in the other layout. The
 * hasBeenInit flag is set by onCreateView, refreshLogState and refreshUserInfo, and makes the next
 * onResume skip its reload. Cards of type 2 load during view setup; other types load the first
 * time the page becomes visible.
 */
package com.dorbeza.fragment.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.adapter.OrderListAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardOrder;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.event.CircleInfoChangedEvent;
import com.dorbeza.model.event.NetWorkChangedEvent;
import com.dorbeza.model.event.OrderListNeedRefreshEvent;
import com.dorbeza.model.event.OrdersChangedEvent;
import com.dorbeza.model.event.SessionChangedEvent;
import com.dorbeza.model.event.UserInfoUpdatedEvent;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShowNickNameDlgHelper;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentOrderListSpecial extends BaseFragment
implements XListView.IXListViewListener, View.OnClickListener
{
	private RelativeLayout layoutContent;
	private RelativeLayout layoutLoading;
	private RelativeLayout noOrderLayout;
	private LinearLayout noUnfinishedLayout;
	
	private XListView mListView;
	private OrderListAdapter mAdapter;
	private ShowNickNameDlgHelper mShowNickNameDlgHelper;
	public OnOrderClickedListener onOrderClickedListener;
	private TextView tvTitle;
	private TextView tvLoginDirectly;
	private TextView tvGoFitting;
	
	/**
	 * Records which layout is currently inflated; refreshLogState compares it with the new login
	 * state to decide between reloading and rebuilding.
	 */
	private boolean mIsLogin = false;
	private boolean unFinishIsEmpty = false;

	/**
	 * Set by resetListUI: true only when the list is empty and a user exists with zero or fewer
	 * remaining days.
	 */
	private boolean buyOrToTab2 = false;
	/**
	 * Put back to 1 by resetInitData before each reload.
	 */
	private int orderPageIndex = 1;
	/**
	 * Applied to the list's pull-to-load only when the list has items; resetInitData sets it back
	 * to true.
	 */
	private boolean listViewPullEnable = true;
	/**
	 * Read from the "card_type" argument, defaulting to 0; the value 2 makes initUI load data at
	 * once instead of waiting for visibility.
	 */
	private int cardType = 0;
	/**
	 * Both constants are passed as the isLoadMore flag: false for a refresh, true for the next
	 * page.
	 */
	private static final boolean refreshData = false;
	private static final boolean loadMoreData = true;
	private List<CardOrder> allDatalist;
	/**
	 * One-shot flag that the next onResume consumes instead of reloading.
	 */
	private boolean hasBeenInit = false;

	/**
	 * Makes the visibility-driven load in setUserVisibleHint happen once per fragment instance.
	 */
	private boolean hasGotOrderData = false;
	
	
	@Override
	public void onCreate( Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if( mShowNickNameDlgHelper == null ){
			mShowNickNameDlgHelper = new ShowNickNameDlgHelper((BaseActivity) getActivity());
		}
		// Registration here is paired with the unregister in onDetach.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		layoutContent =new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		if(CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login){
			mIsLogin =true;
		}else{
			mIsLogin =false;
		}
		
		// The inflated layout becomes child 0 of layoutContent, which the logged-out branch of
		// initUI relies on through getChildAt(0).
		layoutContent.addView(View.inflate(getActivity(), mIsLogin ? R.layout.fragment_order_list_login : R.layout.fragment_order_list_logout, null),lp);

		initUI(layoutContent, mIsLogin);
		// Stops the onResume that follows creation from reloading a second time.
		hasBeenInit = true;
		return layoutContent;
	}

	private void initUI(RelativeLayout relativeLayout, boolean login) {
		if( login ) {
			layoutLoading = (RelativeLayout) relativeLayout.findViewById(R.id.layout_loading);
			noOrderLayout = (RelativeLayout) relativeLayout.findViewById(R.id.layout_no_order);
			mListView = (XListView) relativeLayout.findViewById(R.id.listView_orders);
			noUnfinishedLayout = (LinearLayout) relativeLayout.findViewById(R.id.layout_no_unfinished_order);
			// Passes the field layoutContent rather than the parameter; both refer to the same
			// container in every call shown.
			initList(layoutContent);
			
			Bundle b = getArguments();
			if (b != null) {
				cardType = b.getInt("card_type", 0);
			}
			// Example: card_type 2 loads here; card_type 0 waits until setUserVisibleHint(true)
			// arrives.
			if( cardType == 2 ){
				initData();
			}
		}else {
			// Looks up the buttons inside the logged-out layout, which is the container's only
			// child after inflation.
			tvLoginDirectly = (TextView) relativeLayout.getChildAt(0).findViewById(R.id.tv_login_directly);
			tvGoFitting = (TextView) relativeLayout.getChildAt(0).findViewById(R.id.tv_go_fitting);
			tvLoginDirectly.setOnClickListener(this);
			tvGoFitting.setOnClickListener(this);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Example: for type 0, the first visible call sets hasGotOrderData and loads; later calls
		// skip. Type 2 never loads here because initUI already did.
		if( isVisibleToUser && cardType != 2 && !hasGotOrderData ){
				hasGotOrderData = true;
				initData();
		}
	}

	private void initData() {
		resetInitData();
		LogUtils.d("syncOrderData TabFragOrder initData()") ;
		// layoutLoading is null when views are not yet created or the logged-out layout is
		// showing, so the spinner is skipped.
		if (layoutLoading != null) {
			layoutLoading.setVisibility(View.VISIBLE);
		}
	}

	private void initList(RelativeLayout relativeLayout) {
		if (relativeLayout != null) {
			mListView.setDivider(null);
			mListView.setDividerHeight(0);
			mListView.setPullLoadEnable(true);
			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Offline mode blocks navigation with a toast before any list item is read.
					if (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine) {
						ViewUtils.showToast(getString(R.string.no_network_warn), 0);
						return;
					}

					if( position > mAdapter.getCount() ){
						return;
					}
					CardOrder cOrder = mAdapter.getItem(position);
					// Rows without an order or class id are ignored.
					if( cOrder == null ||  cOrder.getClassID() == null ){
						return;
					}
					Bundle bundle = new Bundle();
					// ClassInfoActivity receives the class id under the key
					// "single_card_class_id".
					bundle.putSerializable("single_card_class_id", cOrder.getClassID());		
					JumpCenter.Jump2Activity(getActivity(), ClassInfoActivity.class, -1, bundle);
				}
			});
		}
	}

	private void updateOrderData(final boolean isLoadMore) {
		// Only a load-more request (true) reaches fetchOrderData.
		if (isLoadMore) {
			fetchOrderData(isLoadMore);
		}
	}
	
	private void fetchOrderData(final boolean isLoadMore) {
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
	private void resetListUI(){
		if( noOrderLayout != null ){
			// LangUtils.isEmpty decides between the no-order screen and the list; both branches
			// hide the "no unfinished" layout.
			if( LangUtils.isEmpty(allDatalist) ){
				
				noOrderLayout.setVisibility(View.VISIBLE);
				CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
				// Example: a user with 0 remaining days gives true, 5 days gives false, and a null
				// user gives false.
				if( cardUser != null && cardUser.getRamainDays() <= 0 ){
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
				
				// Restores pull-to-load from the flag that resetInitData sets.
				mListView.setPullLoadEnable(listViewPullEnable);
			}
		}
	}
	
	private void updateUI(){
		resetListUI();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Consumes the flag set by onCreateView or refreshLogState. Otherwise a logged-in user
		// gets paging reset and a refresh fetch.
		if(hasBeenInit) {
			hasBeenInit = false;
		}else{
			if(CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login) {
				resetInitData();
				fetchOrderData(refreshData);
			}
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNetWorkChangedEventMainThread(NetWorkChangedEvent event){
		LogUtils.d(">>>> TabFragmentOrder onNetWorkChangedEventMainThread .sessionMode=%s",event.sessionMode);
		
		// Only a switch to online refreshes; going offline leaves the screen as it is.
		if( event.sessionMode == CardSessionManager.SessionMode.OnLine ){
			refreshLogState(CardSessionManager.getSessionManager().isLogin());
		}
		
	}
	
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSessionChangedEventMainThread(SessionChangedEvent event){
		LogUtils.d(">>>> TabFragmentOrder onSessionChangedEventMainThread .sessionStatus=%s",event.sessionStatus);
		
		final boolean bLogin = event.sessionStatus.equals(CardSessionManager.SessionStatus.Login);
		// Deferred two seconds; refreshLogState checks isAdded because the fragment may detach
		// before the runnable runs.
		ViewUtils.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshLogState(bLogin);
			}
		}, 2000);
		
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onOrdersChangedEventMainThread(OrdersChangedEvent event){
		LogUtils.d(">>>> TabFragmentOrder onOrdersChangedEventMainThread  Special");
		
		ViewUtils.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshLogState(CardSessionManager.getSessionManager().isLogin());
			}
		}, 2000);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCircleInfoChangedEventMainThread(CircleInfoChangedEvent event){
		LogUtils.d(">>>> TabFragmentOrder onCircleInfoChangedEventMainThread");
		ViewUtils.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshLogState(CardSessionManager.getSessionManager().isLogin());
			}
		}, 2000);
	}
	
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onOrderListNeedRefreshEventMainThread( OrderListNeedRefreshEvent event ){
		LogUtils.d(">>>> TabFragmentOrder onOrderListNeedRefreshEventMainThread event.bJustNotifyAdapter=%s",event.bJustNotifyAdapter);
		// A notify-only event redraws the existing rows without touching the layout or paging.
		if( event.bJustNotifyAdapter ){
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
	
	private void refreshLogState(boolean isLogin){
		// Delayed runnables can fire after detach, when getActivity and inflation are unusable.
		if( isAdded() ){
			// Set so that the onResume following this rebuild does not reload again.
			hasBeenInit = true;
			resetInitData();
			LogUtils.d(">>>> TabFragmentOrder refreshLogState() mIsLogin=%s; isLogin=%s",mIsLogin,isLogin);
			// Same state and logged in: reload. A new login: inflate the login layout. Logged out:
			// inflate the logout layout and drop the adapter.
			if( mIsLogin == isLogin && isLogin ){ // 重新拉取列表数据
					initData();
			}else{ // 重新绘制UI
					mIsLogin = isLogin;
	
					if( isLogin ){
						layoutContent.removeAllViews();
						layoutContent.addView(View.inflate(getActivity(), R.layout.fragment_order_list_login, null), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
						initUI(layoutContent, true);
					}else{
						layoutContent.removeAllViews();
						// Clearing the adapter makes notifyAdatper a no-op while logged out.
						mAdapter = null;
						layoutContent.addView(View.inflate(getActivity(), R.layout.fragment_order_list_logout, null), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
						initUI(layoutContent, false);
					}
				}	
		}
	
	}
	
	private void notifyAdatper(){
		if( mAdapter != null ){
			mAdapter.notifyDataSetChanged();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserInfoUpdatedEventMainThread(UserInfoUpdatedEvent event){
		refreshUserInfo();
}
	
	private void refreshUserInfo(){
		// Suppresses the next onResume reload while the list screens are re-evaluated for the
		// updated user.
		hasBeenInit = true;
		updateUI();
	}

	@Override
	public void onRefresh() {
		// Paging goes back to page 1 before the refresh request.
		resetInitData();
		updateOrderData(refreshData);
	}
	private void resetInitData(){
		listViewPullEnable = true;
		orderPageIndex = 1;
		
	}
	
	@Override
	public void onLoadMore() {
		// Asks for the next page using the current orderPageIndex.
		updateOrderData(loadMoreData);
	}
	
	public void setOnOrderClickedListener(OnOrderClickedListener myOnOrderClickedListener){
		onOrderClickedListener = myOnOrderClickedListener;
	}
	
	public interface OnOrderClickedListener {
		public void OnOrderClicked(int position);
	}

	@Override
	public void onClick(View v) {
		// The buy button logs the event "buy_new_start" and opens PhoneConfirmActivity with
		// im_buy=true; the login button opens the same activity without that extra.
		if( v.equals(tvGoFitting )){
			CardManager.logUmengEvent("buy_new_start");
			Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
			i.putExtra("im_buy", true);
			getActivity().startActivity(i);

		}else if( v.equals(tvLoginDirectly)){
			Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
			getActivity().startActivity(i);
		
		}
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		// Unregistering here ends event delivery once the fragment leaves its activity, matching
		// the registration in onCreate.
		EventBus.getDefault().unregister(this);
	}

}
