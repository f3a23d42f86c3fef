/*
 * Shows one gym merchant's detail page. It reads the merchant ID and binding flag from the
 * launching intent and fetches the merchant through CardDataManager. It then fills the photo
 * pager, name, location, summary, facility tags, phone rows and a short comment preview, which it
 * fetches separately with UrlRequest. A bottom dialog opened from the title bar offers share, bind
 * or unbind, and cancel; bind and unbind go out through CardDataManager, and their outcomes return
 * as EventBus events handled on the main thread, which update isBind. Scrolling fades the overlaid
 * title bar in, and paging through the photos slides a progress strip; the activity registers with
 * EventBus in onCreate and unregisters in onDestroy.
 */
package com.dorbeza.activity.gym;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.PhotoViewPagerActivity;
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.activity.circle.CommentListActivity;
import com.dorbeza.adapter.CommentPicturesAdapter;
import com.dorbeza.adapter.MerchantPagerAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardComment;
import com.dorbeza.model.CardMerchant;
import com.dorbeza.model.WebBindMerchant;
import com.dorbeza.model.WebTryBindMerchant;
import com.dorbeza.model.WebUnBindMerchant;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.CollapsibleBlueTextView;
import com.dorbeza.view.CollapsibleTextViewMerchant;
import com.dorbeza.view.NoScrollGridView;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.view.ScrollViewX;
import com.dorbeza.view.TagFlowLayout;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onClick serves every view that registers this activity as its click listener, and
 * onScrollChanged receives the ScrollViewX scroll positions.
 */
public class MerchantDetailActivity extends BaseActivity implements ScrollViewX.OnScrollViewListener{
	
	/**
	 * Read from the intent_card_merchant_cika_support extra in initData; it stays false when the
	 * extra is absent.
	 */
	private boolean isCiKaSupportedByOneClass = false;
	/**
	 * 场馆信息
	 */
	private CardMerchant mCardMerchant;
	
	/**
	 * 场馆ID
	 */
	private long mCardMerchantID = -1; 
	
	private ScrollViewX scrollLayout;
	private LinearLayout callLayout;
	private LinearLayout leftLayout;
	private RelativeLayout layoutTitle;
	private TextView tvTitle;
	private ImageView rightTitleTv;
	
	/**
	 * Photo URLs, the same list instance handed to mImgAdapter; updateUI appends the merchant's
	 * pictures to it, and both the progress strip width and the page counter divide by its size.
	 */
	private List<String> imageUrls;
	private MerchantPagerAdapter mImgAdapter;
	/**
	 * 动画进度条
	 */
	private View animationProBar;
	
	/**
	 * 广告图片进度条包裹的布局
	 */
	private RelativeLayout animationproBarLayout;
	
	//底部弹出框 里面有分享、绑定、取消 三个按钮
	private AlertDialog dlg;
	/**
	 * Views of the most recently built bottom dialog; onClick matches the clicked view against
	 * them by reference, and each call to showMerchantDialog replaces them.
	 */
	private TextView dlgTopView;
	private TextView dlgMiddleView;
	private TextView dlgCancleView;
	/**
	 * Seeded from the merchant_bind_state extra and flipped by the bind and unbind event handlers;
	 * it picks the middle dialog label and whether that button binds or unbinds.
	 */
	private boolean isBind = false;
	
	/**
	 * 图片TextView
	 */
	private TextView picProTv;
	
	private ImageView merchantPicFailed;
	
	private TextView merchantName;
	
	private LinearLayout loadFailedLayout;
	
	private ViewPager viewPager;
	
	private Button loadAgainBtn;
	
	private TagFlowLayout tagFlowLayout;
	
	private RelativeLayout locationLayout;
	
	private CollapsibleTextViewMerchant  summaryTv;
	
	private RelativeLayout summaryLayout;
	
	private TextView locationTv;
	
	private RelativeLayout commentsLayout;

	private ProgressBar progressBar;
	
	private TextView commentsTv;
	
	private TextView recommmendTv;
	
	private LinearLayout commetsContainer;
	/**
	 * Totals from the comment/gym_info response; -1 means not yet received, and
	 * updateCommentsTitle clamps any negative value to 0 before display. Both are passed on to
	 * CommentListActivity.
	 */
	private int mTotalCommentsNum = -1; 
	private int mTotalFavorsNum = -1;
	
	private ShareHelper mShareHelper;
	
	private ImageView ivInfoSummaryRightArrow;
	
	
	/**
	 * Request code used whenever CommentListActivity is opened, from either the comment header or
	 * the empty-comments area.
	 */
	private static final int REQUEST_CODE_COMMENT_LIST_ACTIVITY = 777;
	
