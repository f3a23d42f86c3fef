/*
 * Shows the signed-in user's order list, or a sign-in and buy prompt when there is no session,
 * inside a container whose single child can be swapped at runtime. onCreateView inflates the
 * layout that matches the session status into layoutContent. initUI then wires either the list,
 * its adapter and a paged data source, or the two prompt buttons. The data source reports reloads
 * and page loads through callbacks that refresh the adapter and the empty-state views; after a
 * reload, a one-time guide overlay may be laid over the window. Network, session, order and
 * profile events rebuild or reload through refreshLogState, and hasBeenInit tells the next
 * onResume to skip its own reload.
 */
package com.dorbeza.fragment.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.circle.MessagePostActivity;
import com.dorbeza.adapter.ErpOrderListAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.data.BaseDataSource;
import com.dorbeza.data.CardErpOrderDataSource;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardErpOrder;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.event.CircleInfoChangedEvent;
import com.dorbeza.model.event.NetWorkChangedEvent;
import com.dorbeza.model.event.OrderListNeedRefreshEvent;
import com.dorbeza.model.event.OrdersChangedEvent;
import com.dorbeza.model.event.SessionChangedEvent;
import com.dorbeza.model.event.UserInfoUpdatedEvent;
import com.dorbeza.utils.CalendarWriteHelper;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShowNickNameDlgHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentOrderListMerchant extends BaseFragment implements XListView.IXListViewListener, View.OnClickListener {

	private static final boolean refreshData = false;
	private static final boolean loadMoreData = true;
	
	private ErpOrderListAdapter mAdapter;
	private ShowNickNameDlgHelper mShowNickNameDlgHelper;
	
	private RelativeLayout layoutLoading;
	private LinearLayout noUnfinishedLayout;

	private XListView mListView;

	private RelativeLayout noOrderLayout;
	private RelativeLayout layoutContent;
	private TextView tvTitle;
	
	private CardErpOrderDataSource mDataSource;
	/**
	 * Records which of the two layouts is currently inflated, so refreshLogState can tell whether
	 * a session change needs a rebuild.
	 */
	private boolean mIsLogin = false;

	private boolean unFinishIsEmpty = false;

	private boolean buyOrToTab2 = false;
	/**
	 * When true, the next onResume clears it and returns without reloading. It is set after
	 * onCreateView, after an event-driven refresh and after a profile update, each of which has
	 * already loaded or redrawn the view.
	 */
	private boolean hasBeenInit = false;
	private TextView tvLoginDirectly;
	private TextView tvGoFitting;
	/**
	 * The last overlay built by checkGuide, checked so a second one is not stacked while it is
	 * still attached.
	 */
	private RelativeLayout mGuideLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The helper survives view recreation, so only the first onCreate builds it.
        if (mShowNickNameDlgHelper == null){
        	mShowNickNameDlgHelper = new ShowNickNameDlgHelper((BaseActivity)getActivity());
        }
        
		// Paired with the unregister in onDetach; the subscribers below all run on the main
		// thread.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The outer container stays fixed while refreshLogState replaces its child, so the
		// fragment's root view never changes.
		layoutContent = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if (CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login){
			mIsLogin = true;
			View view = View.inflate(getActivity(), R.layout.fragment_order_list_login, null);
			layoutContent.addView(view, params);
			initUI(layoutContent, true);
		}else{
			mIsLogin = false;
			View view = View.inflate(getActivity(), R.layout.fragment_order_list_logout, null);
			layoutContent.addView(view, params);
			initUI(layoutContent, false);
		}
		
		// The view just built has either started its own load or needs none, so the first onResume
		// skips reloading.
		hasBeenInit = true;
		
		return layoutContent;
	}

	private void initUI(RelativeLayout relativeLayout, boolean login){
		if (login){
			layoutLoading = (RelativeLayout)relativeLayout.findViewById(R.id.layout_loading);
			noOrderLayout = (RelativeLayout)relativeLayout.findViewById(R.id.layout_no_order);
			mListView = (XListView)relativeLayout.findViewById(R.id.listView_orders);
			noUnfinishedLayout = (LinearLayout)relativeLayout.findViewById(R.id.layout_no_unfinished_order);
			
			// Passes the field layoutContent rather than the parameter; every caller in this class
			// passes that same container.
			initList(layoutContent);
			
			// The adapter must exist before loading starts, because the result callbacks drop
			// results while mAdapter is null.
			initData();
		}else{
			// getChildAt(0) is the logout layout, the container's only child because the container
			// was just created or emptied with removeAllViews.
			tvLoginDirectly = (TextView) relativeLayout.getChildAt(0).findViewById(R.id.tv_login_directly);
			tvGoFitting = (TextView) relativeLayout.getChildAt(0).findViewById(R.id.tv_go_fitting);
			tvLoginDirectly.setOnClickListener(this);
			tvGoFitting.setOnClickListener(this);
		}
	}
	
	private void initData() {
		
		LogUtils.d("syncOrderData TabFragOrder initData()");
		// Each call replaces any earlier data source, and results reach the list only through the
		// listener attached here.
		mDataSource = new CardErpOrderDataSource(10);
		mDataSource.setOnDataResultListener(new BaseDataSource.OnDataResultListener() {
			
			@Override
			public void onReloadDataFinished(BaseDataSource sender, boolean noMore) {
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						// mAdapter is nulled on logout, so this drops results that arrive after
						// the list was torn down.
						if (mAdapter == null){
							return;
						}
						mAdapter.setList(mDataSource.getDataList());
						layoutLoading.setVisibility(View.GONE);
						mListView.stopRefresh();
						updateUI();
						// Must follow updateUI, because resetListUI turns paging off for a
						// non-empty list; this sets it back from the data source's hasMore.
						mListView.setPullLoadEnable(mDataSource.isHasMore());

						// Runs after every reload, not only the first; checkGuide decides for
						// itself whether to show anything.
						checkGuide(getActivity());
					}
				});
			}
			
			@Override
			public void onLoadMoreDataFinished(BaseDataSource sender, boolean noMore) {
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						if (mAdapter == null){
							return;
						}
						// The whole accumulated list is handed over again, and the empty-state
						// views are not re-evaluated after a page load.
						mAdapter.setList(mDataSource.getDataList());
						mListView.stopLoadMore();
						mListView.setPullLoadEnable(mDataSource.isHasMore());
					}
				});
			}
		});
		// Only the reload callback hides the spinner, so it stays up until the first result
		// arrives.
		layoutLoading.setVisibility(View.VISIBLE);
		// true takes the reload path that ends in onReloadDataFinished, as onRefresh does;
		// onLoadMore passes false for the next page.
		mDataSource.loadData(true);
	}
	
	private void initList(RelativeLayout relativeLayout){
		if (relativeLayout != null){
			mListView.setDivider(null);
			mListView.setDividerHeight(0);
			// Paging starts enabled; each reload result then sets it from the data source.
			mListView.setPullLoadEnable(true);
			
			mAdapter = new ErpOrderListAdapter(getActivity(), null);
			mAdapter.setOnInviteOrPunchItemClickListener(new ErpOrderListAdapter.OnInviteOrPunchItemClickListener() {
				@Override
				public void onInviteClick(View view, int pos) {
					CardErpOrder cardOrder = mAdapter.getItem(pos);
					if (cardOrder != null){
							// A user without a nickname gets the nickname dialog, which is handed
							// the order details, instead of the post screen.
							if (LangUtils.isEmpty(CardManager.getCardUser().getNickname())){
							mShowNickNameDlgHelper.showNicknameDialog(cardOrder.getMerchantId(), cardOrder.getMerchantName(), cardOrder.getOrderId(), cardOrder.getCategory(), 0);
						}else{
							// Builds the post-screen extras from the tapped order: type 0, gym id
							// and name, order id and course category.
							Bundle bundle = new Bundle();
							bundle.putInt("msy_type", 0);
							bundle.putLong("msg_gym_id", cardOrder.getMerchantId());
							bundle.putString("msg_gym_name", cardOrder.getMerchantName());
							bundle.putInt("msg_order_id", (int) cardOrder.getOrderId());
							bundle.putInt("msg_course_type", cardOrder.getCategory());
							JumpCenter.Jump2Activity(getActivity(), MessagePostActivity.class, -1, bundle);
						}
					}
				}

				@Override
				public void onCalendarClick(View view, int pos) {
					final CardErpOrder cardOrder = mAdapter.getItem(pos);
					if (cardOrder != null){
						// An order already in the calendar only gets a success toast; otherwise
						// the user confirms and the event is written.
						if (CalendarWriteHelper.isEventInCal(cardOrder)){
							ViewUtils.showToast("添加成功！", Toast.LENGTH_LONG);
						}else{
							CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
							String msg = getString(R.string.write_cal_dialog_title);
							// The negative button has no listener, so it only closes the dialog.
							builder.setMessage(msg).setNegativeButton(getString(R.string.write_cal_dialog_no), null).setPositiveButton(getString(R.string.write_cal_dialog_yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									CalendarWriteHelper.writeEvents(cardOrder);
								}
							});
							builder.show();
						}
					}
				}
			});
			
			mListView.setAdapter(mAdapter);
			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// In offline mode a tap only shows a warning and nothing opens.
					if (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine){
						ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
						return;
					}
					if(pos <= mAdapter.getCount()){
						CardErpOrder cOrder=mAdapter.getItem(pos);
						// Only orders with a positive class id open the class page; the id is
						// passed as a String with classType 1.
						if(cOrder!=null && cOrder.getClassId()>0){
							Bundle bundle=new Bundle();
							bundle.putSerializable("single_card_class_id", String.valueOf(cOrder.getClassId()));
							bundle.putInt("classType", 1);
							JumpCenter.Jump2Activity(getActivity(), ClassInfoActivity.class, -1, bundle);
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onRefresh() {
		mDataSource.loadData(true);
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
	
	@Override
	public void onLoadMore() {
		mDataSource.loadData(false);
	}

	private void resetListUI(){
		if (noOrderLayout != null){
			// An empty list shows the no-order layout. buyOrToTab2 becomes true only for a cached
			// user with zero or fewer remaining days, and is false when no user is cached.
			if (LangUtils.isEmpty(mDataSource.getDataList())){
				noOrderLayout.setVisibility(View.VISIBLE);
				CardUser user = CardSessionManager.getSessionManager().getCardUser();
				if(user != null && user.getRamainDays() <= 0){
					buyOrToTab2=true;
				}else{
					buyOrToTab2=false;
				}
				mListView.setVisibility(View.GONE);
				// noUnfinishedLayout is hidden in both branches, so nothing here shows it.
				noUnfinishedLayout.setVisibility(View.GONE);
			}else{
				mListView.setVisibility(View.VISIBLE);
				noOrderLayout.setVisibility(View.GONE);
				noUnfinishedLayout.setVisibility(View.GONE);
				mListView.setPullLoadEnable(false);
			}
		}
	}
	
	private void updateUI(){
		resetListUI();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Skips one reload after the view was built or an event already refreshed it, then clears
		// the flag so later resumes reload again.
		if (hasBeenInit){
			hasBeenInit = false;
			return;
		}
		if (CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login){
			mDataSource.loadData(true);
		}
	}
	
	@Override
	public void onClick(View v) {
        if (v.equals(tvGoFitting)){
			CardManager.logUmengEvent("buy_new_start");
            Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
            i.putExtra("im_buy", true);
            getActivity().startActivity(i);
        }else if(v.equals(tvLoginDirectly)){
            Intent i=new Intent(getActivity(), PhoneConfirmActivity.class);
            getActivity().startActivity(i);
        }
	}
	
	//-----EventBus消息接收函数
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNetWorkChangedEventMainThread(NetWorkChangedEvent event){
		// Only a switch back to online refreshes; going offline leaves the current view as it is.
		LogUtils.d(">>>> TabFragmentOrder onNetWorkChangedEventMainThread .sessionMode=%s", event.sessionMode);
		if (event.sessionMode == CardSessionManager.SessionMode.OnLine){
			refreshLogState(CardSessionManager.getSessionManager().isLogin());
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSessionChangedEventMainThread(SessionChangedEvent event){
		LogUtils.d(">>>> TabFragmentOrder onSessionChangedEventMainThread .sessionStatus=%s", event.sessionStatus);
		// Uses the login state carried by the event rather than asking the session manager.
		refreshLogState(event.sessionStatus.equals(CardSessionManager.SessionStatus.Login));
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onOrdersChangedEventMainThread(OrdersChangedEvent event){
		LogUtils.d(">>>> TabFragmentOrder onOrdersChangedEventMainThread");
		refreshLogState(CardSessionManager.getSessionManager().isLogin());
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCircleInfoChangedEventMainThread(CircleInfoChangedEvent event){
		LogUtils.d(">>>> TabFragmentOrder onCircleInfoChangedEventMainThread");
		refreshLogState(CardSessionManager.getSessionManager().isLogin());
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onOrderListNeedRefreshEventMainThread(OrderListNeedRefreshEvent event){
		LogUtils.d(">>>> TabFragmentOrder onOrderListNeedRefreshEventMainThread event.bJustNotifyAdapter=%s", event.bJustNotifyAdapter);
		// bJustNotifyAdapter redraws the rows from the adapter's current list without loading;
		// otherwise the view is rebuilt or reloaded.
		if (event.bJustNotifyAdapter){
			notifyAdatper();
		}else{
			refreshLogState(CardSessionManager.getSessionManager().isLogin());
		}
	}
	
	private void refreshLogState(boolean isLogin){
		// Events can arrive while the fragment is not added to an activity; then nothing is
		// touched.
		if (isAdded()){
			// Everything below already inflates or loads, so the next onResume skips its reload.
			hasBeenInit = true;

			LogUtils.d(">>>> TabFragmentOrder refreshLogState() mIsLogin=%s; isLogin=%s", mIsLogin, isLogin);
			// Rebuilds when the login state flipped, and always when logged out so the prompt
			// layout is inflated again; an unchanged login only reloads data into the existing
			// list.
			if (mIsLogin != isLogin || !isLogin){
				mIsLogin = isLogin;
				if (isLogin){
					layoutContent.removeAllViews();
					View view = View.inflate(getActivity(), R.layout.fragment_order_list_login, null);
					layoutContent.addView(view);
					initUI(layoutContent, true);
				}else{
					layoutContent.removeAllViews();
					// Nulling the adapter makes late callbacks from the old data source return
					// early instead of touching removed views.
					mAdapter = null;
					View view = View.inflate(getActivity(), R.layout.fragment_order_list_logout, null);
					layoutContent.addView(view);
					initUI(layoutContent, false);
				}
			}else{
				// Creates a fresh data source and shows the spinner while the existing list view
				// is kept.
				initData();
			}
		}
	}
	
	private void notifyAdatper(){
		if (mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserInfoUpdatedEventMainThread(UserInfoUpdatedEvent event){
		refreshUserInfo();
	}
	
	private void refreshUserInfo(){
		// A profile update only re-evaluates the empty-state views, and the flag still suppresses
		// the next onResume reload.
		hasBeenInit = true;
		updateUI();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		EventBus.getDefault().unregister(this);
	}
	
	public void setOnOrderClickedListener(OnOrderClickedListener myOnOrderClickedListener) {
		onOrderClickedListener = myOnOrderClickedListener;
	}
	
	public OnOrderClickedListener onOrderClickedListener;

	public interface OnOrderClickedListener{
		public void OnOrderClicked(int position);
	}

	private void checkGuide(Context context){
		// An empty value means the guide has not yet been dismissed on this device.
		String guideVer = IOUtils.getPreferenceValue("erp_order_list_guide_showed_v3.3");
		if (LangUtils.isEmpty(guideVer)){
			final List<CardErpOrder> orderList = mDataSource.getDataList();
			boolean bShow = false;
			
			// The guide appears only when the first order in the list is not expired; an empty
			// list never shows it.
			if (LangUtils.isNotEmpty(orderList)){
				CardErpOrder order = orderList.get(0);
				if (order.isExpired() == false){
					bShow = true;
				}
			}
			
			// Keeps a second overlay from being stacked while the previous one is still attached.
			if (bShow && (mGuideLayout == null || mGuideLayout.getParent() == null)){
				int id = 8755;
				int lineWidth = ViewUtils.rp(1);
				int orgWidth = ViewUtils.rp(330);
				int width = SysUtils.WIDTH - ViewUtils.rp(30);
				// Images are sized to width, and height keeps the 432:330 ratio. For example,
				// width 1020 gives 440640 / 330 = 1335 after integer division.
				int height = width * 432 / 330;
				int dWidth = ViewUtils.rp(3);
				// Offsets are laid out against a 330-unit width and scaled by zoom. If rp(n)
				// returned 2n on a 1080-pixel screen, width = 1020, orgWidth = 660, zoom ≈ 1.545,
				// gap = (int)(10 × 1.545) = 15 and topLineHeight = (int)(114 × 1.545) = 176.
				float zoom = (float)width / (float)orgWidth;
				int gap = (int)((float)ViewUtils.rp(5) * zoom);
				int topLineHeight = (int)((float)ViewUtils.rp(57) * zoom);
				
				final RelativeLayout guideLayout = new RelativeLayout(context);
				mGuideLayout = guideLayout;
				// A semi-transparent black layer covers the window, and a tap anywhere on it
				// dismisses the guide.
				guideLayout.setBackgroundColor(0xcc000000);
				guideLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						guideLayout.removeAllViews();
						ViewParent parent = guideLayout.getParent();
						if (parent != null){
							((ViewGroup)parent).removeView(guideLayout);
						}
						
						// The flag is written only when the overlay is tapped. Until then, every
						// reload that meets the conditions and finds no guide on screen builds it again.
						IOUtils.savePreferenceValue("erp_order_list_guide_showed_v3.3", "true");
					}
				});

				ImageView imgView1 = new ImageView(context);
				imgView1.setId(id++);
				imgView1.setImageResource(R.drawable.guide_myorder_page_1);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// Centres a block of the computed height vertically on the screen.
				params1.topMargin=(SysUtils.HEIGHT - height) / 2;
				guideLayout.addView(imgView1, params1);
				
				
				View topVLine = new View(context);
				topVLine.setId(id++);
				topVLine.setBackgroundColor(0xffffffff);
				RelativeLayout.LayoutParams paramslv1 = new RelativeLayout.LayoutParams(lineWidth, topLineHeight);
				paramslv1.addRule(RelativeLayout.BELOW, 8755);
				paramslv1.addRule(RelativeLayout.ALIGN_RIGHT, 8755);
				paramslv1.rightMargin = ViewUtils.rp(61);
				// The negative margin pulls the line up so it starts inside the bottom of image 1.
				paramslv1.topMargin = (int)((float)-ViewUtils.rp(13) * zoom);
				guideLayout.addView(topVLine, paramslv1);
				
				View topCircle = new View(context);
				topCircle.setId(id++);
				ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
	            shapeDrawable.getPaint().setColor(0xffffffff);
				topCircle.setBackgroundDrawable(shapeDrawable);
				RelativeLayout.LayoutParams paramsdt = new RelativeLayout.LayoutParams(dWidth, dWidth);
				paramsdt.addRule(RelativeLayout.BELOW, 8756);
				paramsdt.addRule(RelativeLayout.ALIGN_RIGHT, 8756);
				// This margin centres the wider dot on the line. With a 2 px line and a 6 px dot
				// it is -2, so both centres sit 1 px left of the line's right edge.
				paramsdt.rightMargin = -(dWidth-lineWidth)/2;
				guideLayout.addView(topCircle, paramsdt);
				
				
				ImageView imgView2 = new ImageView(context);
				imgView2.setId(id++);
				imgView2.setImageResource(R.drawable.guide_myorder_page_2);
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params2.addRule(RelativeLayout.BELOW, 8757);
				params2.topMargin=gap;
				guideLayout.addView(imgView2, params2);

				

				ImageView imgView3 = new ImageView(context);
				imgView3.setId(id++);
				imgView3.setImageResource(R.drawable.guide_myorder_page_3);
				RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params3.addRule(RelativeLayout.BELOW, 8758);
				// Leaves room for the gap, a dot and a line, matching the stack between images 1
				// and 2.
				params3.topMargin=gap + dWidth + topLineHeight;
				guideLayout.addView(imgView3, params3);
				

				View bottomVLine = new View(context);
				bottomVLine.setId(id++);
				bottomVLine.setBackgroundColor(0xffffffff);
				RelativeLayout.LayoutParams paramslv2 = new RelativeLayout.LayoutParams(lineWidth, topLineHeight);
				paramslv2.addRule(RelativeLayout.ALIGN_RIGHT, 8759);
				paramslv2.rightMargin = ViewUtils.rp(53);
				paramslv2.addRule(RelativeLayout.ABOVE, 8759);
				// The negative margin pushes the line's bottom edge below image 3's top by that
				// room plus 12 zoomed units. The whole line therefore lies inside image 3,
				// starting dWidth + gap + 12·zoom below its top.
				paramslv2.bottomMargin = (int)((float)-ViewUtils.rp(12) * zoom) - (dWidth + gap + topLineHeight);
				guideLayout.addView(bottomVLine, paramslv2);
				
				View bottomCircle = new View(context);
				bottomCircle.setId(id++);
				// Reuses the white oval drawable from the top dot.
				bottomCircle.setBackgroundDrawable(shapeDrawable);
				RelativeLayout.LayoutParams paramslc1 = new RelativeLayout.LayoutParams(dWidth, dWidth);
				paramslc1.addRule(RelativeLayout.ABOVE, 8760);
				paramslc1.addRule(RelativeLayout.ALIGN_RIGHT, 8760);
				paramslc1.rightMargin = -(dWidth-lineWidth)/2;
				guideLayout.addView(bottomCircle, paramslc1);
				
				// Attached to the activity window rather than layoutContent, so it covers the
				// whole screen and is not removed when refreshLogState empties the container.
				getActivity().getWindow().addContentView(guideLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
	}
}
