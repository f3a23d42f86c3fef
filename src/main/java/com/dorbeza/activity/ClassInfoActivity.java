/*
 * Shows one fitness class and lets the user book or cancel it. The classType extra picks one of
 * two flows. Type 0 loads a CardClass and CardMerchant through CardDataManager, then books through
 * direct UrlRequest calls or a payment dialog. Type 1 fetches a MembershipCourseDetailResponse
 * through the inherited startRequest, and its replies come back through onResponseSuccess,
 * onResponseError and onNetError. Both flows fill the same views and then set the bottom order
 * button's label and clickability. initUI must run before any update method, because those methods
 * dereference the view fields it fills.
 */
package com.dorbeza.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.activity.gym.MerchantCardBuyCardActivity;
import com.dorbeza.activity.pay.BuyCardActivity;
import com.dorbeza.activity.pay.OrderListActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XResponse;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.CardMerchant;
import com.dorbeza.model.CardOrder;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.model.event.OrdersChangedEvent;
import com.dorbeza.model.request.BookMembershipCourseRequestParam;
import com.dorbeza.model.request.MembershipCourseDetailRequestParam;
import com.dorbeza.model.request.UnBookMembershipCourseRequestParam;
import com.dorbeza.model.response.MembershipCourseDetailResponse;
import com.dorbeza.pay.AlipayPay;
import com.dorbeza.pay.PayResultListener;
import com.dorbeza.pay.WXPay;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.CollapsibleTextViewClass;
import com.dorbeza.view.ScrollViewX;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * onClick in this class is the single click handler for every view registered in initUI. The base
 * class supplies startRequest, isSameUrl, the response callbacks and the loading-dialog helpers
 * used below.
 */
public class ClassInfoActivity extends BaseActivity {
	private ImageView closeView; // 关闭warning

	/**
	 * Built in initPageParams from the launching extras. Its classType selects the old-class path
	 * (0) or the trial-course path (1) in onCreate, in the order-button and location handlers of
	 * onClick, and in the merchant-name jump.
	 */
	private ClassInfoPageParam pageParam;
	
	/**
	 * Comes from the extras or is filled later by fetchCardClass, fetchMerchantOrderTimes or the
	 * merchant fetch in resetData. updateUI() stops early while this is null, and canOrder
	 * dereferences it without a check.
	 */
	private CardMerchant mCardMerchant;
	
	/**
	 * Set to true only in updateOrderTimes when the class is no longer bookable. orderOldCourse
	 * reads it to show a too-late toast in branches that would otherwise do nothing.
	 */
	private boolean   orderFinished   = false;   // 课程是否已不可预约

	private LinearLayout  layoutCallContainer;
	
	/**
	 * Set only by fetchCardClass and fetchMerchantOrderTimes. The trial-course path started in
	 * onCreate never fills it.
	 */
	private CardClass mCardClass;

	private TextView mTitleText;	
	
	/**
	 * Class or course ID read from the "single_card_class_id" extra and copied into
	 * pageParam.courseId. It is reused for reloads after the retry button, a cancelled order, or a
	 * city update returned from BuyCardActivity.
	 */
	private String          mCardClassID;

	@From(R.id.left_layout)
	private LinearLayout leftLayout;

	@From(R.id.btn_back)
	private ImageView leftImg;
	
	@From(R.id.scroll_view)
	private ScrollView mScrollView;
	
	@From(R.id.fit_pro_title)
	private TextView classNameTextView; // 课程名
	
	@From(R.id.club_name)
	private TextView merchantNameTextView; // 商家名
	
	@From(R.id.fit_pro_time)
	private TextView dateTextView; // 课程时间	
	
	@From(R.id.class_pic)
	private ImageView logoImageView; // 课程图片
	
	/**
	 * Fixed row for the first phone number. Any further numbers are added to layoutCallContainer
	 * as inflated rows by updateCallsLayout.
	 */
	private RelativeLayout  callLayout;

	private TextView  tvPhoneNumber;	
	
	private RelativeLayout  layoutLocation;

	private TextView  tvLocation;	
	
	@From(R.id.jump_to_merchant_with_this_class)
	private RelativeLayout jumpMerchantLayout;
	
	@From(R.id.layout_title)
	private RelativeLayout titleLayout;
	
	@From(R.id.layout_content)
	private RelativeLayout layoutContent;
	
	@From(R.id.layout_load_tip)
	private LinearLayout   layoutNetworkFailed;
	
	private Button  btnReload;
	
	private RelativeLayout  detailsLayout;
	
	private CollapsibleTextViewClass  infoTextView;	
	
	private ImageView  detailArraw;
	/**
	 * Each ...ArrowUp flag tracks one collapsible section. True means the arrow sits at 0 degrees
	 * and the section is expanded. onClick flips the flag together with a 180-degree rotation, so
	 * the flag and the arrow must change together.
	 */
	private boolean    mDetailArrowUp  = true;	

	private RelativeLayout  suitableLayout;
	
	private TextView  suitableTextView;	
	
	private ImageView  suitableArraw;	
	private boolean    mSuitableArrowUp    = true;
	
	private RelativeLayout   equipmentLayout;
	
	private TextView         equipmentTextView;
	
	private ImageView  equipmentArraw;
	private boolean    mEquipmentArrowUp    = true;
	
	private RelativeLayout  personalEquipLayout;  //个人携带物品
	
	private TextView        personalTextView;
	
	private ImageView  personalEquipArraw;
	private boolean    mPersonalEquipArrowUp    = true;
	
	private RelativeLayout noticeLayout;
	
	private TextView       noticeTextView;
	
	private View           noticeLineView;
	
	/**
	 * Spacer under the four optional old-class sections. updateUI() shows it only when at least
	 * one of them has text; updateUI(response) always hides it.
	 */
	private RelativeLayout  layoutMarginBelowDevices;
	
	private ImageView otherNoticeArraw;
	private boolean   mOtherNoticeArrowUp = true;
	
	/**
	 * Warning banner whose text comes from showOrderWarn. Tapping closeView hides it until the
	 * next showOrderWarn call.
	 */
	private RelativeLayout  orderWarnLayout;
	
	private TextView        orderWarnTip;

	private TextView   btnDoOrder;
	
	private LinearLayout  layoutBottom;
	
	private View           viewCallBottomLine;
	
	/**
	 * Duration in milliseconds, as taken by ObjectAnimator.setDuration, for both arrow rotations.
	 */
	private static final int         ANI_DURTION      = 300;

    /**
     * Relative path that cancelOrder posts order_id to.
     */
    private static final String MERCHANT_ORDERED_CANCEL = "/client/cancel-order";   //取消预约(/client/cancel-order)
    
    /**
     * Property animated by ObjectAnimator, which drives View.setRotation on the arrow images.
     */
    private static final String       MAIN_ANI_NAME                  = "rotation";
    
    /**
     * Blocks confirmOrder from sending a second booking while one is in flight. Both request
     * callbacks clear it inside a runnable passed to ViewUtils.runInHandlerThread.
     */
    private boolean bOrdering = false;
    
	/**
	 * Created on the first wxPay call and reused for later payments from this activity.
	 */
	private WXPay  wxPay;

	private View proMarkView;

	/**
	 * Formatted from mSelectDate with the format_year pattern in onCreate. Both update methods put
	 * it in front of the class date and time text.
	 */
	private String year;
	// 从上一个页面传入的要展示的某一天的课程日期
	private Date mSelectDate;
	
	//预约体验课失败时返回的错误码
	private static final int ERP_COURSE_NOT_ACTIVAVE_STATE = 11;   //未激活状态
	/**
	 * Server error codes checked by dealWithBookCourseFailedCondition. Code 12 gets a dialog whose
	 * button leads to card buying. Code 11 gets a dialog with only an acknowledge button.
	 */
	private static final int ERP_COURSE_SHOULD_BUY_STATE = 12;    //需要购卡状态
	//体验课信息
	private MembershipCourseDetailResponse mErpCourseResponse;
	