	/**
	 * initUI must run before initData, because initData attaches the adapter to viewPager and the
	 * fetch path writes to views that initUI looks up. EventBus registration follows so that bind
	 * and unbind results can reach the subscriber methods.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_details);
		initUI();
		initData();
		EventBus.getDefault().register(this);
	}
	
	private void initData() {
		//1.读取传入参数
		Bundle b = getIntent().getExtras();
		// With no extras, finish() only schedules closing; the remaining steps still run with the
		// ID at -1, so fetchMerchantInfo makes no network request.
		if(b != null){
			mCardMerchantID = b.getLong("intent_card_merchant_id", -1);
			isCiKaSupportedByOneClass = b.getBoolean("intent_card_merchant_cika_support", false);
			isBind = b.getBoolean("merchant_bind_state", false);
		}else{
			finish();
		}
		
		//2.初始化图片相关
		if(imageUrls == null)
			imageUrls = new ArrayList<String>();
		// The adapter is built over the same list that updateUI later fills, and updateUI hands it
		// back through setImages after appending.
		mImgAdapter = new MerchantPagerAdapter(this, imageUrls);
		viewPager.setAdapter(mImgAdapter);
		
		//3.获取 场馆信息申请网络请求
		fetchMerchantInfo();
	}
	
	/**
	 * Looks up every view once; loadAgainBtn is searched inside loadFailedLayout rather than the
	 * whole activity.
	 */
	private void initUI(){
		scrollLayout = (ScrollViewX)ViewUtils.find(this, R.id.merchant_detail_scroll_view);
		viewPager = (ViewPager)ViewUtils.find(this, R.id.merchant_pic_pager);
		picProTv = (TextView)ViewUtils.find(this, R.id.merchant_pic_process_tv);
		animationProBar = ViewUtils.find(this, R.id.merchant_pic_process_bar);
		animationproBarLayout = (RelativeLayout)ViewUtils.find(this, R.id.merchant_pic_process_bar_layout);
		merchantName = (TextView)ViewUtils.find(this, R.id.merchant_name);
		loadFailedLayout = (LinearLayout)ViewUtils.find(this,R.id.layout_load_tip);
		loadAgainBtn = (Button)ViewUtils.find(loadFailedLayout,R.id.btn_load_again);
		layoutTitle = (RelativeLayout) ViewUtils.find(this, R.id.layout_title);
		tvTitle = (TextView) ViewUtils.find(this, R.id.center_title_text);
		leftLayout = (LinearLayout) ViewUtils.find(this, R.id.left_layout);
		rightTitleTv = (ImageView) ViewUtils.find(this, R.id.tv_edit_info);
		
		merchantPicFailed = (ImageView)ViewUtils.find(this, R.id.merchant_pic_failed_or_no_exist);
		tagFlowLayout = (TagFlowLayout)ViewUtils.find(this,R.id.merchant_facilities_container);
		callLayout = (LinearLayout)ViewUtils.find(this,R.id.layout_call_container);
		locationLayout = (RelativeLayout)ViewUtils.find(this,R.id.merchant_location_layout);
		summaryLayout = (RelativeLayout)ViewUtils.find(this, R.id.layout_summary);
		summaryTv = (CollapsibleTextViewMerchant)ViewUtils.find(this, R.id.textView_summary);
		commentsLayout = (RelativeLayout)ViewUtils.find(this,R.id.layout_comments);
		commentsTv = (TextView)ViewUtils.find(this,R.id.tv_comments);
		progressBar = (ProgressBar)ViewUtils.find(this,R.id.pb_comments);
		recommmendTv = (TextView)ViewUtils.find(this,R.id.tv_recommends);
		commetsContainer = (LinearLayout)ViewUtils.find(this,R.id.layout_comments_container);
		locationTv = (TextView)ViewUtils.find(this,R.id.tv_location);
		ivInfoSummaryRightArrow = (ImageView)ViewUtils.find(this,R.id.iv_right_arrow_summary);
		// Each listener set here is the activity itself, so onClick and onScrollChanged must tell
		// their sources apart.
		locationLayout.setOnClickListener(this);
		commentsLayout.setOnClickListener(this);
		scrollLayout.setOnScrollViewListener(this);
		leftLayout.setOnClickListener(this);
		loadAgainBtn.setOnClickListener(this);
		rightTitleTv.setOnClickListener(this);
		summaryLayout.setOnClickListener(this);
	}
	
