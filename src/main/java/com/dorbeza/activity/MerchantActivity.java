/*
 * Shows one merchant's profile screen: a header with logo, rating, address, facilities, follow
 * button and remaining-booking count, above a four-tab ViewPager of moments, booking, member and
 * membership-card fragments. onCreate injects the views and wires click and scroll listeners, then
 * reads the merchant id and start-tab flags from the intent extras and builds the pager. The
 * merchant data arrives later as an EventBus CardMerchantInfo event, requested once a fragment
 * posts FragmentAttachEvent. cardMerchantInfo and cardMerchantInfoID are the shared state read by
 * header refresh, sharing, calling, following and bind or unbind, and most of these return early
 * until the info has arrived. Follow, bind and unbind requests go out through CardDataManager, and
 * their outcomes return as further events that update the header or open other screens.
 */
package com.dorbeza.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.eventbus.FragmentAttachEvent;
import com.dorbeza.eventbus.WebFollowMerchantEvent;
import com.dorbeza.fragment.MerchantInfoBookFragment;
import com.dorbeza.fragment.MerchantInfoMemberFragment;
import com.dorbeza.fragment.MerchantInfoMomentsFragment;
import com.dorbeza.fragment.MerchantInfoMoreFragment;
import com.dorbeza.fragment.gym.GymMemberShipCardListFragment;
import com.dorbeza.manager.CardActivityManager;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardMerchantInfo;
import com.dorbeza.model.WebBindMerchant;
import com.dorbeza.model.WebTryBindMerchant;
import com.dorbeza.model.WebUnBindMerchant;
import com.dorbeza.model.request.BindGymRequestParam;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.MutiLayoutButton;
import com.dorbeza.view.RoundCachedImageView;
import com.dorbeza.view.StickySeparateNavLayout;
import com.dorbeza.view.TagFlowLayout;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MerchantActivity extends BaseActivity implements
		View.OnClickListener,  StickySeparateNavLayout.ScrollListener {

	/**
	 * Pager positions; the fragment list built in initViewpager must be added in this same order,
	 * and tab text index and indicator offset use the same numbering.
	 */
	private static final int INDEX_OF_MOMENTS_VIEW = 0;
	private static final int INDEX_OF_BOOK_VIEW = 1;
	private static final int INDEX_OF_MEMBER_VIEW = 2;
	private static final int INDEX_OF_MORE_VIEW = 3;
	/**
	 * Fixed page count used for the tab buttons, the indicator width, the adapter count and the
	 * initial list capacity.
	 */
	private static final int TAB_NUMBER = 4;
	
	private MerchantInfoMemberFragment mMemberFragment;
	private MerchantInfoBookFragment mBookFragment;
	/**
	 * Occupies the INDEX_OF_MORE_VIEW slot, so "more" in the constants and intent flags means this
	 * card-list page.
	 */
	private GymMemberShipCardListFragment mCardListFragment;
	private MerchantInfoMomentsFragment mMomentsFragment;
	private MerchantInfoMoreFragment mMoreFragment;
	@From(R.id.stick_nav_layout)
	private StickySeparateNavLayout stickySeparateNavLayout;
	// 底部导航条 -button 选项卡
	@From(R.id.button_choose_page)
	private MutiLayoutButton tabButton;
	@From(R.id.id_stickynavlayout_indicator)
	private RelativeLayout mTabLayout;
    @From(R.id.id_stickynavlayout_viewpager)
	private ViewPager mMerchantViewPager;

	/** 选项卡指示条 */
	@From(R.id.View_animation)
	private View animationView;
	@From(R.id.right_layout)
	private LinearLayout rightLayout;
	@From(R.id.center_title_text)
	private TextView centerTv;
	@From(R.id.left_layout)
	private LinearLayout leftLayout;
	@From(R.id.merchant_logo_layout)
	private RelativeLayout merchantLogoLayout;
	@From(R.id.merchant_detail_address)
	private TextView merchantAddress;
	@From(R.id.merchant_ratingbar)
	private RatingBar ratingBar;
	@From(R.id.merchant_name)
	private TextView merchantName;
	@From(R.id.merchant_grade)
	private TextView merchantGrade;
	@From(R.id.merchant_call)
	private ImageView merchantCall;
	@From(R.id.merchant_care)
	private TextView followBtn;
	@From(R.id.layout_title)
	private RelativeLayout layoutTitle;
	/**
	 * Injected from the same id as centerTv, so both fields refer to one title view.
	 */
	@From(R.id.center_title_text)
	private TextView tvTitle;
	@From(R.id.iv_merchant_logo)
	private RoundCachedImageView merchantLogo;
	@From(R.id.layout_facilities_container)
	private TagFlowLayout facilitiesLayout;
	@From(R.id.layout_times)
	private LinearLayout timesLayout;
	@From(R.id.tv_rest_times)
	private TextView tvRestTimes;
	@From(R.id.iv_times_1)
	private ImageView ivtimes1;
	@From(R.id.iv_times_2)
	private ImageView ivtimes2;
	@From(R.id.iv_times_3)
	private ImageView ivtimes3;

	/**
	 * Null until the first CardMerchantInfo event; click handlers and showTitle check it before
	 * using merchant fields.
	 */
	private CardMerchantInfo cardMerchantInfo;
	/**
	 * -1 means no id came in the extras; fetching requires a value above 0, and the bind/unbind
	 * item requires anything other than -1.
	 */
	private long cardMerchantInfoID = -1;
	private ShareHelper mShareHelper;
	/**
	 * Reset to false on every updateUI and passed to MerchantDetailActivity; it also picks which
	 * text is shown when no bookings remain.
	 */
	private boolean isCiKaSupportedByOneClass = false;

	// 底部滑动框
	private AlertDialog dlg;
	private TextView dlgTopView;
	private TextView dlgMiddleView;
	private TextView dlgCancleView;
	private String[] tabTitles = new String[4];
	private Date mSelectDate;
	private Date mSelectDateCoach;

	/**
	 * Views must be injected before initUI attaches listeners, and initData needs the injected
	 * pager and tab button, so the order of these three calls matters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant);
		InjectUtils.autoInject(this);
		initUI();
		initData();
	}

	/**
	 * Reads the extras, builds the pager, then chooses the start tab. When both flags are true,
	 * the book tab wins because it is set last.
	 */
	private void initData() {

		// Assumes the starting intent carries extras; getExtras() returns null otherwise and the
		// first get would throw.
		Bundle bundle = getIntent().getExtras();
		if (bundle.get("single_card_merchant_id") != null) {
			// Cast to Long, so the caller must put the id as a long extra.
			cardMerchantInfoID = (Long) bundle.get("single_card_merchant_id");
		}
		initViewpager(bundle);
		iniTabView();
		if (bundle.get("enter_merchant_for_buying") != null) {
			boolean enterBuyTab = bundle.getBoolean("enter_merchant_for_buying");
			if (enterBuyTab) {
				mMerchantViewPager.setCurrentItem(INDEX_OF_MORE_VIEW);
			}
		}
		if (bundle.get("go_to_book") != null) {
			boolean goToBook = bundle.getBoolean("go_to_book", false);
			if (goToBook) {
				mMerchantViewPager.setCurrentItem(INDEX_OF_BOOK_VIEW);
			}
		}
	}

	@Override
	protected boolean setTitleBarHidden() {
		return true;
	}

	private void initUI() {
		// 初始化视图透明度
		tvTitle.setAlpha(0);
		merchantAddress.setOnClickListener(this);
		rightLayout.setOnClickListener(this);
		leftLayout.setOnClickListener(this);
		merchantLogoLayout.setOnClickListener(this);
		merchantCall.setOnClickListener(this);
		followBtn.setOnClickListener(this);
		facilitiesLayout.setOnClickListener(this);
		tabButton.setOnClickListener(this);
        stickySeparateNavLayout.setOnScrollListener(this);
	}

	/**
	 * Fills the header from cardMerchantInfo, so it runs only from the merchant event once that
	 * field is set.
	 */
	private void updateUI() {
		merchantLogo.setDefaultImageResId(R.drawable.pic_merchant_default_loading);
		String imgUrl = cardMerchantInfo.getLogo();
		if (imgUrl != null) {
			if(imgUrl.equals(""))
			{
				merchantLogo.setDefaultImageResId(R.drawable.pic_merchant_default_loading);
			}
			merchantLogo.setImageUrl(imgUrl);
		} else
			merchantLogo.setImageResource(R.drawable.pic_merchant_default_loading);
		// Pattern "#.0" always prints one decimal, e.g. a rating of 4.56 becomes "4.6" and 3
		// becomes "3.0".
		NumberFormat floatFormat = new DecimalFormat("#.0");
		merchantGrade.setText(floatFormat.format(cardMerchantInfo.getRating()));
		ratingBar.setRating((float) cardMerchantInfo.getRating());
		merchantName.setText(cardMerchantInfo.getName());
		merchantAddress.setText(cardMerchantInfo.getLocation());
		setFollowState(cardMerchantInfo.isIs_followed());
		updateFacilitiesLayout(cardMerchantInfo.getFacility());
		tvTitle.setText(cardMerchantInfo.getName());

		// 更新剩余次数信息
		setCikaSupport(false);
		
	}
	/**
	 * Sets up the four tab labels, highlights tab 0 and sizes the sliding indicator to one tab
	 * width, e.g. a 1080 px screen gives 270 px.
	 */
	private void iniTabView()
	{

		tabButton.setNumOfButton(TAB_NUMBER);

		tabButton.setText(new String[]{
				getString(R.string.merchant_moments_pager_title),
				getString(R.string.merchant_book_pager_title),
				getString(R.string.merchant_member_pager_title),
				"会员卡"
		});
        // 默认选中第一个选项卡
        tabButton.setTextColorWithIndex(getResources().getColor(R.color.papaya_primary_color), 0);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) animationView.getLayoutParams();
        lp.width = SysUtils.WIDTH / TAB_NUMBER;
        animationView.setLayoutParams(lp);
	}

	/**
	 * Called during onCreate before the adapter is set, so getFragment returns null here and all
	 * four fragments are newly created; each shares the activity's extras as its arguments.
	 */
	private void initViewpager(Bundle args) {

		mBookFragment = (MerchantInfoBookFragment) getFragment(INDEX_OF_BOOK_VIEW);
		mCardListFragment = (GymMemberShipCardListFragment) getFragment(INDEX_OF_MORE_VIEW);
		mMomentsFragment = (MerchantInfoMomentsFragment) getFragment(INDEX_OF_MOMENTS_VIEW);
		mMemberFragment = (MerchantInfoMemberFragment) getFragment(INDEX_OF_MEMBER_VIEW);

		if (null == mBookFragment) {
			mBookFragment = new MerchantInfoBookFragment();
		}
		if (null == mMomentsFragment) {
			mMomentsFragment = new MerchantInfoMomentsFragment();
		}
		if (null == mMemberFragment) {
			mMemberFragment = new MerchantInfoMemberFragment();
		}
		if (null == mCardListFragment) {
			mCardListFragment = new GymMemberShipCardListFragment();
		}
		// Fragment参数传递
		mBookFragment.setArguments(args);
		mCardListFragment.setArguments(args);
		mMomentsFragment.setArguments(args);
		mMemberFragment.setArguments(args);

		ArrayList<Fragment> fragments = new ArrayList<>(TAB_NUMBER);
		fragments.add(mMomentsFragment);
		fragments.add(mBookFragment);
		fragments.add(mMemberFragment);
		fragments.add(mCardListFragment);

		tabTitles = getResources().getStringArray(R.array.merchant_tab_pager_tile);

        // A limit of 4 keeps every other page alive, so no fragment is destroyed when switching
        // tabs.
        mMerchantViewPager.setOffscreenPageLimit(4);
        mMerchantViewPager.setAdapter(new MerchantAdapter(fragments,
                getSupportFragmentManager()));
        mMerchantViewPager.setOnPageChangeListener(new MerchantPagerChangeListener());
        mMerchantViewPager.setCurrentItem(INDEX_OF_MOMENTS_VIEW);

	}

	/**
	 * Runs on the main thread because it writes to views; each new info object replaces the old
	 * one and redraws the whole header.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMerchantReceiveMainThread(CardMerchantInfo event) {
		cardMerchantInfo = event;
		updateUI();
	}

	/**
	 * Any fragment attaching triggers a fetch, so the merchant request can be sent more than once
	 * per screen.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFragmentAttachMainThread(FragmentAttachEvent event) {
		fetchMerchantInfo();
	}

	/**
	 * Only a successful result changes the button, and only once merchant info exists to hold the
	 * new state.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onWebFollowMerchantEventMainThread(WebFollowMerchantEvent event) {
		if (event.bResult) {
			if (cardMerchantInfo != null) {
				cardMerchantInfo.setIs_followed(event.isFollowed);
				setFollowState(cardMerchantInfo.isIs_followed());
			}
		}
	}

	/**
	 * Ignores events not flagged for this screen. Success and code 1 both open the card manager
	 * with a message bundle; code 2 opens the reason form and code 0 opens the card manager and
	 * closes this screen, but only while this activity is the active one.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onWebTryBindMerchantMainThread(WebTryBindMerchant event) {
		if (event.isInBindingMerchantActivity) {
			dismissLoadingDialog();

			Bundle bundle = new Bundle();
			bundle.putLong("try_binding_merchant_id", event.merchantID);
			if (event.bResult) {
				// 绑定成功
				bundle.putBoolean("try_binding_merchant_success", true);
				bundle.putString("try_binding_merchant_msg", getString(R.string.activity_binding_merchant_success));
				JumpCenter.Jump2Activity(this, GymCardManagerActivity.class, -1, bundle);
			} else if (event.code == 1) {
				bundle.putBoolean("try_binding_merchant_success", false);
				bundle.putString("try_binding_merchant_msg", event.msg);
				JumpCenter.Jump2Activity(this, GymCardManagerActivity.class, -1, bundle);
			} else if (event.code == 2) {
				// 打开绑定原因填写界面
				if (CardActivityManager.getActiveActivity() instanceof MerchantActivity) {
					bundle.putBoolean("bind_from_activity_merchant", true);
					JumpCenter.Jump2Activity(this, BindingReasonActivity.class, -1, bundle);
				}
			} else if (event.code == 0) {
                if (CardActivityManager.getActiveActivity() instanceof MerchantActivity) {
                    // 绑定失败
                    JumpCenter.Jump2Activity(this, GymCardManagerActivity.class, -1, null);
                    this.finish();
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)//实时更新绑定信息
	public void onWebBindMerchantMainThread(WebBindMerchant event) {
		LogUtils.d("v3030 BindingMemberInfoActivity onWebBindMerchantMainThread");
		if (event.bResult) {
			// 绑定成功
			ViewUtils.showSquareToast(getString(R.string.activity_binding_merchant_success), 0);
			cardMerchantInfo.setIsBinded(true);
		} else {
			// 绑定失败
			ViewUtils.showSquareToast(getString(R.string.activity_binding_merchant_fail), 0);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)//实时更新绑定信息
	public void onWebUnBindMerchantMainThread(WebUnBindMerchant event) {
		dismissLoadingDialog();
		LogUtils.d("v3030 MerchantActivity onWebUnBindMerchantMainThread");
		if (event.bResult) {
			// 反绑定成功
			ViewUtils.showSquareToast(getString(R.string.activity_unbinding_merchant_succ), 1);
			cardMerchantInfo.setIsBinded(false);
		} else {
			// 反绑定失败
			ViewUtils.showSquareToast(getString(R.string.activity_unbinding_merchant_fail), 1);
		}
	}

	/**
	 * Single handler for the header views, the tab bar and the three bottom-dialog rows; dialog
	 * rows are matched by identity against the fields set in showMerchantDialog.
	 */
	@Override
	public void onClick(View v) {
		if (v == rightLayout) {
			showMerchantDialog();
		} else if (v == leftLayout) {
			finish();
		} else if (v == merchantCall) {
			showCallsDialog();
		} else if (v == merchantLogoLayout) {
			if (null != cardMerchantInfo) {
				Bundle b = new Bundle();
				b.putLong("intent_card_merchant_id", cardMerchantInfoID);
				b.putBoolean("intent_card_merchant_cika_support", isCiKaSupportedByOneClass);
				b.putBoolean("merchant_bind_state", cardMerchantInfo.isBind());
				JumpCenter.Jump2Activity(this, MerchantDetailActivity.class, -1, b);
			}
		} else if (v == followBtn) {
			collectMerchant();
		} 
		else if(v == facilitiesLayout)
		{
			// 点击设施区域不做处理
		}
		else if(v.equals(tabButton) ) {
            //处理tab切换
			int index = tabButton.whichIsClick();
            mMerchantViewPager.setCurrentItem(index , true);
		}
		else if(v == merchantAddress) {
			goToOtherMap();
		}
		else if(v == dlgTopView)//分享
		{
			// Each share channel gets its own title and description from the merchant info; the
			// Weibo text joins title and description with a newline.
			if (null != cardMerchantInfo) 
			{
				dlg.dismiss();
				mShareHelper = new ShareHelper(MerchantActivity.this);
				mShareHelper.setWxFriendShareDec(cardMerchantInfo.getStrWeiXinTitle(), cardMerchantInfo.getStrWeiXinDesc());
	            mShareHelper.setWxAllShareDec(cardMerchantInfo.getStrPYQTitle(), cardMerchantInfo.getStrPYQDesc());
	            mShareHelper.setQQShareDec(cardMerchantInfo.getStrQQTitle(), cardMerchantInfo.getStrQQDesc());
	            mShareHelper.setWeiboShareDec(cardMerchantInfo.getStrWeiboTitle() + "\n" + cardMerchantInfo.getStrWeiboDesc());
	            mShareHelper.inviteMerchantOrClass(cardMerchantInfo.getStrQQUrl(),cardMerchantInfo.getStrWeiboUrl(),
						cardMerchantInfo.getStrWeiXinUrl(),cardMerchantInfo.getStrPYQUrl());
			}
		}
		else if(v == dlgMiddleView)//绑定/反绑定
		{
			// Requires a known id; a user who is not logged in is sent to phone confirmation
			// before any loading dialog appears.
			if (cardMerchantInfoID != -1) {
				dlg.dismiss();
				if (!CardSessionManager.getSessionManager().isLogin()) {
					JumpCenter.Jump2Activity(this, PhoneConfirmActivity.class, -1, null);
					return;
				}
				showLoadingDialog();
				// The cached bind state decides the action, matching the label chosen when the
				// dialog was built.
				if (cardMerchantInfo.isBind()) {//反绑定
					unbindMerchant();
				} else {
					createBindGymRequestParam(cardMerchantInfoID);
					CardDataManager.tryBindMerchant(cardMerchantInfoID, true);
				}
			}
		}
		else if(v == dlgCancleView)//取消
		{
			dlg.dismiss();
		}
	}
	
	
	/**
	 * Remembers the last title visibility so alpha is changed only when the scroll listener
	 * reports a different state.
	 */
	boolean isShowTitle = false;
	@Override
	public void showTitle(boolean isSHow) {
		if(null != cardMerchantInfo && (isShowTitle != isSHow))
		{
			isShowTitle = isSHow;
			tvTitle.setAlpha(isShowTitle ? 1 : 0);
		}
	}
	
	/**
	 * Returns null while the pager has no adapter, otherwise looks up a fragment already held by
	 * the fragment manager.
	 */
	private Fragment getFragment(int index)
	{
		return ((null!=mMerchantViewPager) && (null!=mMerchantViewPager.getAdapter())) ? getFragmentCache(index) : null;
	}
	
	private Fragment getFragmentCache(int index) 
	{
		// The tag is a fixed prefix followed by the page index.
		return getSupportFragmentManager().findFragmentByTag("android:switcher2131624529:" + index);
	}
	
	/**
	 * 跳转到其他地图应用
	 */
	private void goToOtherMap(){
		// Hands the merchant's coordinates, address and name to the shared map-chooser dialog.
		if (null == cardMerchantInfo) {
			return;
		}
		CustomDialogHelper.goToOtherMap(cardMerchantInfo.getLocationCoordinate2D(),cardMerchantInfo.getLocation(), 
				cardMerchantInfo.getName(), this);
	}

	/**
	 * Builds a bottom-anchored menu with share, bind/unbind and cancel rows; each call creates a
	 * new dialog and replaces dlg and the three row fields that onClick compares against.
	 */
	private void showMerchantDialog() {
		if (null == cardMerchantInfo) {
			return;
		}
		dlg = new AlertDialog.Builder(this,R.style.BkgAlphaBlackDialog).create();
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
		int screenWidth = SysUtils.WIDTH;
		// The window is widened to the screen width only when the stored width is positive;
		// otherwise the default size is kept.
		if(screenWidth > 0){
			dlg.getWindow().setLayout(screenWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		Window window = dlg.getWindow();
		window.setGravity(Gravity.BOTTOM);
		// Content is set after show(), and the rows are then looked up from this layout.
		window.setContentView(R.layout.dialog_bottom_commen_view);

		dlgTopView = (TextView) ViewUtils.find(window, R.id.ui_dialog_top);
		dlgMiddleView = (TextView) ViewUtils.find(window, R.id.ui_dialog_middle);
		dlgCancleView = (TextView) ViewUtils.find(window, R.id.ui_dialog_cancle);

		dlgTopView.setText(getString(R.string.merchant_activity_dialog_share));
		dlgMiddleView.setText(cardMerchantInfo.isBind() ?
				getString(R.string.activity_gym_card_manager_bottom_unbind)  :
				getString(R.string.merchant_activity_dialog_binding));
		dlgCancleView.setText(getString(R.string.merchant_activity_dialog_cancel));
		dlgTopView.setOnClickListener(this);
		dlgMiddleView.setOnClickListener(this);
		dlgCancleView.setOnClickListener(this);
	}

	/**
	 * 展示电话框
	 */
	private void showCallsDialog() {
		if (null == cardMerchantInfo) {
			return;
		}
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.merchant_choose_call_dialog_title));
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		String phoneString = cardMerchantInfo.getPhone();
		if (LangUtils.isNotEmpty(phoneString)) {
			String[] phoneArrays = LangUtils.getPhone(phoneString);
			if (null != phoneArrays && phoneArrays.length > 0) {
				int l = phoneArrays.length;
				for (int i = 0; i < l; ++i) {
					// Blank entries are skipped, so if every entry is blank the dialog appears
					// with only its title.
					if(phoneArrays[i].trim().length() == 0)
					{
						continue;
					}
					final TextView tv = new TextView(this);
					ViewGroup.LayoutParams layoutUpper = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutUpper.height = ViewUtils.rp(45);
					tv.setLayoutParams(layoutUpper);
					tv.setGravity(Gravity.CENTER);
					tv.setText(phoneArrays[i]);
					tv.setTextSize(18);
					tv.setTextColor(
							getResources().getColor(R.color.text_color_gray_black));
					// 下边界
					View v = new View(this);
					ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					layout.height = 1;
					v.setBackgroundColor(
							getResources().getColor(R.color.line_gray));
					v.setLayoutParams(layout);
					tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// ACTION_DIAL opens the dialer with the number filled in rather than
							// placing the call.
							Intent intent = new Intent(
									Intent.ACTION_DIAL,
									Uri.parse("tel:" + tv.getText().toString()));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
					// 把它加入布局中
					linearLayout.addView(v);
					linearLayout.addView(tv);
				}
				builder.setView(linearLayout);
				builder.show();
			} else {
				Toast.makeText(this,
						getString(R.string.merchant_choose_call_dialog_empty),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Confirmation before unfollowing; only the confirm button sends the request, and the id is
	 * taken from the cardMerchantInfo field.
	 */
	private void showCancelFavorDlg(final CardMerchantInfo cardMerchant) {
		CustomDialog.Builder b = new CustomDialog.Builder(this)
				.setPositiveButton(R.string.order_cancel_cancelled, null)
				.setNegativeButton(R.string.order_cancel_confirm,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								CardDataManager.uploadUnFollowMerchant(cardMerchantInfo.getId());//取消收藏商家
							}
						});
		
		CustomDialog d = b.create();
		d.setMessage(getString(R.string.cancel_favor_confirm));
		d.show();
	}

	/**
	 * Switches the follow button between followed style (icon, dark text) and unfollowed style (no
	 * icon, orange text and border).
	 */
	private void setFollowState(boolean followState) {
		if (null != followBtn) {
			if (followState) {
				followBtn.setText(R.string.is_favored);
				Drawable drawable = getResources().getDrawable(
						R.drawable.icon_followed_drawable_left);
				// setCompoundDrawables draws using the drawable's bounds, so they are set to its
				// minimum size first.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				followBtn.setCompoundDrawables(drawable, null, null, null);
				followBtn.setCompoundDrawablePadding(5);
				followBtn.setTextColor(getResources().getColor(
						R.color.dark_shadow));
				followBtn
						.setBackgroundResource(R.drawable.item_white_pressed_gray_bkg);
			} else {
				followBtn.setText(R.string.add_favor);
				followBtn.setCompoundDrawables(null, null, null, null);
				followBtn.setTextColor(getResources().getColorStateList(R.color.btn_orange_text));
				followBtn
						.setBackgroundResource(R.drawable.corners_white_stroke_orange);
			}
		}
	}

	/**
	 * 设置是否支持次卡，并更新剩余次数信息
	 * @param bState
	 *            是否支持次卡
	 */
	public void setCikaSupport(boolean bState){
		this.isCiKaSupportedByOneClass = bState;
		updateRemainingInfo();
	}

	/**
	 * 更新剩余次数信息
	 */
	private void updateRemainingInfo() {
		if(cardMerchantInfo.getSpecialCategory() == 1){// 特殊类别商家不显示剩余次数
			timesLayout.setVisibility(View.GONE);
			tvRestTimes.setText("");
		}else if(cardMerchantInfo.getRestrictType() != 0){//次卡提示
			timesLayout.setVisibility(View.GONE);
			tvRestTimes.setText(getString(R.string.merchant_remain_times_cika_tip));
		}else{//更新剩余次数
			timesLayout.setVisibility(View.VISIBLE);

			//剩余次数 = 3 - 已下预约数
			int remainingNum = 3 - cardMerchantInfo.getOrder_count();

			//限制在0到3之间
			if(remainingNum < 0){
				remainingNum = 0;
			}
			if(remainingNum > 3){
				remainingNum = 3;
			}

			// All three icons are reset first so only the cases below need to mark checked-out
			// ones.
			ivtimes1.setImageResource(R.drawable.pic_check_in);
			ivtimes2.setImageResource(R.drawable.pic_check_in);
			ivtimes3.setImageResource(R.drawable.pic_check_in);

			switch (remainingNum) {
			case 0:
                // 支持次卡时显示不同提示
				if(isCiKaSupportedByOneClass){
					tvRestTimes.setText(getString(R.string.tmp_order_times_support_cika));
				} else {
                    tvRestTimes.setText(getString(R.string.tmp_order_times));
				}
				break;
			case 1:
				ivtimes3.setImageResource(R.drawable.pic_check_out);
				tvRestTimes.setText(getString(R.string.merchant_remain_times_1));
				break;
			case 2:
				ivtimes2.setImageResource(R.drawable.pic_check_out);
				ivtimes3.setImageResource(R.drawable.pic_check_out);
				tvRestTimes.setText(getString(R.string.merchant_remain_times_2));
				break;
			case 3:
				ivtimes1.setImageResource(R.drawable.pic_check_out);
				ivtimes2.setImageResource(R.drawable.pic_check_out);
				ivtimes3.setImageResource(R.drawable.pic_check_out);
				tvRestTimes.setText(getString(R.string.merchant_remain_times_3));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Rebuilds the facility icon strip from scratch and hides it when the list is empty or no
	 * facility is provided.
	 */
	private void updateFacilitiesLayout(List<CardMerchantInfo.CardFacility> facilitiesTypeArray) {

		if (null == facilitiesLayout) {
			return;
		}
		facilitiesLayout.removeAllViews();
		if (LangUtils.isEmpty(facilitiesTypeArray)) {
			facilitiesLayout.setVisibility(View.GONE);
			return;
		}
		List<CardMerchantInfo.CardFacility> facilitiesProvided = new ArrayList<CardMerchantInfo.CardFacility>();
		// Only facilities flagged as provided are shown.
		for(CardMerchantInfo.CardFacility ft:facilitiesTypeArray)
		{
			if(ft.isProvide())
			{
				facilitiesProvided.add(ft);
			}
		}
		if(LangUtils.isEmpty(facilitiesProvided))
		{
			facilitiesLayout.setVisibility(View.GONE);
			return;
		}	
		facilitiesLayout.setVisibility(View.VISIBLE);
		
		for (int i = 0; i < facilitiesProvided.size(); i++)
		{
			LinearLayout itemLayout = new LinearLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			itemLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			itemLayout.setPadding(ViewUtils.rp(10), 0, 0, 0);

			ImageView ivLogo = new ImageView(this);
			// The icon resource is resolved from the facility name through
			// MerchantFacilitiesActivity.
			ivLogo.setImageResource(MerchantFacilitiesActivity
					.getLogoResID(facilitiesProvided.get(i).getName()));
			ivLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			itemLayout.addView(ivLogo, ViewUtils.rp(13), ViewUtils.rp(13));

			facilitiesLayout.addView(itemLayout, params);
		}
	}

	/**
	 * Requests merchant info only for a positive id and only when the session is not offline; the
	 * answer arrives as the CardMerchantInfo event.
	 */
	private void fetchMerchantInfo() {
		if (cardMerchantInfoID > 0) {
			if (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine) {
				ViewUtils.showToast(getString(R.string.no_network_warn), 0);
				return;
			}
			showLoadingDialog();
			CardDataManager.fetchMerchantInfo(cardMerchantInfoID);
		}
	}

	/**
	 * 实现商家收藏
	 */
	private void collectMerchant() {
		//登录收藏/取消收藏商家
		if (cardMerchantInfo != null) {
			// Requires a logged-in session; following is sent at once, while unfollowing goes
			// through a confirmation dialog first.
			if (CardSessionManager.getSessionManager().getSessionStatus() == CardSessionManager.SessionStatus.Login) {
				if (!cardMerchantInfo.isIs_followed()) {
					CardDataManager.uploadFollowMerchant(cardMerchantInfo.getId());
				} else {
					showCancelFavorDlg(cardMerchantInfo);
				}
			} else {
				JumpCenter.Jump2Activity(this, PhoneConfirmActivity.class, -1, null);
			}
		}
	}

	/**
	 * 反绑定商家
	 */
	private void unbindMerchant() {
		// The unbind call takes an array, so the single id is wrapped.
		long[] merchantIDs = {cardMerchantInfoID};
		CardDataManager.unBindMerchants(merchantIDs);
	}

	@Override
	protected void onResponseSuccess(UrlRequest request, BaseResponseData data) {
		super.onResponseSuccess(request, data);
	}

	@Override
	public void onResponseError(UrlRequest request, int statusCode) {
		super.onResponseError(request, statusCode);
	}

	@Override
	protected void onNetError(UrlRequest request, int code) {
		super.onNetError(request, code);
	}


    private BindGymRequestParam createBindGymRequestParam(long gymId) {
        BindGymRequestParam param = new BindGymRequestParam();
        param.gymId = gymId;
        return param;
    }

    public static class GymDetailPageParam extends BasePageParam {
        public long gymId;
        public boolean isBinded;
	}

	/**
	 * Serves the prebuilt fragment list; getCount returns the constant, so the list must hold
	 * exactly four fragments.
	 */
	private class MerchantAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> _fragments;

		public MerchantAdapter(ArrayList<Fragment> fragments,
							   FragmentManager fm) {
			super(fm);
			_fragments = fragments;
			notifyDataSetChanged();
		}
        @Override
        public int getCount() {
            return TAB_NUMBER;
        }

        @Override
        public Fragment getItem(int position) {
            return _fragments == null ? null : _fragments.get(position);
        }

	}

    /**
     * Moves the indicator with the swipe and recolours the selected tab text.
     */
    private class MerchantPagerChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Tab width and layout params are captured when the listener is built, so later size
         * changes are not picked up.
         */
        int offset = SysUtils.WIDTH / TAB_NUMBER;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animationView.getLayoutParams();

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int start = position * offset;
            // Margin is the page start plus the swiped fraction, e.g. offset 270, position 1 and
            // offset 0.5 give 270 + 135 = 405 px.
            params.leftMargin = (int) (start + offset * positionOffset);
            animationView.setLayoutParams(params);
        }

        @Override
        public void onPageSelected(int position) {
            tabButton.setTextColorWithIndex(getResources().getColor(R.color.papaya_primary_color), position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
