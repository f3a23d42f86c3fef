/*
 * Shows the user's orders as two or three swipeable list pages under a row of tappable titles, and
 * may open a success dialog chosen by the launching intent's extras. onCreate binds the titles,
 * builds the pages, selects the page named by the "card_type" extra, then checks the extras for
 * dialogs. The field cardType is the shared selected index: title taps, page swipes and the extra
 * all write it, and updateTitle moves the pager and restyles the titles to match it. The third
 * title and page appear only when CardManager.isSpecialMerchantOnline() returns true.
 */
package com.dorbeza.activity.pay;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.activity.circle.MessagePostActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.dialog.WebViewDialogHelper;
import com.dorbeza.fragment.order.FragmentOrderListMerchant;
import com.dorbeza.fragment.order.FragmentOrderListXX;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.CardOrder;
import com.dorbeza.model.event.FitDataTodayRefreshEvent;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ShowNickNameDlgHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class OrderListActivity extends BaseActivity{
	
	private static final int INDEX_OF_XX = 0;
	private static final int INDEX_OF_MERCHANT = 1;
	/**
	 * Position of the special-course page; a third page is added only when TAB_NUM is greater than
	 * this index.
	 */
	private static final int INDEX_OF_SPECIAL = 2;

	@From(R.id.left_layout)
	private LinearLayout leftLayout;
	@From(R.id.tv_xx_title)
	private TextView xxTitle;
	@From(R.id.tv_merchant_title)
	private TextView merchantTitle;
	@From(R.id.tv_special_title)
	private TextView specialTitle;
	
	//特殊课程的外框
	@From(R.id.layout_title_special_text)
	private RelativeLayout specialLayout;
	
	@From(R.id.order_viewpager)
	private ViewPager viewPager;
	
	/**
	 * Static, so the value set by the latest initViewPager call is shared by every instance of
	 * this activity: 3 when the special page exists, otherwise 2.
	 */
	private static int TAB_NUM = 2;
	/**
	 * Selected page and highlighted title: 0 ordinary course orders, 1 merchant orders, 2
	 * special-course orders.
	 */
	private int cardType = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		initUI();
		// Must run before initData, because updateTitle calls viewPager.setCurrentItem, and a
		// ViewPager without an adapter ignores that call.
		initViewPager();
		initData();
		
		// Runs after the pages are built, so any dialog opens over the list that is already
		// selected.
		showScanOrOrderSuccessDlg(getIntent());
	}

	private void initData(){
		Bundle b = getIntent().getExtras();
		if(b != null){
			// A missing extra or missing key keeps the first page.
			cardType = b.getInt("card_type",0);
		}
		
		updateTitle();
	}
	
	/**
	 * Builds the pages, adding the special-course page only when its tab is shown, reusing
	 * restored fragments when present. All receive the launching intent's extras as arguments.
	 */
	private void initViewPager(){
		// After the activity is recreated, FragmentManager restores pager fragments under their
		// adapter tags, and FragmentPagerAdapter reuses those instead of calling getItem; reusing
		// them here keeps the list and the shown fragments the same objects.
		Fragment fragment = getFragmentCache(0);
		FragmentOrderListXX xxFragment = null;
		if(fragment != null && fragment instanceof FragmentOrderListXX){
			xxFragment = (FragmentOrderListXX)fragment;
		}
		// Unlike the other two, the restored merchant fragment is reused without a type check.
		Fragment mrtFragment = getFragmentCache(1);
		Fragment specialCache = getFragmentCache(INDEX_OF_SPECIAL);
		FragmentOrderListXX specialFragment = null;
		if(specialCache instanceof FragmentOrderListXX){
			specialFragment = (FragmentOrderListXX)specialCache;
		}
		// Decided per build of the pager; initUI makes the same check to show or hide the special
		// title.
		TAB_NUM = CardManager.isSpecialMerchantOnline() ? 3 : 2;
		
		if(xxFragment == null){
			xxFragment = new FragmentOrderListXX();
			// 普通课程订单
			xxFragment.setSpecialMode(false);
		}
		if(mrtFragment == null){
			mrtFragment = new FragmentOrderListMerchant();
		}
		
		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>(TAB_NUM);
		fragmentList.add(xxFragment);
		xxFragment.setArguments(getIntent().getExtras());
		
	    fragmentList.add(mrtFragment);
	    mrtFragment.setArguments(getIntent().getExtras());
	    
	    if(TAB_NUM > INDEX_OF_SPECIAL){
	    	if(specialFragment == null){
	    		specialFragment = new FragmentOrderListXX();
	    		specialFragment.setSpecialMode(true);
	    	}
	    	fragmentList.add(specialFragment);
	    	specialFragment.setArguments(getIntent().getExtras());
	    }
		
	    // Keeping TAB_NUM pages offscreen holds all lists alive, so switching tabs does not
	    // rebuild them.
	    viewPager.setOffscreenPageLimit(TAB_NUM);
	    viewPager.setAdapter(new OrderPagerAdapter(fragmentList , getSupportFragmentManager()));
	    // Swiping updates cardType so the titles follow the page; the setCurrentItem inside
	    // updateTitle then targets the page already shown.
	    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			public void onPageScrollStateChanged(int state) {
			}
			public void onPageSelected(int position) {
				cardType = position;
				updateTitle();
			}
		});
	}
	
	private void initUI(){
		// GONE rather than INVISIBLE, so the remaining two titles take up the row when there is no
		// special page.
		specialLayout.setVisibility(CardManager.isSpecialMerchantOnline() ? View.VISIBLE : View.GONE);
		
		xxTitle.setOnClickListener(this);
		merchantTitle.setOnClickListener(this);
		specialTitle.setOnClickListener(this);
		leftLayout.setOnClickListener(this);
	}
	
	/**
	 * The selected title turns white at size 17 and the other two use the normal tab color at size
	 * 16; a cardType outside 0 to 2 moves the pager but leaves every title style unchanged.
	 */
	private void updateTitle(){
		viewPager.setCurrentItem(cardType);
		if(cardType == 0){
			xxTitle.setTextColor(getResources().getColor(R.color.white));
			xxTitle.setTextSize(17);
			merchantTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
			merchantTitle.setTextSize(16);
			specialTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
			specialTitle.setTextSize(16);
		}else if(cardType == 1){
			merchantTitle.setTextColor(getResources().getColor(R.color.white));
			merchantTitle.setTextSize(17);
			xxTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
			xxTitle.setTextSize(16);
			specialTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
			specialTitle.setTextSize(16);
		}else if(cardType == 2){
			merchantTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
			merchantTitle.setTextSize(16);
			xxTitle.setTextColor(getResources().getColor(R.color.tab_circle_title_normal_color));
			xxTitle.setTextSize(16);
			specialTitle.setTextColor(getResources().getColor(R.color.white));
			specialTitle.setTextSize(17);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each title tap sets its page index and goes through updateTitle, which fires
		// onPageSelected with that same index.
		if(v ==xxTitle){
			cardType = 0;
			updateTitle();
		}else if(v ==specialTitle){
			cardType = 2;
			updateTitle();
		}else if(v ==merchantTitle){
			cardType = 1;
			updateTitle();
		}else if(v ==leftLayout){
			onBackPressed();
		}
	}
	
	
	/**
	 * Serves pages from a fixed list by position; getItem is called only for positions that have
	 * no fragment under their tag yet.
	 */
	private class OrderPagerAdapter extends FragmentPagerAdapter{        
        private ArrayList<Fragment> _fragments;
            
        public OrderPagerAdapter(ArrayList<Fragment> fragments, FragmentManager fm) {
             super(fm);
             _fragments = fragments;
        }
 
        @Override
       public Fragment getItem(int position) {
        	return _fragments == null ? null : _fragments.get(position);
       }
            
        @Override
        public int getCount() {
            return _fragments == null ? 0 : _fragments.size();
        }
    }
	
	
	/**
	 * Rebuilds the tag FragmentPagerAdapter gives its fragments, "android:switcher:" plus the
	 * pager view id plus the item id, which by default equals the position; e.g. position 1 finds
	 * the restored merchant page.
	 */
	private Fragment getFragmentCache(int position){
		return getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.order_viewpager + ":" + position);
	}
	
	
	/**
	 * Runs two independent checks, so a scan-success dialog and an order-success dialog can both
	 * open from one set of extras.
	 */
	private void showScanOrOrderSuccessDlg(Intent intent){
		if(intent != null){
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				boolean registerSucc = bundle.getBoolean("register_succ_code",false);
				if(registerSucc){
					// The scan branch needs both the success flag and a non-null serialized order;
					// otherwise no scan dialog opens and no refresh event is posted.
					final CardOrder currentOrder = (CardOrder) bundle.getSerializable("qr_code_order");
					if(currentOrder != null){
						String alert_html = bundle.getString("xx_course_alert_html");
						String alert_proportion = bundle.getString("xx_course_aldert_proportion");
						// Server-provided HTML, when present, replaces the built-in scan dialog;
						// the ratio string is passed to the helper unchanged.
						if(LangUtils.isNotEmpty(alert_html)){
							WebViewDialogHelper wvd = new WebViewDialogHelper(this);
							wvd.setLoadData(alert_html);
							wvd.setLenWidthRatio(alert_proportion);
							wvd.showWebViewDialog();
						}else {
							showScanSuccessDialog(currentOrder);
						}
						// 更新本地的签到数据
						ViewUtils.runInHandlerThread(new Runnable() {
							public void run() {
								//发布事件，更新UI
								EventBus.getDefault().post(new FitDataTodayRefreshEvent());
							}
						});
					}
				}
				
				// 单次课程的处理
				if(bundle.getBoolean("from_single_order",false)){
					// 来自单次班课或者私教
					String courseName = bundle.getString("buy_course_name","");
					boolean isPersonalCourse = bundle.getBoolean("is_buy_personal_course",false);
					showBuySingleSuccessDialog(courseName, isPersonalCourse);
				}else if(bundle.getBoolean("order_confirm_successful",false)){
					// 来自普通团课订单
					int orderID = bundle.getInt("xx_order_id");
					int courseType  = bundle.getInt("xx_course_type");
					String gymName = bundle.getString("xx_gym_name");
					int gymID = bundle.getInt("xx_gym_id");
					String tip = bundle.getString("xx_order_success_tip");
					
					String alert_html = bundle.getString("xx_course_alert_html");
					String alert_proportion = bundle.getString("xx_course_aldert_proportion");
					if(LangUtils.isEmpty(alert_html)){
						showOrderSuccessDialog(orderID,courseType,gymName,gymID,tip);
					}else {
						WebViewDialogHelper wvd = new WebViewDialogHelper(this);
						wvd.setLoadData(alert_html);
						wvd.setLenWidthRatio(alert_proportion);
						wvd.showWebViewDialog();
					}
				}
			}
		}
	}
	
	/**
	 * Shows nothing unless both ids are non-negative and the gym name and tip are non-empty.
	 */
	private void showOrderSuccessDialog(final int orderID, final int courseType, final String gymName, final int gymID, String mateMsg){
		if(orderID >= 0 && gymID >= 0 && !LangUtils.isEmpty(gymName) && !LangUtils.isEmpty(mateMsg)){
			AlertDialog dlg = new AlertDialog.Builder(OrderListActivity.this,R.style.RoundCornerDialog).create();
			// The dialog is shown before its window content and size are set, so the inflated
			// layout replaces the window's default AlertDialog content.
			dlg.show();
			dlg.setCanceledOnTouchOutside(true);
			Window window = dlg.getWindow();
			View contentView = LayoutInflater.from(OrderListActivity.this).inflate(R.layout.order_success_dialog, null);
			window.setContentView(contentView);
			final TextView shareButton = (TextView)contentView.findViewById(R.id.btn_share);
			final TextView shareTip = (TextView)contentView.findViewById(R.id.btn_share_tip);
			shareTip.setText(mateMsg);
			ImageView closeView = (ImageView)contentView.findViewById(R.id.iv_close);
			// Width is the screen width from SysUtils.WIDTH less 40 scaled units; height is fixed
			// at 300 scaled units.
			dlg.getWindow().setLayout(SysUtils.WIDTH -ViewUtils.rp(40), ViewUtils.rp(300));
			window.setGravity(Gravity.CENTER);
			shareButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// A user without a nickname is first asked for one, with the gym and order
					// details passed along; otherwise the message composer opens. Either way this
					// dialog closes.
					if(LangUtils.isEmpty(CardManager.getCardUser().getNickname())){
						ShowNickNameDlgHelper showNickNameDlgHelper = new ShowNickNameDlgHelper(OrderListActivity.this);
						showNickNameDlgHelper.showNicknameDialog(gymID, gymName,orderID,courseType,0);
					}else {
						Bundle bundle = new Bundle();
						// Type 0 marks a post about a confirmed group-course order; the scan
						// dialog sends 1 under the same keys.
						bundle.putInt("msy_type", 0);
						bundle.putLong("msg_gym_id", gymID);
						bundle.putString("msg_gym_name", gymName);
						bundle.putInt("msg_order_id", orderID);
						bundle.putInt("msg_course_type", courseType);
						JumpCenter.Jump2Activity(OrderListActivity.this, MessagePostActivity.class,-1, bundle);
					}
					dlg.cancel();
				}
			});
			closeView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dlg.cancel();
				}
			});
		}
	}
	
	/**
	 * Shows nothing when the course name is empty; only the confirm button closes it, since
	 * outside touches are ignored.
	 */
	private void showBuySingleSuccessDialog(final String courseName, final boolean isPersonalCourse) {
		if (!LangUtils.isEmpty(courseName)) {
			AlertDialog dlg = new AlertDialog.Builder(OrderListActivity.this,R.style.RoundCornerDialog).create();
			dlg.show();
			dlg.setCanceledOnTouchOutside(false);
			// A fixed 290 scaled units, not the screen width; the layout is set only when the
			// conversion gives a positive size.
			int screenWidth = ViewUtils.rp(290);
			if(screenWidth > 0){
				dlg.getWindow().setLayout(screenWidth, LayoutParams.WRAP_CONTENT);
			}
			Window window = dlg.getWindow();
			View view = View.inflate(OrderListActivity.this, R.layout.dialog_buy_single_succ, null);
			TextView tvDesc = ViewUtils.find(view, R.id.tvDesc);
			// Fills the tip with the course name and the personal-coach title or the single-course
			// title, chosen by isPersonalCourse.
			tvDesc.setText(getString(R.string.buy_single_success_tip, courseName,isPersonalCourse ? getString(R.string.personal_coach_course_title): getString(R.string.single_course_title)));
			window.setContentView(view);
			window.setGravity(Gravity.CENTER);
			
			Button btnConfirm = (Button)window.findViewById(R.id.button_positive);
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.cancel();
				}
			});
		}
		
	}
	
	/**
	 * Same layout flow as showOrderSuccessDialog, but the share data comes from the scanned
	 * CardOrder and the message type is 1.
	 */
	private void showScanSuccessDialog(final CardOrder currentOrder){
		AlertDialog dlg = new AlertDialog.Builder(OrderListActivity.this,R.style.RoundCornerDialog).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);
		Window window = dlg.getWindow();
		View contentView = LayoutInflater.from(OrderListActivity.this).inflate(R.layout.scan_success_dialog, null);
		window.setContentView(contentView);
		final TextView shareButton = (TextView)contentView.findViewById(R.id.btn_share);
		ImageView closeView = (ImageView)contentView.findViewById(R.id.iv_close);
		dlg.getWindow().setLayout(SysUtils.WIDTH -ViewUtils.rp(40), ViewUtils.rp(300));
		window.setGravity(Gravity.CENTER);
		shareButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(currentOrder != null){
					if(LangUtils.isEmpty(CardManager.getCardUser().getNickname())){
						ShowNickNameDlgHelper showNickNameDlgHelper = new ShowNickNameDlgHelper(OrderListActivity.this);
						showNickNameDlgHelper.showNicknameDialog(currentOrder,1);
					}else {
						Bundle bundle = new Bundle();
						bundle.putInt("msy_type", 1);
						bundle.putLong("msg_gym_id", currentOrder.getMerchantID());
						bundle.putString("msg_gym_name", currentOrder.getMerchantName());
						// The order id is cast to int to fit the int extra read under
						// "msg_order_id".
						bundle.putInt("msg_order_id", (int)currentOrder.getOrderID());
						bundle.putInt("msg_course_type", currentOrder.getClassType());
						JumpCenter.Jump2Activity(OrderListActivity.this, MessagePostActivity.class,-1, bundle);
					}
				}
				dlg.cancel();
			}
		});
		closeView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}	
}