	/**
	 * Fills the page from mCardMerchant and does nothing while it is null. A non-null picture list
	 * switches to the online layout; a null list hides the pager and counter and shows the
	 * not-exist image. Then it starts the comment fetch and builds the facility tags and phone
	 * rows.
	 */
	private void updateUI() {
		if(mCardMerchant != null){
			if(mCardMerchant.getPics() != null){
				showNetOnLineUI();
				imageUrls.addAll(mCardMerchant.getPics());
				mImgAdapter.setImages(imageUrls);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)animationProBar.getLayoutParams();
				//重点判空
				if(LangUtils.isEmpty(imageUrls)){
					// A width of 0 for an empty list keeps the else branch's division away from a
					// zero size.
					params.width = 0;
				}else{
					// Each photo gets an equal share of the screen width: with SysUtils.WIDTH at
					// 1080 and 4 photos, the strip is 270 wide, and onPageScrolled slides it by
					// that step.
					params.width = SysUtils.WIDTH / imageUrls.size();
				}
				animationProBar.setLayoutParams(params);
				// The counter starts at page one; PicViewPagerChangeListener rewrites it on each
				// page selection.
				picProTv.setText("1/"+imageUrls.size());
				viewPager.setOnPageChangeListener(new PicViewPagerChangeListener());
			}else{//没有数据显示 找不到场馆logo
				loadFailedLayout.setVisibility(View.GONE);
				picProTv.setVisibility(View.GONE);
				animationproBarLayout.setVisibility(View.GONE);
				
				merchantPicFailed.setVisibility(View.VISIBLE);
				merchantPicFailed.setImageResource(R.drawable.ic_merchant_not_exist);
				viewPager.setVisibility(View.GONE);
			}
			
			merchantName.setText(mCardMerchant.getName());
			locationTv.setText(mCardMerchant.getLocation());
			// The summary row and its arrow appear only for a non-empty description; the arrow
			// view is handed to summaryTv along with the text.
			if(LangUtils.isNotEmpty(mCardMerchant.getDesc())){
				summaryLayout.setVisibility(View.VISIBLE);
				summaryTv.setDesc(mCardMerchant.getDesc(), TextView.BufferType.NORMAL,ivInfoSummaryRightArrow);
				ivInfoSummaryRightArrow.setVisibility(View.VISIBLE);
			}else{
				summaryLayout.setVisibility(View.GONE);
			}
			updateCommentsLayout();
			updateFacilitiesLayout(mCardMerchant.getFacilities());
			updateCallsLayout();
		}
	}

	/**
	 * 尝试绑定商家
	 * @param event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onWebTryBindMerchantMainThread(WebTryBindMerchant event) {
		// Only events flagged isInBindingMerchantActivity are handled; others leave the loading
		// dialog untouched. Success and codes 1 and 2 open GymCardManagerActivity with the
		// merchant ID, a success flag and a message. Code 0 opens it with no extras and finishes
		// this page, and any other failure code only dismisses the dialog.
		if (event.isInBindingMerchantActivity) {
			LogUtils.d("v3030 BindingMerchantActivity onWebTryBindMerchantMainThread event.res=%s; msg=%s; code=%s", event.bResult, event.msg, event.code);
			dismissLoadingDialog();
			Bundle bundle = new Bundle();
			bundle.putLong("try_binding_merchant_id", event.merchantID);
			if (event.bResult) {
				bundle.putBoolean("try_binding_merchant_success", true);
				bundle.putString("try_binding_merchant_msg", getString(R.string.activity_binding_merchant_success));
				JumpCenter.Jump2Activity(this,GymCardManagerActivity.class,-1,bundle);
			} else {
				if (event.code == 1) {
					// 失败: 这家商家已被其它机构绑定
					bundle.putBoolean("try_binding_merchant_success", false);
					bundle.putString("try_binding_merchant_msg", event.msg);
					JumpCenter.Jump2Activity(this,GymCardManagerActivity.class,-1,bundle);
				} else if (event.code == 2) {
					// 失败: 这家商家所属的机构非法
					bundle.putBoolean("try_binding_merchant_success", false);
					bundle.putString("try_binding_merchant_msg", event.msg);
					JumpCenter.Jump2Activity(this,GymCardManagerActivity.class,-1,bundle);
				} else if (event.code == 0) {
					// 成功，这家商家(或者是这家商家所属的机构已绑定), 直接GOTO我的卡包
					JumpCenter.Jump2Activity(this,GymCardManagerActivity.class,-1,null);
					finish();
				}
			}
		}
	}
	
	
	/**
	 * 绑定完成之后的处理结果
	 * @param event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onWebBindMerchantMainThread(WebBindMerchant event) {
		LogUtils.d("v3030 BindingMemberInfoActivity onWebBindMerchantMainThread");
		dismissLoadingDialog(500);
		// On success, isBind becomes true, so the next dialog built by showMerchantDialog labels
		// the middle button as unbind.
		if (event.bResult) {
			isBind = true;
			ViewUtils.showSquareToast(getString(R.string.activity_binding_merchant_success), 0);
		} else {
			ViewUtils.showSquareToast(getString(R.string.activity_binding_merchant_fail), 0);
		}
	}

	
	/**
	 * 解绑完成之后的处理结果
	 * @param event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onWebUnBindMerchantMainThread(WebUnBindMerchant event) {
		dismissLoadingDialog();
		LogUtils.d("v3030 GymCardManangerActivity onWebUnBindMerchantMainThread");
		// On success, isBind resets so the next dialog offers binding again; either way the
		// outcome is shown as a long toast.
		if (event.bResult) {
			isBind = false;
			ViewUtils.showSquareToast(getString(R.string.activity_unbinding_merchant_succ), Toast.LENGTH_LONG);
		} else {
			ViewUtils.showSquareToast(getString(R.string.activity_unbinding_merchant_fail), Toast.LENGTH_LONG);
		}
	}
	
	@Override
	protected boolean isTitleBarOverlay() {
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// Branches on view identity. The comment header opens CommentListActivity only once a
		// merchant is loaded, and the merchant ID is narrowed to int for the extra.
		if(v == locationLayout){//地点布局
			goToOtherMap();
		}else if(v == commentsLayout){//评论头部布局
			if(mCardMerchant != null){
				Bundle bundle = new Bundle();
				bundle.putInt("publish_comment_merchant_total_comment_num", mTotalCommentsNum);
				bundle.putInt("publish_comment_merchant_total_favor_num", mTotalFavorsNum);
				bundle.putInt("publish_comment_merchant_id", (int)mCardMerchant.getMerchantID());
				bundle.putString("publish_comment_merchant_name", mCardMerchant.getName());
				JumpCenter.Jump2Activity(this,CommentListActivity.class,REQUEST_CODE_COMMENT_LIST_ACTIVITY,bundle);
			}
		}else if(v == leftLayout){
			finish();
		}else if(v == loadAgainBtn){//重新加载
			fetchMerchantInfo();
		}else if (v == dlgTopView) {
				if(mCardMerchant != null){
					dlg.dismiss();
					mShareHelper = new ShareHelper(this);
					mShareHelper.setWxFriendShareDec(mCardMerchant.getStrWeiXinTitle(),mCardMerchant.getStrWeiXinDesc());
					mShareHelper.setWxAllShareDec(mCardMerchant.getStrPYQTitle(),mCardMerchant.getStrPYQDesc());
					mShareHelper.setQQShareDec(mCardMerchant.getStrQQTitle(),mCardMerchant.getStrQQDesc());
					mShareHelper.setWeiboShareDec(mCardMerchant.getStrWeiboTitle() + "\n" + mCardMerchant.getStrWeiboDesc());
					mShareHelper.inviteMerchantOrClass(mCardMerchant.getStrQQUrl(),mCardMerchant.getStrWeiboUrl(),
							mCardMerchant.getStrWeiXinUrl(),mCardMerchant.getStrPYQUrl());
				}
			} else if (v == dlgMiddleView){
				// Bind or unbind runs only with a known ID; the loading dialog stays up until the
				// matching EventBus handler dismisses it.
				if (mCardMerchantID != -1) {
					dlg.dismiss();
					showLoadingDialog();
					if (isBind) {
						unbindMerchant();
					} else {
						// Binding passes null and 0 for the remaining arguments; the result
						// arrives as a WebBindMerchant event.
						CardDataManager.bindMerchant(mCardMerchantID, null, 0);
					}
				}
			} else if (v == dlgCancleView){
				dlg.dismiss();
			} else if(v == rightTitleTv){
				showMerchantDialog();
			} else if(v == summaryLayout){
				summaryTv.performOnClick();
			}
	}
	
	/**
	 * 场馆滚动监听
	 */
	@Override
	public void onScrollChanged(ScrollViewX v, int l, int t, int oldl, int oldt) {
		// The title reaches full opacity once the scroll offset reaches ViewUtils.rp(130).
		showTitle(v.getScrollY(), ViewUtils.rp(130));
	}
	
	/**
	 * Maps a scroll offset to an alpha from 0 to 255. It is 0 above topHeight minus a transition
	 * zone of rp(50), 255 at or beyond topHeight, and linear in between. Taking topHeight as 130
	 * and the zone as 50, a scroll of 100 gives 255 / 50 * (100 - 130 + 50) = 102.
	 */
	private int calcAlphaValue(int currentScrollY, int topHeight) {
		// 透明渐变区域高度
		int nTransitionZone = ViewUtils.rp(50);
		if (currentScrollY >= topHeight) {
		    // 头部不透明
			return 255; 
		} else if (currentScrollY < topHeight - nTransitionZone) {
		    // 头部完全透明
            return 0; 
		} else {
            return (int) (255.0 / nTransitionZone * (currentScrollY - topHeight + nTransitionZone));
		}
	}
	
	/**
	 * 浮动标题随滚动距离透明渐变
	 */
	private void showTitle(int currentScrollY, int topHeight) {
		//更换主题色
		ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.papaya_primary_color));
		//设置背景
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// setBackground only exists from API 16 (JELLY_BEAN), so older devices use
			// setBackgroundDrawable.
			layoutTitle.setBackgroundDrawable(cd);
		} else {
			layoutTitle.setBackground(cd);
		}
		// A fresh ColorDrawable is installed on every scroll callback, so the alpha set here does
		// not depend on earlier calls; the same alpha is also applied to the title text colors.
		int alphaValue = calcAlphaValue(currentScrollY, topHeight);
		cd.setAlpha(alphaValue);
		// The title text stays as it was until a merchant has loaded.
		if (mCardMerchant != null) {
			tvTitle.setText(mCardMerchant.getName());
		}
		tvTitle.setTextColor(tvTitle.getTextColors().withAlpha(alphaValue));
	}
	
	/**
	 * 网络加载失败时的UI变化
	 */
	private void showNetOffLineUI(){
		// Shows the reload button and the load-failed image in place of the pager, counter and
		// strip; loadAgainBtn leads back to fetchMerchantInfo.
		loadFailedLayout.setVisibility(View.VISIBLE);
		picProTv.setVisibility(View.GONE);
		animationproBarLayout.setVisibility(View.GONE);
		merchantPicFailed.setVisibility(View.VISIBLE);
		merchantPicFailed.setImageResource(R.drawable.bg_merchant_pic_load_failed);
		viewPager.setVisibility(View.GONE);
	}
	
	private void showNetOnLineUI(){
		// The reverse of showNetOffLineUI: hides the failure views and shows the pager, counter
		// and progress strip.
		loadFailedLayout.setVisibility(View.GONE);
		picProTv.setVisibility(View.VISIBLE);
		animationproBarLayout.setVisibility(View.VISIBLE);
		merchantPicFailed.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 根据场馆ID 获取场馆信息
	 */
	private void fetchMerchantInfo(){
		// IDs of 0 or below skip both the network request and the loading dialog; updateUI then
		// runs with whatever merchant is already held.
		if(mCardMerchantID <= 0){//场馆ID无效
			updateUI();
			return;
		}
		// In an offline session it warns and shows the failed layout without sending a request.
		if(CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine){//无网络
			ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
			showNetOffLineUI();
			return;
		}
		
		//显示旋转菊花
		showLoadingDialog();
		//从服务器获取 场馆详细信息
		CardDataManager.fetchMerchantDetails(mCardMerchantID, new CardDataManager.DataResultListener() {
			@Override
			public void onFinish(boolean ret, Object... params) {
				// Success needs ret to be true and at least one parameter, whose first entry is
				// cast to CardMerchant; updateUI is posted only when that value is non-null.
				if(ret && params != null && params.length > 0){//请求成功！
					mCardMerchant = (CardMerchant) params[0];
					if(mCardMerchant != null){
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								updateUI();
							}
						});
					}
				}else{
					//2.显示 网络断开！
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							//网络断开！
							if(CardSessionManager.getSessionManager().isOnLine() == false){
								showNetOffLineUI();//网络断开
							}
						}
					});
				}
				// Dismissal is posted in every case, after any success or failure work has been
				// posted.
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						//关闭旋转小菊花
						dismissLoadingDialog();
					}
				});
			}
		});
	}
	
	/**
	 * 获取 场馆的评论信息
	 */
	public void fetchMerchantComments(long cardMerchantID){
		// Sends gid to comment/gym_info; a negative ID sends nothing, and an ID of 0 is still
		// requested.
		if(cardMerchantID >= 0){
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("gid" , cardMerchantID);
			UrlRequest r = new UrlRequest("comment/gym_info", params);
			r.setDelegate(new UrlRequest.RequestDelegate() {
				@Override
				public void requestFinished(UrlRequest request) {
					JSONObject data = request.getJsonData();
					if(data != null){
						// The totals are written in the request callback, while the views are only
						// touched inside afterFetchComments, which posts its work.
						mTotalFavorsNum = WebUtils.getJsonInt(data, "total_favors");
						mTotalCommentsNum = WebUtils.getJsonInt(data, "total_comments");
						
						// Each array entry is converted with CardComment.fromJson. Without a
						// top_comments array nothing further happens, and the comment area stays
						// as updateCommentsLayout left it.
						JSONArray commentsArray = WebUtils.getJsonArray(data, "top_comments");
						if(commentsArray != null){
							List<CardComment> comments = new ArrayList<CardComment>();
							for (int i = 0; i < commentsArray.size(); i++) {
								JSONObject j = WebUtils.getJsonObject(commentsArray, i);
								comments.add(CardComment.fromJson(j));
							}
							afterFetchComments(comments);
						}
					}
				}
				
				@Override
				public void requestFailed(UrlRequest request,int statusCode, String message) {
					// Failure posts a toast and hides the progress bar; the comment container
					// stays hidden.
					ViewUtils.post(new Runnable() {
						@Override
						public void run() {
							ViewUtils.showToast(getResources().getString(R.string.merchant_comment_fetch_failed),
									Toast.LENGTH_LONG);
							progressBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
			r.start();
		}
	}
	
		
	// 点赞OR取消点赞
	private void performLikeOrNot(boolean bLike, int cid, UrlRequest.RequestDelegate rd) {
		// Sends cid, and like as 1 to like or -1 to withdraw, to comment/like; the caller's
		// delegate handles the reply.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("cid", cid);
		params.put("like", bLike ? 1 : -1);
		UrlRequest r = new UrlRequest("comment/like", params);
		LogUtils.d("#### performLikeOrNot url=%s", r.getUrl());
		r.setDelegate(rd);
		r.start();
	}
	
	
	private void unbindMerchant() {
		// Passes a one-element array; the outcome arrives as a WebUnBindMerchant event.
		long[] merchangIDs = { mCardMerchantID };
		CardDataManager.unBindMerchants(merchangIDs);
	}
	
	private void goToOtherMap(){
		CustomDialogHelper.goToOtherMap(mCardMerchant, this);
	}
	
	
	//TODO: 场馆详细信息中 底部DialogView
	private void showMerchantDialog() {
		// Builds a fresh dialog on each call, dismissible by touching outside, anchored at the
		// bottom and stretched to the screen width; -2 is the WRAP_CONTENT height. The content
		// view is set only after show(), because an AlertDialog installs its own layout when first
		// shown, which would replace a view set earlier.
		dlg = new AlertDialog.Builder(this, R.style.BkgAlphaBlackDialog).create();
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
		int screenWidth = SysUtils.WIDTH;
		if(screenWidth > 0){
			dlg.getWindow().setLayout(screenWidth, -2);
		}
		Window window = dlg.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setContentView(R.layout.dialog_bottom_commen_view);
				
		dlgTopView = (TextView)ViewUtils.find(window, R.id.ui_dialog_top);
		dlgMiddleView = (TextView)ViewUtils.find(window, R.id.ui_dialog_middle);
		dlgCancleView = (TextView)ViewUtils.find(window, R.id.ui_dialog_cancle);
		
		dlgTopView.setText(getString(R.string.merchant_activity_dialog_share));
		dlgMiddleView.setText(isBind?getString(R.string.activity_gym_card_manager_bottom_unbind):getString(R.string.merchant_activity_dialog_binding)); 
		dlgCancleView.setText(getString(R.string.merchant_activity_dialog_cancel));
		
		// The middle bind or unbind button appears only for merchants flagged isErpGym.
		if (mCardMerchant != null && mCardMerchant.isErpGym) {
			dlgMiddleView.setVisibility(View.VISIBLE);
		} else {
			dlgMiddleView.setVisibility(View.GONE);
		}
		
		dlgTopView.setOnClickListener(this);
		dlgMiddleView.setOnClickListener(this);
		dlgCancleView.setOnClickListener(this);
	}
	
	private void afterFetchComments(final List<CardComment> listComments) {
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				updateCommentsTitle();
				//重点判空
				if(commetsContainer != null){
					progressBar.setVisibility(View.INVISIBLE);
					// Refreshes the title counts, then re-registers the header click and clears
					// any earlier rows before adding new ones.
					commentsLayout.setOnClickListener(MerchantDetailActivity.this);
					commetsContainer.setVisibility(View.VISIBLE);
					commetsContainer.removeAllViews();
					if (LangUtils.isEmpty(listComments)) {
						ImageView ivCommentsEmpty = new ImageView(MerchantDetailActivity.this);
						ivCommentsEmpty.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						ivCommentsEmpty.setImageResource(R.drawable.no_review_pic);
						ivCommentsEmpty.setPadding(0, ViewUtils.rp(36), 0, ViewUtils.rp(15));
						commetsContainer.addView(ivCommentsEmpty);
						TextView tvEmpty = new TextView(MerchantDetailActivity.this);
						tvEmpty.setTextColor(getResources().getColor(R.color.hint_gray));
						tvEmpty.setText(R.string.merchant_comment_empty);
						tvEmpty.setSingleLine();
						tvEmpty.setEllipsize(TextUtils.TruncateAt.END); // 超过宽度后显示省略号
						tvEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
						tvEmpty.setPadding(0, 0, 0, ViewUtils.rp(36));
						tvEmpty.setGravity(Gravity.CENTER);
						commetsContainer.addView(tvEmpty);
						commetsContainer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mCardMerchant != null) {
									Bundle bundle = new Bundle();
									bundle.putInt("publish_comment_merchant_total_comment_num", mTotalCommentsNum);
									bundle.putInt("publish_comment_merchant_total_favor_num", mTotalFavorsNum);
									bundle.putInt("publish_comment_merchant_id", (int)mCardMerchant.getMerchantID());
									bundle.putString("publish_comment_merchant_name", mCardMerchant.getName());
									JumpCenter.Jump2Activity(MerchantDetailActivity.this,CommentListActivity.class,REQUEST_CODE_COMMENT_LIST_ACTIVITY,bundle);
								}
							}
						});
					} else {
						// At most the first two comments are previewed; the full list lives in
						// CommentListActivity.
						for (int i = 0; i < Math.min(2, listComments.size()); i++) {
							commetsContainer.addView(generateCommentItemView(listComments.get(i)));
						}
					}
				}
			}
		});
	}
	
	private void updateCommentsTitle(){
		// Clamps both counts to at least 0, then styles the comment title from its first opening
		// parenthesis to the end with a 14 rp size and the net-button color. The formatted title
		// must contain '(', since indexOf would otherwise give -1 as the span start.
		if (mTotalCommentsNum < 0) {
			mTotalCommentsNum = 0;
		}
		String strCommentTitle = getString(R.string.merchant_comments_title, mTotalCommentsNum);
		if (mTotalFavorsNum < 0) {
			mTotalFavorsNum = 0;
		}
		recommmendTv.setText(getString(R.string.merchant_recommend, mTotalFavorsNum));

		int index = strCommentTitle.indexOf("(");
		Spannable spanString = new SpannableString(strCommentTitle);
		spanString.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)), index, strCommentTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_net_btn)), index,
				strCommentTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		commentsTv.setText(spanString);
	}
	
	/**
	 * 更新评价布局UI
	 */
	private void updateCommentsLayout(){
		// Resets the header to zero counts, hides the container and shows the progress bar before
		// starting the fetch, so old rows are not visible while loading. The fetch takes its ID
		// from mCardMerchant, not from mCardMerchantID.
		if (mCardMerchant != null || mCardMerchantID > 0) {
			String strCommentTitle = getString(R.string.merchant_comments_title, 0);
			int index = strCommentTitle.indexOf("(");
			Spannable spanString = new SpannableString(strCommentTitle);
			spanString.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(14)), index,strCommentTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_net_btn)), index,
					strCommentTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			commentsTv.setText(spanString);
			recommmendTv.setText(getString(R.string.merchant_recommend, 0));

			commetsContainer.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			fetchMerchantComments(mCardMerchant.getMerchantID());
		} else {
			LogUtils.w("Merchant data error!");
		}
	}
	
	/**
	 * 生成场馆评论item
	 * @return
	 */
	private View generateCommentItemView(final CardComment userComment) {
		// Inflates a new comment_item row per comment and binds the name, text, like state, date,
		// course icons, avatar, photos and star rating; with a null comment, the inflated row is
		// returned unfilled.
		View convertView = View.inflate(MerchantDetailActivity.this, R.layout.comment_item, null);
		// inflate控件
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
		CollapsibleBlueTextView tvDec = (CollapsibleBlueTextView) convertView.findViewById(R.id.tv_dec);
		TextView tvPraiseNum = (TextView) convertView.findViewById(R.id.tv_praise_num);
		TextView tvDate = (TextView) convertView.findViewById(R.id.tv_date);
		
		RoundLazyImageView ivLogo = (RoundLazyImageView) convertView.findViewById(R.id.iv_user_logo);
		ImageView ivLevel1 = (ImageView) convertView.findViewById(R.id.iv_judge_1);
		ImageView ivLevel2 = (ImageView) convertView.findViewById(R.id.iv_judge_2);
		ImageView ivLevel3 = (ImageView) convertView.findViewById(R.id.iv_judge_3);
		ImageView ivLevel4 = (ImageView) convertView.findViewById(R.id.iv_judge_4);
		ImageView ivLevel5 = (ImageView) convertView.findViewById(R.id.iv_judge_5);
		LinearLayout layoutPraise = (LinearLayout) convertView.findViewById(R.id.layout_praise);
		
		ImageView ivPraise = (ImageView) convertView.findViewById(R.id.iv_praise);//点赞图标
		
		ImageView ivCourseSwim = (ImageView) convertView.findViewById(R.id.iv_swim);
		ImageView ivCourseBike = (ImageView) convertView.findViewById(R.id.iv_bike);
		ImageView ivCourseDance = (ImageView) convertView.findViewById(R.id.iv_dance);
		ImageView ivCourseHickey = (ImageView) convertView.findViewById(R.id.iv_hickey);//曲棍球
		ImageView ivCourseWushu = (ImageView) convertView.findViewById(R.id.iv_wushu);
		ImageView ivCourseYoga = (ImageView) convertView.findViewById(R.id.iv_yoga);
		
		NoScrollGridView gvPics = (NoScrollGridView) convertView.findViewById(R.id.gv_pic);
	
		// 设置数据
		if (userComment != null) {
			
			tvName.setText(userComment.getUserName() != null ? userComment.getUserName() : "");
			tvDec.setDesc(userComment.getContent() != null ? userComment.getContent() : "", TextView.BufferType.NORMAL, null);
			tvPraiseNum.setText(String.valueOf(userComment.getLikeNum()));
			// The blue like style needs both isLike and a positive count; anything else shows
			// gray.
			if (userComment.isLike() && userComment.getLikeNum() > 0) {
				ivPraise.setImageResource(R.drawable.pic_zan_blue);
				tvPraiseNum.setTextColor(getResources().getColor(R.color.text_color_blue));
			} else {
				ivPraise.setImageResource(R.drawable.pic_zan_gray);
				tvPraiseNum.setTextColor(getResources().getColor(R.color.text_color_gray));
			}
			layoutPraise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Logged-out users are sent to PhoneConfirmActivity instead of liking.
					if (!CardSessionManager.getSessionManager().isLogin()) {
						Intent i = new Intent(MerchantDetailActivity.this, PhoneConfirmActivity.class);
						startActivity(i);
					} else {
						if (userComment != null) {
							// A negative comment ID cannot be liked and only shows a tip.
							if (userComment.getCommentID() < 0) {
								ViewUtils.showToast(getString(R.string.comment_like_fail_tip_0), Toast.LENGTH_LONG);
							} else {
								// Sends the inverse of the current like state.
								performLikeOrNot(userComment.isLike() ? false : true,userComment.getCommentID(), new UrlRequest.RequestDelegate() {
									@Override
									public void requestFinished(UrlRequest request) {
										ViewUtils.post(new Runnable() {
											@Override
											public void run() {
												// Local state changes only after the server replies:
												// a liked comment at 5 becomes unliked at 4, and an
												// unliked one at 0 becomes liked at 1. The views are
												// found from the clicked layoutPraise, so the icon
												// and count must sit inside it in comment_item.
												userComment.setLikeNum(userComment.isLike()?userComment.getLikeNum() - 1:userComment.getLikeNum() + 1);
												userComment.setLike(!userComment.isLike());
												((TextView)v.findViewById(R.id.tv_praise_num)).setText(String.valueOf(userComment.getLikeNum()));
												
												if(userComment.isLike() && userComment.getLikeNum() > 0){
													((ImageView)v.findViewById(R.id.iv_praise)).setImageResource(R.drawable.pic_zan_blue);
													((TextView)v.findViewById(R.id.tv_praise_num)).setTextColor(getResources().getColor(R.color.text_color_blue));
												}else{
													((ImageView)v.findViewById(R.id.iv_praise)).setImageResource(R.drawable.pic_zan_gray);
													((TextView)v.findViewById(R.id.tv_praise_num)).setTextColor(getResources().getColor(R.color.text_color_gray));
												}
											}
										});
									}
									
									@Override
									public void requestFailed(UrlRequest request,int statusCode, String message) {
										// The failure toast is issued straight from the request
										// callback, without ViewUtils.post, and the like state
										// stays unchanged.
										ViewUtils.showToast(getString(R.string.comment_like_fail_tip_1), Toast.LENGTH_LONG);
									}
								});
							}
						}
					}
				}
			});
			// 设置时间
			if (LangUtils.isNotEmpty(userComment.getEditTime())) {
				String strTime = userComment.getEditTime();
				//去掉T同学
				int indexOfT = strTime.indexOf("T");
				strTime = indexOfT > 0?strTime.substring(0, indexOfT):strTime;
				tvDate.setText(strTime);
			} else {
				tvDate.setText("");
			}
			
			//设置学过的课程
			if (userComment.getCourses() != null) {
				ivCourseHickey.setVisibility(View.GONE);
				ivCourseSwim.setVisibility(View.GONE);
				ivCourseYoga.setVisibility(View.GONE);
				ivCourseDance.setVisibility(View.GONE);
				ivCourseBike.setVisibility(View.GONE);
				ivCourseWushu.setVisibility(View.GONE);
				
				for (int type : userComment.getCourses()) {//遍历
					if (type == 1) {
						ivCourseHickey.setVisibility(View.VISIBLE);
					} else if(type == 2){
						ivCourseSwim.setVisibility(View.VISIBLE);
					} else if (type == 3) {
						ivCourseYoga.setVisibility(View.VISIBLE);
					} else if (type == 4) {
						ivCourseDance.setVisibility(View.VISIBLE);
					} else if (type == 5) {
						ivCourseBike.setVisibility(View.VISIBLE);
					} else if (type == 6) {
						ivCourseWushu.setVisibility(View.VISIBLE);
					}
				}
			}
			
			
			// 设置用户头像
			ivLogo.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
			// A null logo sets the default picture directly. An empty logo switches the default to
			// the same picture but still passes the empty key to setImageKey.
			if (userComment.getUserLogo() != null) {
				if(userComment.getUserLogo().equals("")){
					ivLogo.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
				}
				ivLogo.setImageKey(userComment.getUserLogo());
			} else {
				ivLogo.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
			}
			ivLogo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the avatar opens the user's home page only for user IDs of 0 or
					// more.
					if(userComment != null && userComment.getUserID() > -1){
						Bundle bundle = new Bundle();
						bundle.putInt("current_user_id", userComment.getUserID());
						JumpCenter.Jump2Activity(MerchantDetailActivity.this,UserHomePageActivity.class,-1,bundle);
					}
				}
			});
			//设置图片
			final List<String> picList = userComment.parseImgsPathes();
			// The photo grid opens PhotoViewPagerActivity at the tapped position; the list is cast
			// to ArrayList for it, so parseImgsPathes must return one.
			if (LangUtils.isNotEmpty(picList)) {
				gvPics.setVisibility(View.VISIBLE);
				
				CommentPicturesAdapter adapter = new CommentPicturesAdapter(this, picList);
				gvPics.setAdapter(adapter);
				gvPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						if (!LangUtils.isEmpty(picList)) {
							PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(MerchantDetailActivity.this);
							intent.setCurrentIndex(position);
							intent.setTotalPhotoes((ArrayList<String>) picList);
							startActivity(intent);
						}
					}
				});
			} else {
				gvPics.setVisibility(View.GONE);
			}
			// 设置评级
			switch (userComment.getRating()) {
			case 1:
				ivLevel1.setImageResource(R.drawable.pic_star_yellow);
				ivLevel2.setImageResource(R.drawable.pic_star_gray);
				ivLevel3.setImageResource(R.drawable.pic_star_gray);
				ivLevel4.setImageResource(R.drawable.pic_star_gray);
				ivLevel5.setImageResource(R.drawable.pic_star_gray);
				break;
			case 2:
				ivLevel1.setImageResource(R.drawable.pic_star_yellow);
				ivLevel2.setImageResource(R.drawable.pic_star_yellow);
				ivLevel3.setImageResource(R.drawable.pic_star_gray);
				ivLevel4.setImageResource(R.drawable.pic_star_gray);
				ivLevel5.setImageResource(R.drawable.pic_star_gray);
				break;
			case 3:
				ivLevel1.setImageResource(R.drawable.pic_star_yellow);
				ivLevel2.setImageResource(R.drawable.pic_star_yellow);
				ivLevel3.setImageResource(R.drawable.pic_star_yellow);
				ivLevel4.setImageResource(R.drawable.pic_star_gray);
				ivLevel5.setImageResource(R.drawable.pic_star_gray);
				break;
			case 4:
				ivLevel1.setImageResource(R.drawable.pic_star_yellow);
				ivLevel2.setImageResource(R.drawable.pic_star_yellow);
				ivLevel3.setImageResource(R.drawable.pic_star_yellow);
				ivLevel4.setImageResource(R.drawable.pic_star_yellow);
				ivLevel5.setImageResource(R.drawable.pic_star_gray);
				break;
			case 5:
				ivLevel1.setImageResource(R.drawable.pic_star_yellow);
				ivLevel2.setImageResource(R.drawable.pic_star_yellow);
				ivLevel3.setImageResource(R.drawable.pic_star_yellow);
				ivLevel4.setImageResource(R.drawable.pic_star_yellow);
				ivLevel5.setImageResource(R.drawable.pic_star_yellow);
				break;
			}
		}
		
		return convertView;
	}
	
	/**
	 * 更新场馆设备、服务和设施
	 * @param facilitiesTypeArray
	 */
	private void updateFacilitiesLayout(List<CardMerchant.CardFacility> facilitiesTypeArray) {
		// Rebuilds the tags from scratch. Only facilities with isProvided set are shown, and the
		// layout is hidden when none are. Each tag is an 18 by 18 rp icon chosen by
		// MerchantFacilitiesActivity.getLogoResID from the facility name, followed by the name in
		// 13sp gray.
		if(tagFlowLayout != null){
			tagFlowLayout.removeAllViews();
			if(LangUtils.isEmpty(facilitiesTypeArray)){
				tagFlowLayout.setVisibility(View.GONE);
				return;
			}else {
				List<CardMerchant.CardFacility> facilitiesProvided = new ArrayList<CardMerchant.CardFacility>();
				for (CardMerchant.CardFacility cf : facilitiesTypeArray) {
					if (cf.isProvided) {
						facilitiesProvided.add(cf);
					}
				}
				if (LangUtils.isEmpty(facilitiesProvided)) {
					tagFlowLayout.setVisibility(View.GONE);
					return;
				} else {
					tagFlowLayout.setVisibility(View.VISIBLE);
					for (int i = 0; i < facilitiesProvided.size(); i++) {
						LinearLayout itemLayout = new LinearLayout(this);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						itemLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
						itemLayout.setPadding(0, ViewUtils.rp(10), 0, 0);
						
						ImageView ivLogo = new ImageView(this);
						ivLogo.setImageResource(MerchantFacilitiesActivity.getLogoResID(facilitiesProvided .get(i).facilityName));
						ivLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						itemLayout.addView(ivLogo, ViewUtils.rp(18), ViewUtils.rp(18));

						TextView tvName = new TextView(this);
						tvName.setPadding(ViewUtils.rp(8), 0, ViewUtils.rp(20), 0);
						tvName.setTextColor(getResources().getColor(
								R.color.text_color_gray));
						tvName.setText(facilitiesProvided.get(i).facilityName);
						tvName.setSingleLine();
						tvName.setEllipsize(TextUtils.TruncateAt.END); // 超过宽度后显示省略号
						tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
						itemLayout.addView(tvName);

						tagFlowLayout.addView(itemLayout, params);
					}
				}
			}
		}
	
	}
	
	/**
	 * 更新电话布局UI
	 */
	private void updateCallsLayout() {
		//空值判断
		if(callLayout != null){
			// Clears the phone rows, then adds one tappable row for each number that
			// LangUtils.getPhone splits out of the merchant's phone string; an empty string hides
			// the section.
			callLayout.removeAllViews();
		}
		
		String phoneString = mCardMerchant.getPhone();
		if (LangUtils.isNotEmpty(phoneString)) {//电话号码-Manager
			callLayout.setVisibility(View.VISIBLE);
			
			String[] phoneArrays = LangUtils.getPhone(phoneString);
			if (phoneArrays != null) {
				for (int i = 0; i < phoneArrays.length && callLayout != null; i++) {
					callLayout.addView(generateCallItemView(phoneArrays[i]));
				}
			}
		}else{//电话号码异常
			callLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 具体某个电话号码的控件布局
	 * @param phoneString
	 * @return
	 */
	private View generateCallItemView(final String phoneString) {
		// Both the row and its number open the dialer with a tel: URI. ACTION_DIAL only fills in
		// the number and leaves placing the call to the user, and FLAG_ACTIVITY_NEW_TASK starts
		// the dialer as a new task.
		View convertView = View.inflate(MerchantDetailActivity.this, R.layout.ui_merchant_call_layout, null);
		TextView tvPhoneNumber = (TextView)convertView.findViewById(R.id.merchant_phone_tv);
		tvPhoneNumber.setText(phoneString);
		tvPhoneNumber.getPaint().setAntiAlias(true);//抗锯齿
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//拨打电话
		        Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + phoneString));
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(intent);
			}
		});
		tvPhoneNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//拨打电话
		        Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + phoneString));
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(intent);
			}
		});
		return convertView;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registration in onCreate, so the subscriber methods receive no events after
		// destruction.
		EventBus.getDefault().unregister(this);
	}
	
	//图片切换监听
	private class PicViewPagerChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			// Moves the strip by one photo's share of the screen width per page, plus the fraction
			// scrolled: with a step of 270, position 1 and an offset of 0.5 give a left margin of
			// 270 + 135 = 405. An empty list gives a step of 0.
			int offset = LangUtils.isNotEmpty(imageUrls)?SysUtils.WIDTH / imageUrls.size():0;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)animationProBar.getLayoutParams();
			params.leftMargin = (int) (position * offset + offset * positionOffset);
			animationProBar.setLayoutParams(params);
		}
		@Override
		public void onPageSelected(int position) {
			// Shows the one-based page over the total, so position 2 of 4 reads 3/4.
			picProTv.setText((position+1)+"/"+imageUrls.size());
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