	/**
	 * When savedInstanceState is non-null, the activity finishes at once instead of rebuilding its
	 * page. Otherwise the extras are read before initUI, and year is computed before resetData,
	 * which can call updateUI() synchronously.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_class_info);

		if (savedInstanceState != null) {
			finish();
		} else {
			initPageParams(getIntent().getExtras());
			initUI();

			// mSelectDate falls back to today only after initPageParams has copied the extra into
			// pageParam. So pageParam.selectDate can still be null while mSelectDate is not.
			SimpleDateFormat format = new SimpleDateFormat(getString(R.string.format_year));
			if(mSelectDate == null){
				mSelectDate = new Date();
			}
			year = format.format(mSelectDate);

			// A fetch starts only when no class object exists and an ID was given. A classType
			// other than 0 or 1 starts no request. Without an ID, resetData only dismisses the
			// loader, because mCardClass is still null.
			if (mCardClass == null && LangUtils.isNotEmpty(mCardClassID)) {
				switch(pageParam.classType){
				case 0:
					//老课
					fetchCardClass(mCardClassID);
					break;
				case 1:
					//体验课
					showLoadingDialog();
					startMembershipCourseRequest();
					break;
				}
			} else {
				resetData();
			}
			// The scroll listener that fades the title bar is installed on every fresh start,
			// whichever data path was taken.
			resetTitle();
		}
	}

	//查询体验课参数
	public static class ClassInfoPageParam extends BasePageParam{
		public CardMerchant mCardMerchant;
		public String courseId;
		public Date selectDate;
		/**
		 * 0 selects the old-class flow and 1 the trial-course flow. Bundle.getInt returns 0 when
		 * the extra is missing, so the old-class flow is the default.
		 */
		public int classType;
	}
	
	/**
	 * A null bundle leaves every field untouched, including a null pageParam. Otherwise all fields
	 * are replaced, including with nulls for missing keys, so a new intent fully overrides the
	 * previous class.
	 */
	private void initPageParams(Bundle bundle){
		if (bundle != null) {
			mCardMerchant = (CardMerchant) bundle
					.get("single_card_merchant");
			mCardClassID = (String) bundle.get("single_card_class_id");
			// 某一天的课程安排界面的时间
			mSelectDate = (Date) bundle
					.get("card_merchant_select_date");
			
			pageParam = new ClassInfoPageParam();
			pageParam.mCardMerchant = mCardMerchant;
			pageParam.courseId = mCardClassID;
			pageParam.selectDate = mSelectDate;
			pageParam.classType = bundle.getInt("classType");
		}
	}

	/**
	 * Reuses this instance for a different class. It rereads the extras and repeats initUI, which
	 * reinjects the views and re-registers listeners. Whenever an ID is present it fetches through
	 * fetchCardClass, and the order button stays disabled until an update method enables it again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle bundle = intent.getExtras();
		initPageParams(bundle);
		initUI();

		if (LangUtils.isNotEmpty(mCardClassID)) {
			btnDoOrder.setClickable(false);
			fetchCardClass(mCardClassID);
		} else {
			resetData();
		}
	}

	//查询体验课
	public void startMembershipCourseRequest(){
		// The reply comes back in onResponseSuccess under XService.MembershipCourse. It is cached
		// in mErpCourseResponse and drawn by updateUI(response). The date sent is selectDate
		// formatted by LangUtils.formatAlldayTime.
		MembershipCourseDetailRequestParam request = new MembershipCourseDetailRequestParam();
		request.courseId = pageParam.courseId;
		request.date = LangUtils.formatAlldayTime(pageParam.selectDate);
		showLoadingDialog();
		startRequest(XService.MembershipCourse, request);
	}
	
	//预约体验课
	public void startBookCourseRequest(){
		// Sends only the course ID. On success the cached isOrdered becomes true and the detail is
		// requested again. On failure the server code goes to dealWithBookCourseFailedCondition.
		BookMembershipCourseRequestParam request = new BookMembershipCourseRequestParam();
		request.courseId = pageParam.courseId;
		startRequest(XService.BookMembershipCourse, request);
	}
	
	//取消预约体验课
	public void startUnBookCourseRequest(){
		// Needs the order ID carried by the last detail reply, so nothing is sent until a detail
		// fetch has succeeded.
		if(mErpCourseResponse != null){
			UnBookMembershipCourseRequestParam request = new UnBookMembershipCourseRequestParam();
			request.orderId = mErpCourseResponse.data.orderId;
			startRequest(XService.UnBookMembershipCourse, request);
		}
	}
	
	@Override
	protected boolean isTitleBarOverlay() {
		return true;
	}

	/**
	 * Must run before anything that touches view fields. autoInject has to come first, because the
	 * next lines set listeners on injected fields and look up the reload button inside the
	 * injected layoutNetworkFailed. The order button starts unclickable until updateUI(),
	 * updateUI(response) or the button-labelling methods enable it.
	 */
	@SuppressWarnings("deprecation")
	private void initUI() {
		InjectUtils.autoInject(this);
		leftLayout.setOnClickListener(this);
		merchantNameTextView.setOnClickListener(this);
		btnReload = (Button) layoutNetworkFailed
				.findViewById(R.id.btn_load_again);
		btnReload.setOnClickListener(this);
		detailsLayout = (RelativeLayout)findViewById(R.id.details_layout);
		detailsLayout.setOnClickListener(this);
		
		infoTextView = (CollapsibleTextViewClass)findViewById(R.id.textView_details);
		
		callLayout = (RelativeLayout) findViewById(R.id.layout_call);
		callLayout.setOnClickListener(this);
		viewCallBottomLine = callLayout.findViewById(R.id.call_bottom_line);
		
		tvPhoneNumber = (TextView) callLayout.findViewById(R.id.tv_phone_number);
		tvPhoneNumber.getPaint().setAntiAlias(true);
		
		layoutCallContainer = (LinearLayout) findViewById(R.id.class_info_layout_call_container);
		
		layoutLocation = (RelativeLayout) findViewById(R.id.layout_location_title);
		layoutLocation.setOnClickListener(this);

		tvLocation = (TextView) findViewById(R.id.tv_location);	
		
		suitableLayout = (RelativeLayout)findViewById(R.id.suitable_layout);
		suitableLayout.setOnClickListener(this);
		suitableTextView = (TextView)findViewById(R.id.tv_suitable_crowd);
		
		equipmentLayout = (RelativeLayout)findViewById(R.id.equipment_layout);
		equipmentLayout.setOnClickListener(this);
		equipmentTextView = (TextView)findViewById(R.id.tv_equipment);
		
		personalEquipLayout = (RelativeLayout)findViewById(R.id.personal_equipment_layout);
		personalEquipLayout.setOnClickListener(this);
		personalTextView = (TextView)findViewById(R.id.tv_personal_equipment);
		
		noticeLayout = (RelativeLayout)findViewById(R.id.other_notice_layout);
		noticeLayout.setOnClickListener(this);
		noticeTextView = (TextView)findViewById(R.id.tv_other_notice);
		noticeLineView = findViewById(R.id.line_below_notice);
		
		layoutMarginBelowDevices = (RelativeLayout)findViewById(R.id.layout_margin_below_devices);
		
		orderWarnLayout = (RelativeLayout)findViewById(R.id.layout_order_warn);
		orderWarnLayout.setOnClickListener(this);
		orderWarnTip = (TextView) findViewById(R.id.tv_warn_tip);
		closeView = (ImageView) findViewById(R.id.iv_warn_close);
		closeView.setOnClickListener(this);

		mTitleText = (TextView) findViewById(R.id.center_title_text);

		layoutBottom = (LinearLayout)findViewById(R.id.layout_bottom);
		layoutBottom.setOnClickListener(this);
		
		btnDoOrder = (TextView) findViewById(R.id.tv_bug_now);
		btnDoOrder.setOnClickListener(this);
		
		btnDoOrder.setClickable(false);
		
		detailArraw = (ImageView)findViewById(R.id.iv_down_arrow_details);
		suitableArraw = (ImageView)findViewById(R.id.iv_down_arrow_suitable);
		equipmentArraw = (ImageView)findViewById(R.id.iv_down_arrow_equipment);
		personalEquipArraw = (ImageView)findViewById(R.id.iv_down_arrow_personal_equipment);
		otherNoticeArraw = (ImageView)findViewById(R.id.iv_down_arrow_other_notice);

		proMarkView = findViewById(R.id.pro_color_mark_view);
	}

	/**
	 * 成功响应之后，更新UI显示
	 */
	@Override
	protected void onResponseSuccess(UrlRequest request, BaseResult data) {
		// Dispatches by request URL. A detail reply is cached in mErpCourseResponse before
		// rendering, because dealErpBuyButton and onClick read that cache. Book and unbook replies
		// post OrdersChangedEvent for other screens, flip the cached isOrdered, then request the
		// detail again through reOpenClassInfoActivity(), which relabels the button. Those two
		// branches dereference mErpCourseResponse, so they depend on an earlier detail reply.
		super.onResponseSuccess(request, data);
		if(isSameUrl(XService.MembershipCourse, request)){
			dismissLoadingDialog();
			MembershipCourseDetailResponse result = (MembershipCourseDetailResponse)data;
			mErpCourseResponse = result;
			updateUI(result);
		}else if(isSameUrl(XService.BookMembershipCourse, request)){//预约课程成功
			EventBus.getDefault().post(new OrdersChangedEvent());
			mErpCourseResponse.data.isOrdered = true;
			dealWithBookCourseSuccessCondition(XResponse.getResponseStr(request, "msg"));
		}else if(isSameUrl(XService.UnBookMembershipCourse, request)){
			EventBus.getDefault().post(new OrdersChangedEvent());
			mErpCourseResponse.data.isOrdered = false;
			dealWithUnBookCourseSuccessCondition();
		}
	}

	/**
	 * Server-side errors pass the server's own code, and for booking that code chooses between the
	 * special dialogs and a toast. A failed detail fetch only dismisses the loader here.
	 */
	@Override
	protected void onResponseError(UrlRequest request, int code, String message) {
		super.onResponseError(request, code, message);
		dismissLoadingDialog();
		if(isSameUrl(XService.BookMembershipCourse, request)){//预约课程失败
			dealWithBookCourseFailedCondition(code, message);
		}else if(isSameUrl(XService.UnBookMembershipCourse, request)){
			dealWithUnBookCourseFailedCondition();
		}
	}

	/**
	 * Transport failures reuse the booking-failure handler, passing the HTTP status in place of a
	 * server code and null as the message.
	 */
	@Override
	protected void onNetError(UrlRequest request, int statusCode) {
		super.onNetError(request, statusCode);
		dismissLoadingDialog();
		if(isSameUrl(XService.BookMembershipCourse, request)){//预约课程失败
			dealWithBookCourseFailedCondition(statusCode, null);
		}else if(isSameUrl(XService.UnBookMembershipCourse, request)){
			dealWithUnBookCourseFailedCondition();
		}
	}
	
	/**
	 * Renders the old-class flow once mCardClass is known. A null class means the fetch failed or
	 * never ran, so only the loader is dismissed. A missing merchant is fetched by the class's
	 * merchant ID. updateUI() is posted through ViewUtils.runInHandlerThread whether or not that
	 * fetch succeeded, and it returns early if the merchant is still null.
	 */
	private void resetData() {
		// Card Class Info, 获取到mCardClassID相关的CardClass和CardMerchant

		if (mCardClass == null) {
			dismissLoadingDialog();
		} else {
			if(mSelectDate == null){
				mSelectDate = new Date();
			}
			
			if (mCardMerchant == null) {
				if (mCardClass != null) {
					CardDataManager.fetchMerchantDetails(
							mCardClass.getMerchantID(),
							new CardDataManager.DataResultListener() {
								@Override
								public void onFinish(boolean ret, Object... params) {
									if (ret && params != null
											&& params.length > 0) {
										mCardMerchant = (CardMerchant) params[0];
									}

									ViewUtils
											.runInHandlerThread(new Runnable() {
												@Override
												public void run() {
													updateUI();
												}
											});
								}
							});
				}
			} else {
				updateUI();
			}
		}
	}

	// 改变title栏样式
    @SuppressLint({ "NewApi", "ResourceAsColor" })
	private void resetTitle() {
    	 // From HONEYCOMB on, the title bar gets a primary-colour background that starts fully
    	 // transparent, and its alpha is tied to the scroll offset. The listener holds the same
    	 // ColorDrawable, so changing its alpha repaints the bar. Below HONEYCOMB no listener is
    	 // installed.
    	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		 final ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.papaya_primary_color));
    		 // View.setBackground exists only from API 16 (JELLY_BEAN), so older versions use the
    		 // deprecated setBackgroundDrawable.
    		 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
    			titleLayout.setBackgroundDrawable(cd);  
             else  
            	titleLayout.setBackground(cd);  
             cd.setAlpha(0); 
             
             // The cast requires scroll_view in the layout to be a ScrollViewX; it is the same
             // view injected into mScrollView.
             ScrollViewX scrollView = (ScrollViewX) findViewById(R.id.scroll_view);
             scrollView.setOnScrollViewListener(new ScrollViewX.OnScrollViewListener(){
             	@Override  
                 public void onScrollChanged(ScrollViewX v, int l, int t, int oldl, int oldt) {
             		cd.setAlpha(getAlphaforActionBar(v.getScrollY()));
             		// The title text and back icon change only once an old class with a name is
             		// loaded. On the trial path started from onCreate mCardClass is null, so only
             		// the bar background fades.
             		if(mCardClass != null && mCardClass.getName() != null){
             			mTitleText.setAlpha(getAlphaforActionBar(v.getScrollY()));
             			// The back icon turns white once alpha passes 100 of 255, which happens
             			// beyond roughly 39 percent of maxDist. It is black at or below that
             			// point.
             			if(getAlphaforActionBar(v.getScrollY()) > 100)
             				leftImg.setImageResource(R.drawable.btn_back_white);
             			else
             				leftImg.setImageResource(R.drawable.btn_back_black);
             		}
                 }  
                 
                 // Maps scrollY linearly onto 0..255 across 0..maxDist, where maxDist is
                 // ViewUtils.rp(180). For example, with maxDist 360 px, scrollY 180 gives
                 // (int)(255.0 / 360 * 180) = 127. Anything past 360 clamps to 255, and a negative
                 // offset clamps to 0.
                 private int getAlphaforActionBar(int scrollY){
                 	int minDist = 0, maxDist = ViewUtils.rp(180);
                 	if (scrollY > maxDist){  
                         return 255;  
                     } else if (scrollY < minDist){  
                         return 0;  
                     } else {  
                         return (int) (255.0 / maxDist * scrollY);  
                     }  
                 }
             });
    	 }  
	}

    /**
     * Renders the trial-course flow from a detail reply. A null reply or null data leaves the page
     * as it was. The four old-class sections and their spacer are always hidden here, and the
     * description appears only for a booked course. It ends by labelling the order button from
     * startTime, so a re-query after booking or unbooking flips the label.
     */
    private void updateUI(MembershipCourseDetailResponse response){
    	if(response != null && response.data != null){
    		netSuccUI();
    		
    		final int classType = response.data.courseType;
    		
    		proMarkView.setBackgroundColor(getResources().getColor(CardClass.getClassTypeColor80ARGB(classType)));    		
			btnDoOrder.setBackgroundColor(getResources().getColor(CardClass.getClassTypeColor80ARGB(classType)));
			btnDoOrder.setClickable(true);
    		// An OutOfMemoryError while decoding the picture is caught, so the rest of the page
    		// still renders without the image.
    		try {
				logoImageView.setImageResource((CardClass.getClassTypeImgDrawableID(0)));
			} catch (OutOfMemoryError error) {
				error.printStackTrace();
			}
			dateTextView.setText(year+response.data.date+" "+response.data.time);
	
			merchantNameTextView.setText(response.data.gym.name);
			classNameTextView.setText(response.data.name);
	
			mTitleText.setText(response.data.name);
			mTitleText.setAlpha(0);		
			
			// The description is passed together with detailArraw, so CollapsibleTextViewClass
			// controls the arrow's visibility when it expands or collapses.
			if (LangUtils.isNotEmpty(response.data.desc) && response.data.isOrdered) {
				detailsLayout.setVisibility(View.VISIBLE);
				infoTextView.setDesc(response.data.desc, TextView.BufferType.NORMAL, detailArraw);
			} else {
				detailsLayout.setVisibility(View.GONE);
			}
	
			updateCallsLayout(response.data.gym.phone);
	
			// An empty address hides the location row; the text is written either way.
			layoutLocation.setVisibility(LangUtils.isEmpty(response.data.gym.address)?View.GONE :View.VISIBLE);
			tvLocation.setText(response.data.gym.address);
			
			suitableLayout.setVisibility(View.GONE);
			equipmentLayout.setVisibility(View.GONE);
			personalEquipLayout.setVisibility(View.GONE);
			noticeLineView.setVisibility(View.GONE);
			noticeLayout.setVisibility(View.GONE);
			layoutMarginBelowDevices.setVisibility(View.GONE);
	
			// Scrolls back to the top, so a page that is drawn again after a re-query starts from
			// its header.
			mScrollView.smoothScrollTo(0, 0);
			dismissLoadingDialog();
			dealErpBuyButton(response.data.startTime);
		}
    }
    
    //判断该体验课程开始时间是否早于当前时间
    private boolean isOverdueErpCourse(final String startTime){
    	// Returns false when startTime is empty, null or fails to parse in
    	// LangUtils.formatTypeNormalDate, so such a course counts as not yet past. resetOrderTvDec
    	// reuses it for the old class's endTime.
    	boolean isOverdue = false;
		if(!LangUtils.isEmpty(startTime)){
			Date endDate = null;
			try {
				endDate = LangUtils.formatTypeNormalDate(startTime);
			} catch (Exception e) {
			}
			if(endDate != null){
				Date nowDate = new Date();
				isOverdue =  endDate.before(nowDate);
			}
		}
    	return isOverdue;
    }
    
    //处理体验课按钮显示
    private void dealErpBuyButton(final String startTime){
    	// A past start time sets the ended label, white text and an unclickable button. Otherwise
    	// the label follows the cached isOrdered: cancel booking if booked, book now if not. This
    	// reads mErpCourseResponse, so it may only run after onResponseSuccess has cached the
    	// reply.
    	if(isOverdueErpCourse(startTime)){
    		btnDoOrder.setText("已结束");
    		btnDoOrder.setTextColor(getResources().getColor(R.color.white));
    		btnDoOrder.setClickable(false);
    	}else{
    		if(mErpCourseResponse.data.isOrdered){
    			btnDoOrder.setClickable(true);
    			btnDoOrder.setText("取消预约");
    		}else{
    			btnDoOrder.setClickable(true);
    			btnDoOrder.setText("立即预约");
    		}
    	}
    }
    
    //处理预约课程成功后的状态
    private void dealWithBookCourseSuccessCondition(final String message){
    	// After the toast, the detail is requested again, so the description and the cancel label
    	// appear from fresh server data.
    	ViewUtils.showToast("预约成功", Toast.LENGTH_LONG);
    	reOpenClassInfoActivity();
    }
    
    //处理预约课程失败后状态
    private void dealWithBookCourseFailedCondition(int code, String message){
    	//首先判断状态是否为特殊情况
    	String btnTitle = null;
    	// Only codes 11 and 12 produce the icon dialog, with the server message as its text.
    	// Tapping the button of the code-12 dialog opens card buying for the course's gym. The
    	// code-11 dialog's button just closes it. Any other code shows the message as a long
    	// toast.
    	boolean isSpecialCondition = false;
    	if(code == ERP_COURSE_SHOULD_BUY_STATE){
    		isSpecialCondition = true;
    		btnTitle = "立即购买";
    	}else if(code == ERP_COURSE_NOT_ACTIVAVE_STATE){
    		isSpecialCondition = true;
    		btnTitle = "我知道了";
    	}
    	
    	//根据是否为特殊情况设置不同显示UI
    	if(isSpecialCondition && !LangUtils.isEmpty(btnTitle)){
    		// Final copy captured by the anonymous listener below.
    		final int finalCode = code;
    		CustomDialog.Builder b = new CustomDialog.Builder(this)
    		.setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(finalCode == ERP_COURSE_SHOULD_BUY_STATE){
						gotoBuyCardPage();
					}
				}
			});
    		CustomDialog d = b.create();
    		CustomDialogHelper.setIconDialogMessage(d, R.drawable.ic_book_failed, message);
    		d.show();
    	}else{
    		ViewUtils.showToast(message, Toast.LENGTH_LONG);
    	}
    }
    
    //处理取消预约课程成功后的状态
    private void dealWithUnBookCourseSuccessCondition(){
    	// After the toast, the detail is requested again, so the button returns to the book label
    	// and the description is hidden.
    	ViewUtils.showToast("取消预约成功", Toast.LENGTH_LONG);
    	reOpenClassInfoActivity();
    }
    
    //处理取消预约课程失败后状态
    private void dealWithUnBookCourseFailedCondition(){
    	ViewUtils.showToast("取消预约失败", Toast.LENGTH_LONG);
    }
    
    /**
     * Renders the old-class flow and needs both the merchant and the class; if either is missing
     * it only dismisses the loader. Each optional section appears only when its text is non-empty.
     * resetOrderTvDec runs at the end and may start another fetch for the booking limits.
     */
    private void updateUI() {
		if (mCardMerchant == null || mCardClass == null) {
			dismissLoadingDialog();
			return;
		}
		
		netSuccUI();
		
		proMarkView.setBackgroundColor(getResources().getColor(CardClass.getClassTypeColor80ARGB(mCardClass.getCourseType())));		
		btnDoOrder.setBackgroundColor(getResources().getColor(CardClass.getClassTypeColor80ARGB(mCardClass.getCourseType())));		
		btnDoOrder.setClickable(true);
		
		try {
			logoImageView.setImageResource((CardClass.getClassTypeImgDrawableID(mCardClass.getCourseType())));
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		}

		dateTextView.setText(year+mCardClass.getDate()+" "+mCardClass.getTime());

		merchantNameTextView.setText(mCardMerchant.getName());
		
		classNameTextView.setText(mCardClass.getName());

		mTitleText.setText(mCardClass.getName());
		mTitleText.setAlpha(0);		
		
		// Personal courses hide the description even when it has text.
		if (LangUtils.isNotEmpty(mCardClass.getDesc()) && !mCardClass.isPersonalCourse()) {
			detailsLayout.setVisibility(View.VISIBLE);
			infoTextView.setDesc(mCardClass.getDesc(), TextView.BufferType.NORMAL, detailArraw);
		} else {
			detailsLayout.setVisibility(View.GONE);
		}

		updateCallsLayout(mCardMerchant.getPhone());
		if (LangUtils.isNotEmpty(mCardMerchant.getLocation())) {
			tvLocation.setText(mCardMerchant.getLocation());
			layoutLocation.setVisibility(View.VISIBLE);
		} else {
			layoutLocation.setVisibility(View.GONE);
		}
		
		// Becomes true if any of the four sections is shown. For example, if only getOtherNotes
		// has text, the notes section and the spacer appear. If all four are empty, the spacer is
		// hidden too.
		boolean bShowMarginBelow = false; 
		if(LangUtils.isNotEmpty(mCardClass.getSuitPerson())){
			suitableLayout.setVisibility(View.VISIBLE);
			suitableTextView.setText(mCardClass.getSuitPerson());
			bShowMarginBelow = true;
		}else{
			suitableLayout.setVisibility(View.GONE);
		}
		
		if(LangUtils.isNotEmpty(mCardClass.getProvideGoods())){
			equipmentLayout.setVisibility(View.VISIBLE);
			equipmentTextView.setText(mCardClass.getProvideGoods());
			bShowMarginBelow = true;
		}else{
			equipmentLayout.setVisibility(View.GONE);
		}
		
		if(LangUtils.isNotEmpty(mCardClass.getRequiredGoods())){
			personalEquipLayout.setVisibility(View.VISIBLE);
			personalTextView.setText(mCardClass.getRequiredGoods());
			bShowMarginBelow = true;
		}else{
			personalEquipLayout.setVisibility(View.GONE);
		}
		
		if(LangUtils.isNotEmpty(mCardClass.getOtherNotes())){
			noticeLayout.setVisibility(View.VISIBLE);
			noticeLineView.setVisibility(View.VISIBLE);
			noticeTextView.setText(mCardClass.getOtherNotes());
			bShowMarginBelow = true;
		}else{
			noticeLineView.setVisibility(View.GONE);
			noticeLayout.setVisibility(View.GONE);
		}
		
		if(bShowMarginBelow){
			layoutMarginBelowDevices.setVisibility(View.VISIBLE);
		}else{
			layoutMarginBelowDevices.setVisibility(View.GONE);
		}
		
		mScrollView.smoothScrollTo(0, 0);
		resetOrderTvDec(); // 重设订购按钮的描述信息
		dismissLoadingDialog();		
	}
    
	/**
	 * Clears the extra rows first, so repeated updates do not pile up duplicates. When
	 * LangUtils.getPhone returns more than one number, the first goes into the fixed row with its
	 * divider shown, and each later number gets an inflated row. For example, three numbers A, B
	 * and C give A in the fixed row, B with a divider, and C without one. With one number or none
	 * from the split, the whole raw string goes into the fixed row. An empty string hides the call
	 * row.
	 */
	private void updateCallsLayout(final String phoneString){
		if(layoutCallContainer !=  null){
			layoutCallContainer.removeAllViews();
		}
		if(LangUtils.isNotEmpty(phoneString)){
			this.callLayout.setVisibility(View.VISIBLE);
			
			String[] phoneArrays = LangUtils.getPhone(phoneString);
			if(phoneArrays != null && phoneArrays.length > 1){
				viewCallBottomLine.setVisibility(View.VISIBLE);
				tvPhoneNumber.setText(phoneArrays[0]);
				for(int i = 1;i < phoneArrays.length;i++){
					if(layoutCallContainer != null){
						layoutCallContainer.addView(generateCallItemView(phoneArrays[i],i+1,(i == (phoneArrays.length - 1))));	
					}
				}	
			}else{
				tvPhoneNumber.setText(phoneString);
				viewCallBottomLine.setVisibility(View.INVISIBLE);
			}
			
		} else {
			this.callLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Inflates one extra phone row. bHideBottomLine sets its divider to INVISIBLE, so the space
	 * stays but no line shows under the last row. Tapping the row opens the dialer prefilled with
	 * the number through ACTION_DIAL, which does not place the call itself.
	 */
	private View generateCallItemView(final String phoneString,final int index,boolean bHideBottomLine){
		View convertView = View.inflate(this, R.layout.merchant_info_call_item, null);
		TextView tvPhoneNumber = (TextView)convertView.findViewById(R.id.tv_phone_number);
		View viewCallBottomLine = convertView.findViewById(R.id.call_bottom_line);		
		if(bHideBottomLine){
			viewCallBottomLine.setVisibility(View.INVISIBLE);
		}else{
			viewCallBottomLine.setVisibility(View.VISIBLE);
		}
		
		tvPhoneNumber.setText(phoneString);
		tvPhoneNumber.getPaint().setAntiAlias(true);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent showWebViewIntent = new Intent(
						Intent.ACTION_DIAL, Uri.parse("tel:" + phoneString));
				showWebViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(showWebViewIntent);	
			}
		});
		return convertView;
	}
	
	/**
	 * Sets the old-class button state. When an order exists, the button reads ended if endTime has
	 * passed, cancel if the class allows cancelling, and ended otherwise. Without an order but
	 * with a class ID, updateOrderTimes applies the booking limits; if the merchant is missing,
	 * class and merchant are re-fetched first. mCardClass must be non-null, as updateUI()
	 * guarantees.
	 */
	private void resetOrderTvDec() {
		if (mCardClass.getClassOrder() != null) {
			if (isOverdueErpCourse(mCardClass.endTime)) {
				btnDoOrder.setText(getString(R.string.finished));
				btnDoOrder.setClickable(false);
			} else if (mCardClass.canCancel()) {
				btnDoOrder.setText(getString(R.string.cancel_order));
				btnDoOrder.setClickable(true);
			} else {
				btnDoOrder.setText(getString(R.string.finished));
				btnDoOrder.setClickable(false);
			}
		} else if (mCardClass.getClassID() != null) {
			if (mCardMerchant != null) {
				updateOrderTimes();
			} else {
				// 没有商家信息时重新获取
				fetchMerchantOrderTimes(mCardClass.getClassID());
			}
		}
	}
	
	/**
	 * Matches the clicked view against the stored fields. For the order button, classType 0 goes
	 * through orderOldCourse. Otherwise a past start time gives a too-late toast, a booked course
	 * asks for confirmation before unbooking, and an unbooked one is booked at once.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(btnReload)) {
			// Retry always uses the old-class fetch.
			fetchCardClass(mCardClassID);
		} else if(v.equals(callLayout)){
			// Dials whatever the fixed row shows, which is the whole raw phone string when it
			// could not be split.
			Intent showWebViewIntent = new Intent(
					Intent.ACTION_DIAL, Uri.parse("tel:" + tvPhoneNumber.getText()));
			showWebViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(showWebViewIntent);
		} else if (v.equals(btnDoOrder)) {
			// The trial branch below dereferences mErpCourseResponse, so the button depends on a
			// detail reply having arrived, which is also when updateUI(response) makes it
			// clickable.
			if (pageParam.classType == 0) {
				orderOldCourse();
			} else {
				if (!isOverdueErpCourse(mErpCourseResponse.data.startTime)) {
					if(mErpCourseResponse.data.isOrdered){
						showUnBookDlg();
					}else{
						startBookCourseRequest();
					}
				} else {
					ViewUtils.showToast(getString(R.string.order_class_too_late_warn),
							Toast.LENGTH_SHORT);
				}
			}
		} else if(v.equals(layoutLocation)){
			// Trial courses take coordinates from the gym's string fields, with 0 when parsing
			// fails. Any exception, such as a missing gym, is caught and the tap does nothing.
			if (pageParam.classType == 1) {
				try {
					double lat = LangUtils.parseDouble(mErpCourseResponse.data.gym.lat, 0);
					double lon = LangUtils.parseDouble(mErpCourseResponse.data.gym.lon, 0);
					LocationCoordinate2D location = new LocationCoordinate2D(lat, lon);
					CustomDialogHelper.goToOtherMap(location,
							mErpCourseResponse.data.gym.address, mErpCourseResponse.data.gym.name, this);
				} catch (Exception e) {
				}
			} else {
				goToOtherMap();
			}
		} else if(v.equals(detailsLayout)){
			// For the description, expanding and collapsing is handed to infoTextView and only the
			// arrow rotates here. The other sections hide their own text view directly.
			infoTextView.performOnClick();
			if(mDetailArrowUp){
				rotateDownAnimRun(detailArraw);
				mDetailArrowUp = false;
			}else{
				rotateUpAnimRun(detailArraw);
				mDetailArrowUp = true;
			}
		}else if(v.equals(suitableLayout)) {
			// The first tap collapses: the arrow turns 0 to 180 degrees and the text is hidden.
			// The next tap reverses both. The three branches below follow the same pattern.
			if (mSuitableArrowUp) {
				rotateDownAnimRun(suitableArraw);
				mSuitableArrowUp = false;
				suitableTextView.setVisibility(View.GONE);
			} else {
				rotateUpAnimRun(suitableArraw);
				mSuitableArrowUp = true;
				suitableTextView.setVisibility(View.VISIBLE);
			}
		}else if(v.equals(equipmentLayout)) {
			if (mEquipmentArrowUp) {
				rotateDownAnimRun(equipmentArraw);
				mEquipmentArrowUp = false;
				equipmentTextView.setVisibility(View.GONE);
			} else {
				rotateUpAnimRun(equipmentArraw);
				mEquipmentArrowUp = true;
				equipmentTextView.setVisibility(View.VISIBLE);
			}
		}else if(v.equals(personalEquipLayout)) {
			if (mPersonalEquipArrowUp) {
				rotateDownAnimRun(personalEquipArraw);
				mPersonalEquipArrowUp = false;
				personalTextView.setVisibility(View.GONE);
			} else {
				rotateUpAnimRun(personalEquipArraw);
				mPersonalEquipArrowUp = true;
				personalTextView.setVisibility(View.VISIBLE);
			}
		} else if(v.equals(noticeLayout)) {
			if (mOtherNoticeArrowUp) {
				rotateDownAnimRun(otherNoticeArraw);
				mOtherNoticeArrowUp = false;
				noticeTextView.setVisibility(View.GONE);
			} else {
				rotateUpAnimRun(otherNoticeArraw);
				mOtherNoticeArrowUp = true;
				noticeTextView.setVisibility(View.VISIBLE);
			}
		} else if (v.equals(closeView)) {
			orderWarnLayout.setVisibility(View.GONE);
		} else if (v.equals(merchantNameTextView)) {
			// For trial courses the gym ID is parsed as a long, 0 on failure. Old classes use the
			// class's merchant ID. If neither applies, MerchantActivity gets an empty bundle.
			Bundle b = new Bundle();
			if (pageParam.classType == 1) {
				long gid = 0;
				try {
					gid = LangUtils.parseLong(mErpCourseResponse.data.gym.id, 0);
				} catch (Exception e) {
				}
				b.putSerializable("single_card_merchant_id", gid);
			} else if (mCardClass != null) {
				b.putSerializable("single_card_merchant_id", mCardClass.getMerchantID());
			}
			JumpCenter.Jump2Activity(this, MerchantActivity.class, -1, b);
		} else if (v == leftLayout) {
			finish();
		}
	}

	/**
	 * Request code 4 is the BuyCardActivity launch made by showBuyDialog and showUpdateCityDlg. On
	 * result code 3 it shows the purchase dialog, or the buy-for-friend dialog when a phone comes
	 * back, and reloads the class when the result carries need_update_city. Request code 5 with
	 * RESULT_OK forwards the returned intent to MainActivity and finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 4) {
			if (resultCode == 3) {
				String phoneString = data.getStringExtra("buy_card_phone");
				if (LangUtils.isEmpty(phoneString)) {
					showBuySuccDialog();
				} else {
					showBuyForFriendDialog(phoneString);
				}

				boolean needUpdateCity = data.getBooleanExtra(
						"need_update_city", false);
				if (needUpdateCity && LangUtils.isNotEmpty(mCardClassID)) {
					fetchCardClass(mCardClassID);
				}
			}
		} else if (requestCode == 5) {
			if (resultCode == RESULT_OK) {
				if (data == null) {
					return;
				}

				// When the result came from a single-class order and the class is loaded, the
				// course name and the personal-course flag are added. Otherwise only the generic
				// success flag is added.
				boolean bFromSingleClass = data.getBooleanExtra(
						"from_single_order", false);
				if (bFromSingleClass && mCardClass != null) {
					if (mCardClass.isPersonalCourse()) {
						data.putExtra("is_buy_personal_course", true);
					}
					data.putExtra("buy_course_name", mCardClass.getName());
				} else {
					data.putExtra("order_confirm_successful", true);
				}

				// The returned intent itself becomes the launch intent, so every extra it already
				// carries reaches MainActivity.
				data.setClass(this, MainActivity.class);
				startActivity(data);
				finish();
			}
		}
	}

	// Animations

	private void rotateDownAnimRun(View view) {
		// Each call starts a new animator from a fixed start angle, 0 here and 180 in
		// rotateUpAnimRun, over ANI_DURTION milliseconds.
		ObjectAnimator anim = ObjectAnimator.ofFloat(view, MAIN_ANI_NAME, 0f,
				180f).setDuration(ANI_DURTION);
		anim.start();
	}

	private void rotateUpAnimRun(View view) {
		ObjectAnimator anim = ObjectAnimator.ofFloat(view, MAIN_ANI_NAME,
				180f, 0f).setDuration(ANI_DURTION);
		anim.start();
	}

	/**
	 * Applies booking limits to an old class that has no order yet. A class that is not bookable
	 * gets the ended label, orderFinished and an unclickable button. Otherwise the button starts
	 * as bookable and is narrowed by the checks below.
	 */
	private void updateOrderTimes() {
		// Order Times

		if(!mCardClass.isClassBookable()){
			btnDoOrder.setText("已结束");
			orderFinished = true;
			btnDoOrder.setClickable(false);
		}else{
			btnDoOrder.setText(getString(R.string.fit_pro_order));
			btnDoOrder.setClickable(true);
			int nRemaining = mCardClass.getRemaining();
			// The remaining count blocks booking at 0 or below, except for -1, which passes. For
			// example, 0 gives the not-enough label and a disabled button, while -1 or 2 keep the
			// button enabled.
			if (nRemaining <= 0 && nRemaining != -1) {
				btnDoOrder.setText(getString(R.string.order_not_enough_times));
				btnDoOrder.setClickable(false);
				
			} else if (mCardMerchant != null && !mCardClass.isPersonalCourse()) {
	
				CardUser cardUser = CardManager.getCardUser();
				// Banner 0 keeps the button clickable. It appears when the merchant's restrictType
				// is 1, the user has no getO2SpaceRemainDays left, and getRemainDays is still
				// positive. If that does not apply and the merchant has 3 or more orders, the
				// class's restrictType chooses between banner 1 and banner 2.
				if (mCardMerchant.getRestrictType() == 1
						&& cardUser != null
						&& cardUser.getO2SpaceRemainDays() <= 0
						&& cardUser.getRemainDays() > 0) {
					if(mCardClass != null){
						showOrderWarn(0);
					}
				} else if (mCardMerchant.getOrderNum() >= 3) {
					
					// Banner 1 leaves the button clickable. Banner 2 also replaces the label and
					// disables the button.
					if (mCardClass != null
							&& mCardClass.getRestrictType() == 1) {
						//预约周限制跳转的warn
						
						showOrderWarn(1);
						
					} else {
						btnDoOrder.setText(getString(R.string.btn_order_times));
						showOrderWarn(2);
						
						btnDoOrder.setClickable(false);
					}
				}
			}
		}
	}

	/**
	 * Fills the banner for warnType 0, 1 or 2. Type 2 prefers the merchant's own tip when it is
	 * non-empty. Any other value shows the banner with empty text.
	 */
	private void showOrderWarn(int warnType) {
		orderWarnLayout.setVisibility(View.VISIBLE);
		
		String strTip = "";
		switch (warnType) {
		case 0:
			strTip = getString(R.string.order_book_warn_msg_0);
			break;
		case 1:
			strTip = getString(R.string.order_book_warn_msg);
			break;
		case 2:
			if(mCardMerchant != null && !LangUtils.isEmpty(mCardMerchant.getStrOrderTip())){
				strTip = mCardMerchant.getStrOrderTip();
			}else{
				strTip = getString(R.string.order_book_warn_msg_2);
			}
			break;
		default:
			break;
		}
		
		orderWarnTip.setText(strTip);	
	}
	
	// Alipay
	
	private void aliPay(String classId, boolean isPersonalCourse){
		
		// An empty class ID starts no payment. Personal and ordinary classes use different
		// AlipayPay entry points. Only a successful result continues, through notifyBookSucc; a
		// failure leaves the page as it is.
		if(!LangUtils.isEmpty(classId)) {
			
			if(isPersonalCourse){
				AlipayPay.payPersonalSingle(this, classId, new PayResultListener(){
					@Override
					public void onResult(boolean success) {
						if(success){
							notifyBookSucc();
						}
					}
				});
			}else{
				AlipayPay.paySingleCard(this, classId, new PayResultListener(){
					@Override
					public void onResult(boolean success) {
						if(success){
							notifyBookSucc();
						}
					}
				});
			}
		}
	}
	
	// WX Pay
	
	private void wxPay(String classId, boolean isPersonalCourse){
		
		// The WXPay object is created once and kept for later payments from this activity.
		if(wxPay == null){
			wxPay = new WXPay(this);
		}
		if(isPersonalCourse){
			wxPay.payPersonalSingle(classId, new PayResultListener(){
				@Override
				public void onResult(boolean success) {
					
				}
			});
		}else{
			wxPay.paySingleCard(classId, new PayResultListener(){
				@Override
				public void onResult(boolean success) {
					
				}
			});
		}
	}
	
	/**
	 * Runs after a successful payment. It logs the finish event, has CardSessionManager refresh
	 * user info and notify order listeners, opens MainActivity with flags for the success message
	 * and the order-list jump, and finishes. It reads mCardClass, so it applies only to the
	 * old-class flow.
	 */
	public void notifyBookSucc() {

		CardManager.logUmengEvent("buy_finish");
		CardSessionManager.getSessionManager().updateUserInfo();
		CardSessionManager.getSessionManager().notifyOrdersChanged();
		
		ViewUtils.showToast(getString(R.string.book_class_succ),
				Toast.LENGTH_SHORT);
		
		Intent i = new Intent();
		if(mCardClass.isPersonalCourse()){
			i.putExtra("is_buy_personal_course", true);
		}
		i.putExtra("from_single_order", true);
		i.putExtra("buy_course_name", mCardClass.getName());
		i.putExtra("order_confirm_successful", true);
		i.putExtra("jump_to_order_list_after_buy", true);
		i.setClass(ClassInfoActivity.this, MainActivity.class);
		startActivity(i);
		finish();
	}

		/**
		 * Opens card buying for the trial course's gym. The gym ID is parsed as a long, 0 on
		 * failure, and nothing opens before a detail reply exists.
		 */
		private void gotoBuyCardPage(){
			if(mErpCourseResponse != null){
				Bundle bundle = new Bundle();

				long gid = 0;
				try {
					gid = LangUtils.parseLong(mErpCourseResponse.data.gym.id, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				bundle.putLong("single_card_merchant_id", gid);
				JumpCenter.Jump2Activity(ClassInfoActivity.this, MerchantCardBuyCardActivity.class, -1,
						bundle);
			}
		}
		
		/**
		 * card_type is put before the try, so it survives a failure there. An exception inside the
		 * try keeps the keys already added and skips the rest; each parse falls back to 0.
		 */
		private void gotoOrderListPage(final String message){
			if(mErpCourseResponse != null){
				Bundle bundle = new Bundle();
				bundle.putInt("card_type",mErpCourseResponse.data.courseType);
				try {
					int orderId = LangUtils.parseInt(mErpCourseResponse.data.orderId, 0);
					bundle.putInt("xx_order_id", orderId);
					bundle.putInt("xx_course_type", mErpCourseResponse.data.courseType);
					bundle.putString("xx_gym_name", mErpCourseResponse.data.gym.name);
					int gid = LangUtils.parseInt(mErpCourseResponse.data.gym.id, 0);
					bundle.putInt("xx_gym_id", gid);
					bundle.putString("xx_order_success_tip", message);
				} catch (Exception e) {
				}
				JumpCenter.Jump2Activity(ClassInfoActivity.this, OrderListActivity.class, -1,
						bundle);
			}
		}

		// 弹出支付框

		private void showBuyCardDialog(final boolean isPersonalCourse){

			// Only the positive button acts. Position 0 in the selection chooses AlipayPay and any
			// other position WXPay. The dialog shows the class's single price, and mCardClass must
			// be loaded.
			CustomDialogHelper.showPaySelectDialog(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (which == DialogInterface.BUTTON_POSITIVE) {
						CustomDialog selectDialog = (CustomDialog) dialog;
						int selectedPos = selectDialog
								.getSelectedPosition();
						if (selectedPos == 0) {
							aliPay(mCardClass.getClassID(), isPersonalCourse);
						} else {
							wxPay(mCardClass.getClassID(), isPersonalCourse);
						}
					}
				}
			}, mCardClass.getSinglePrice());
		}

	/**
	 * Single-button dialog with the failure icon, used for server conflict messages and for
	 * cancelling a finished order.
	 */
	private void showConflictDialog(String msg) {

		CustomDialog.Builder b = new CustomDialog.Builder(this)
				.setPositiveButton(R.string.yes, null);
		CustomDialog d = b.create();
		
		CustomDialogHelper.setIconDialogMessage(d, R.drawable.ic_book_failed, msg);
		d.show();
	}

	/**
	 * Confirming launches BuyCardActivity with request code 4, so its result lands in the
	 * request-4 branch of onActivityResult.
	 */
	private void showBuyDialog() {
		CustomDialog.Builder b = new CustomDialog.Builder(this)
				.setTitleImg(R.drawable.ic_order_failed)
				.setPositiveButton(R.string.scan_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								Bundle b = new Bundle();
								b.putString("title_key", ClassInfoActivity.this.getString(R.string.buy_card_now));

								CardManager.logUmengEvent("buy_new_start");
								
								JumpCenter.Jump2Activity(ClassInfoActivity.this,
										BuyCardActivity.class, 4,
										b);
							}
						});
		CustomDialog d = b.create();
		d.setMessage(getString(R.string.buy_card_warn));
		d.show();
	}

	/**
	 * The message names the gym's city when it is known and otherwise falls back to a default
	 * text. The positive button launches BuyCardActivity under request code 4 with
	 * need_update_city set. onActivityResult reloads the class when the result intent carries that
	 * flag.
	 */
	private void showUpdateCityDlg() {

		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("");
		if (mCardClass != null && !LangUtils.isEmpty(mCardClass.getGymCity())) {
			builder.setMessage(getString(
					R.string.classinfo_update_city_msg,
					mCardClass.getGymCity()));
		} else {
			builder.setMessage(getString(R.string.classinfo_update_city_msg_default));
		}
		builder.setCancelable(true);
		builder.setNegativeButton(
				getString(R.string.classinfo_update_city_btn_0), null);
		builder.setPositiveButton(
				getString(R.string.classinfo_update_city_btn_1),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle b = new Bundle();
						b.putString("title_key", ClassInfoActivity.this
								.getString(R.string.buy_card_now));
						b.putBoolean("need_update_city", true);

						JumpCenter.Jump2Activity(ClassInfoActivity.this,
								BuyCardActivity.class,
								4, b);
					}
				});
		builder.show();
	}
	
	/**
	 * "Yes" sends the unbook request. "No" only closes the dialog, and the cached booking state
	 * stays unchanged.
	 */
	private void showUnBookDlg(){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage("亲，你真的忍心放弃该课程吗？");
		builder.setCancelable(true);
		builder.setNegativeButton(
				"否", null);
		builder.setPositiveButton(
				"是",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startUnBookCourseRequest();
					}
				});
		builder.show();		
	}

	/**
	 * The two messages are joined with a blank line, and the second is formatted with the friend's
	 * phone number.
	 */
	private void showBuyForFriendDialog(final String phoneNum) {
		CustomDialog.Builder b = new CustomDialog.Builder(this)
				.setPositiveButton(R.string.yes, null);

		CustomDialog d = b.create();
		String msg1 = getString(R.string.buy_for_friend_msg1);
		String msg2 = String.format(getString(R.string.buy_for_friend_msg2), phoneNum);
		String msg = msg1 + "\n\n" + msg2;

		// 高亮显示
		Spannable spanString = new SpannableString(msg);
		// Colours characters 0 to 9, so msg must be at least 9 characters long, or setSpan throws.
		spanString.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.buy_succ_yellow_text_color)), 0, 9,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		d.setMessage(spanString);
		d.setTitleImage(R.drawable.image_sendfreind_icon);

		d.show();
	}

	/**
	 * The dialog is shown before its window is resized and given the custom layout. The width is
	 * ViewUtils.rp(290), and the height of -2 is WRAP_CONTENT.
	 */
	private void showBuySuccDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(this, R.style.RoundCornerDialog).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);

		// 在window中设置大小
		int screenWidth = ViewUtils.rp(290);
		// The layout call is skipped if rp returns 0 or less, leaving the window's default size.
		if(screenWidth > 0) {
			dlg.getWindow().setLayout(screenWidth, -2);
		}
		
		Window window = dlg.getWindow();

		window.setContentView(R.layout.succ_buy_dialog);
		window.setGravity(Gravity.CENTER);
		
		// 设置关闭按钮监听事件
		Button btnConfirm = (Button) window.findViewById(R.id.button_positive);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	}

	// 取消订单
	private void cancelOrder(final long orderID) {
		// 取消预约

		if (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine) {
			// In offline session mode the cancel flow stops here without opening any dialog.
			ViewUtils.showToast(getString(R.string.no_network_warn),
					Toast.LENGTH_SHORT);
			return;
		}

		// An order already in finished status cannot be cancelled, so only the conflict dialog
		// appears.
		if (mCardClass.getClassOrder() != null
				&& mCardClass.getClassOrder().getStatus() == CardOrder.OrderStatus.OrderStatusFinished) {
			showConflictDialog(getString(R.string.cancel_class_warn));
		} else {
			// The cancel request is sent only after the user confirms. The negative button does
			// nothing beyond closing the dialog.
			CustomDialog.Builder b = new CustomDialog.Builder(this)
					.setPositiveButton(
							R.string.order_cancel_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// On success it posts OrdersChangedEvent, notifies
									// CardSessionManager, and re-fetches the class so the button
									// leaves the cancel state. On failure the server message is
									// shown in a dialog, or a generic toast when there is none.
									UrlRequest r = new UrlRequest(
											MERCHANT_ORDERED_CANCEL);
									r.addPostParam("order_id",
											String.valueOf(orderID));
									r.setDelegate(new UrlRequest.RequestDelegate() {
										@Override
										public void requestFinished(
												UrlRequest request) {
											
											EventBus.getDefault().post(new OrdersChangedEvent());											
											
											LogUtils.d("syncOrderData ClassInfoAct cancelOrder()");
											CardSessionManager
													.getSessionManager()
													.notifyOrdersChanged();
											fetchCardClass(mCardClassID);
										}

										@Override
										public void requestFailed(
												UrlRequest request,
												int statusCode,
												final String errorString) {
											if (LangUtils
													.isNotEmpty(errorString)) {
												ViewUtils
														.runInHandlerThread(new Runnable() {
															@Override
															public void run() {
																String msg = errorString;
																showConflictDialog(msg);
															}
														});
											} else {
												ViewUtils
														.showToast(
																getString(R.string.order_cancel_warn_msg),
																Toast.LENGTH_SHORT);
											}
										}
									});

									r.start();
								}
							})
					.setNegativeButton(R.string.order_cancel_cancelled,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			CustomDialog d = b.create();
			d.setMessage(getString(R.string.order_cancel_msg));
			d.show();
		}
	}

	/**
	 * The old-class map uses the merchant's stored location; trial courses build a coordinate in
	 * onClick instead.
	 */
	private void goToOtherMap() {
		CustomDialogHelper.goToOtherMap(mCardMerchant, this);
	}

	/**
	 * Direct booking for old classes. It returns silently without a class or class ID, and the
	 * remaining-count rule matches updateOrderTimes, where -1 passes. A successful reply goes to
	 * reOpenClassInfoActivity(JSONObject), which leaves for MainActivity.
	 */
	private void confirmOrder() {
		if (mCardClass == null || mCardClass.getClassID() == null) {
			return;
		}

		// For example, a count of 0 gives the warning toast and sends no request, while -1 or 3
		// proceed.
		int nRemaining = mCardClass.getRemaining();
		if (nRemaining <= 0 && nRemaining != -1) {
			ViewUtils.showToast(getString(R.string.order_class_warn), Toast.LENGTH_LONG);
		} else {
			UrlRequest r = new UrlRequest("/client/order-course");
			r.addPostParam("course_id", mCardClass.getClassID());
			r.addPostParam("source", "android"); // 渠道
			if (LangUtils.isNotEmpty(SysUtils.mUniquePsuedoID)) {
				r.addPostParam("device_id", SysUtils.mUniquePsuedoID);
			}
			// Coordinates are sent only when CardLocationManager has a location; the device ID is
			// sent only when it is non-empty.
			if (CardLocationManager.getInstance().getLocation() != null) {
				r.addPostParam("lat",
						CardLocationManager.getInstance().getLocation()
								.getLatitude());
				r.addPostParam("lon",
						CardLocationManager.getInstance().getLocation()
								.getLongitude());
			}
			showLoadingDialog();
			//防止重复提交
			if(!bOrdering){
				// Set before the delegate is attached, so a second tap while the request is in
				// flight skips the send.
				bOrdering = true;
				r.setDelegate(new UrlRequest.RequestDelegate() {
					@Override
					public void requestFinished(UrlRequest request) {
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								bOrdering = false;
								dismissLoadingDialog();
							}
						});
						// Called outside the runnable above because it posts its own runnable and
						// reads the reply's JSON data.
						reOpenClassInfoActivity(request.getJsonData());
					}

					@Override
					public void requestFailed(UrlRequest request,
							int statusCode, final String errorString) {
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								if (LangUtils.isNotEmpty(errorString)) {
									String msg = errorString;
									AlipayPay.showConflictDialog(ClassInfoActivity.this, msg);
								} else {
									ViewUtils.showToast(
											getString(R.string.no_network_warn),
											Toast.LENGTH_SHORT);
								}
								bOrdering = false;
								dismissLoadingDialog();
							}
						});
					}
				});

				r.start();
			}
		}
	}

	/**
	 * 通过url构建出CardClass和CardMerchant
	 */
	public void fetchMerchantOrderTimes(String classID) {
		// Re-fetches class and merchant, then reruns only updateOrderTimes. A failed fetch keeps
		// the earlier objects and still reruns it against them.
		CardDataManager.fetchClassDetail(classID,
				new CardDataManager.DataResultListener() {
					@Override
					public void onFinish(boolean ret, Object... params) {
						if (ret && params != null && params.length > 1) {
							mCardClass = (CardClass) params[0];
							mCardMerchant = (CardMerchant) params[1];
						}
						ViewUtils
								.runInHandlerThread(new Runnable() {
									@Override
									public void run() {									
										updateOrderTimes();
									}
								});
					}
				});
	}

	// 获取CardClass和CardMerchant

	private void fetchCardClass(String classID) {

		// Offline mode shows a toast and the failure layout without sending a request. Otherwise
		// the loader and content layout are shown before the fetch.
		if (CardSessionManager.getSessionManager().getSessionMode() == CardSessionManager.SessionMode.OffLine) {
			ViewUtils.showToast(getString(R.string.no_network_warn),
					Toast.LENGTH_SHORT);
			netFaildUI();
			return;
		}

		showLoadingDialog();
		netSuccUI();
		
		CardDataManager.fetchClassDetail(classID,
				new CardDataManager.DataResultListener() {
					@Override
					public void onFinish(boolean ret, Object... params) {
						// On success params[0] is the class and params[1] the merchant. On failure
						// the failure layout is posted, but resetData still runs and only
						// dismisses the loader while the class is still null.
						if (ret && params != null && params.length > 1) {
							mCardClass = (CardClass) params[0];
							mCardMerchant = (CardMerchant) params[1];
						}else{
							netFaildUI();
						}
						
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								resetData();
							}
						});
					}
				});
	}

	/**
	 * The visibility swap is posted through ViewUtils.runInHandlerThread, so it can be called from
	 * the fetch callbacks.
	 */
	private void netFaildUI(){
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				layoutBottom.setVisibility(View.GONE);
				layoutContent.setVisibility(View.GONE);
				
				layoutNetworkFailed.setVisibility(View.VISIBLE);
			}
		});	
	}
		
	/**
	 * Reverses netFaildUI. Both update methods call it, so any successful render hides the
	 * network-failure layout.
	 */
	private void netSuccUI(){
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				layoutBottom.setVisibility(View.VISIBLE);
				layoutContent.setVisibility(View.VISIBLE);
				
				layoutNetworkFailed.setVisibility(View.GONE);
			}
		});	
	}
	
	private boolean canOrder() {

		// True when any one holds: the class is a personal course; the merchant has 3 or more
		// orders and restrictType 1; or it has fewer than 3 orders and the card user has remaining
		// days. For example, 2 orders with 0 remaining days on a non-personal class gives false.
		// mCardMerchant must be non-null.
		return mCardClass.isPersonalCourse() || (mCardMerchant.getOrderNum() >= 3 && mCardMerchant.getRestrictType() == 1)
				|| (mCardMerchant.getOrderNum() < 3 && CardManager.getCardUser() != null && CardManager
						.getCardUser().getRemainDays() > 0);
	}
	
	// 界面按钮
	
	private void orderOldCourse(){

		// The first matching rule wins. A cancellable class goes to cancelOrder with its order ID.
		// A user who is not logged in is sent to phone confirmation. Special classes book
		// directly, and personal courses open the pay dialog when canOrder allows. Restricted
		// merchants or classes pay unless booking is both disallowed and finished. Other classes
		// depend on the user's remaining days.
		if (mCardClass.canCancel()) { // 取消预约
			cancelOrder(mCardClass.getClassOrder().getId());
		} else {

			// Need to login
			if (!CardSessionManager.getSessionManager().isLogin()) {
				// Booking needs a session, so an anonymous user is sent to phone confirmation
				// before any rule below runs.
				JumpCenter.Jump2Activity(this, PhoneConfirmActivity.class, -1,
						null);
				return;
			}
			
			// 预约课程: 1: 特价课程，2：私教预约 3: MerchantClass

			if (mCardClass.isSpecialVip()) { // 特价课程
				confirmOrder();
			} else if (mCardClass.isPersonalCourse()) { // 私教课
				if (canOrder()) {
					showBuyCardDialog(true);
				} else if (orderFinished) {
					ViewUtils.showToast(getString(R.string.order_class_too_late_warn),
							Toast.LENGTH_SHORT);
				}
			} else if (mCardMerchant != null
					&& (mCardMerchant.getRestrictType() == 1 || (mCardMerchant
							.getOrderNum() >= 3 && mCardClass
							.getRestrictType() == 1))) {
				// The pay dialog still opens when canOrder is false but orderFinished is not set.
				if (!canOrder() && orderFinished) {
					ViewUtils.showToast(getString(R.string.order_class_too_late_warn),
							Toast.LENGTH_SHORT);
				} else {
					showBuyCardDialog(false);
				}
			} else {
				// This branch reads the session manager's user and getRamainDays, while canOrder
				// and updateOrderTimes read CardManager's user and getRemainDays. A null user
				// leaves the tap without effect.
				CardUser cardUser = CardSessionManager.getSessionManager()
						.getCardUser();
				if (cardUser != null) {

					if (cardUser.getRamainDays() <= 0) {

						// With no days left, a class whose restrictType is 1 can still be paid for
						// singly. Any other class prompts buying a card.
						if (mCardClass.getRestrictType() == 1) { // 跨店预约的课程
							
							if (!canOrder() && orderFinished) {
								ViewUtils.showToast(getString(R.string.order_class_too_late_warn),
										Toast.LENGTH_SHORT);
							} else {
								showBuyCardDialog(false);
							}
						} else { // 非跨店预约课程
							showBuyDialog();
						}
					} else {
						// With days left and canOrder true, a class that needs a city update asks
						// for it first, through BuyCardActivity. Otherwise it books through
						// confirmOrder.
						if (canOrder()) {
							if (mCardClass != null
									&& mCardClass.isNeedUpdateCity()) {
								showUpdateCityDlg();
							} else {
								confirmOrder();
							}
						} else if (orderFinished) {
							ViewUtils.showToast(getString(R.string.order_class_too_late_warn),
									Toast.LENGTH_SHORT);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 体验课预约状态改变之后，重新查询课程信息
	 */
	private void reOpenClassInfoActivity() {
		// Re-requests the trial-course detail, so onResponseSuccess draws the page again and
		// relabels the button. Nothing is sent if no detail was ever loaded.
		if(mErpCourseResponse != null){
			startMembershipCourseRequest();
		}
	}
	
	/**
	 * 老课预约成功之后，携带返回的数据跳转到MainActivity
	 */
	private void reOpenClassInfoActivity(JSONObject data) {
		
		// Notifies order listeners, shows the booked toast, opens MainActivity and finishes. The
		// launch intent carries the booking reply's gift, order, alert, group and share fields. A
		// null reply sends only the two success flags added at the end.
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				
				CardSessionManager.getSessionManager().notifyOrdersChanged();
				
				ViewUtils.showToast(getString(R.string.book_class_succ),
						Toast.LENGTH_SHORT);

				Intent i = new Intent();

				// add gift dialog data
				if(data != null){
					// The reply fields are copied under new extra keys. For example, coupon_url
					// goes to coupons_share_url, and course_type goes to xx_course_type as an int.
					String url = WebUtils.getJsonString(data, "coupon_url");
					
					boolean showWeb =  true;
					
					String strDesc = WebUtils.getJsonString(data, "desc");
					
					String strDesc2 = WebUtils.getJsonString(data, "desc2");
					
					i.putExtra("gift_desc", strDesc);
					i.putExtra("gift_desc2", strDesc2);
					i.putExtra("coupons_share_url", url);
					i.putExtra("gift_show_web_view", showWeb);
					
					int order_id = WebUtils.getJsonInt(data, "order_id");
					i.putExtra("xx_order_id", order_id);
					int course_type = WebUtils.getJsonInt(data, "course_type");
					i.putExtra("xx_course_type", course_type);
					
					String alert_html = WebUtils.getJsonString(data, "alert_html");
					i.putExtra("xx_course_alert_html", alert_html);
					String alert_proportion = WebUtils.getJsonString(data, "alert_proportion");
					i.putExtra("xx_course_aldert_proportion", alert_proportion);
						
					// 米粒交友
					JSONObject xxObject = WebUtils.getJsonObject(data, "xxquan");
					// The gym name, gym ID, mate count and tip are added only when the reply has
					// an xxquan object.
					if(xxObject != null){
						String gym_name = WebUtils.getJsonString(xxObject, "gym_name");
						int gym_id = WebUtils.getJsonInt(xxObject, "gym_id");
						int mate_num = WebUtils.getJsonInt(xxObject, "mate_num");
						String tip = WebUtils.getJsonString(xxObject, "mate_msg");
						i.putExtra("xx_gym_name",gym_name);
						i.putExtra("xx_gym_id",gym_id);
						i.putExtra("xx_gym_mate_count",mate_num);
						i.putExtra("xx_order_success_tip",tip);
					}
					
					// Titles and descriptions from four share channels are copied; for weibo only
					// the description is read.
					JSONObject share = WebUtils.getJsonObject(data, "share");
					if(share != null){
						JSONObject wechatFriend = WebUtils.getJsonObject(share, "wechat_friend");
						String wechatFriendDec = WebUtils.getJsonString(wechatFriend, "desc");
						String wechatFriendTitle = WebUtils.getJsonString(wechatFriend, "title");
						
						JSONObject wechatAll = WebUtils.getJsonObject(share, "wechat_circle");
						String wechatAllDec = WebUtils.getJsonString(wechatAll, "desc");
						String wechatAllTitle = WebUtils.getJsonString(wechatAll, "title");
						
						JSONObject qqShare = WebUtils.getJsonObject(share, "qq");
						String qqShareDec = WebUtils.getJsonString(qqShare, "desc");
						String qqShareTitle = WebUtils.getJsonString(qqShare, "title");
						
						JSONObject weibo = WebUtils.getJsonObject(share, "weibo");
						String weiboDec = WebUtils.getJsonString(weibo, "desc");
						
						i.putExtra("gift_wx_all_share_title", wechatAllTitle);
						i.putExtra("gift_wx_all_share_desc", wechatAllDec);
						i.putExtra("gift_wx_friend_share_title", wechatFriendTitle);
						i.putExtra("gift_wx_friend_share_desc", wechatFriendDec);
						
						i.putExtra("gift_qq_share_title", qqShareTitle);
						i.putExtra("gift_qq_share_desc", qqShareDec);
						i.putExtra("gift_weibo_share_desc", weiboDec);
					}
				}
				
				// These flags are set for every booking, so MainActivity can tell the launch came
				// from a successful order even without reply data.
				i.putExtra("order_confirm_successful", true);
				i.putExtra("scan_or_order_result_jump_to_mainactivity", true);
				i.setClass(ClassInfoActivity.this, MainActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
}
