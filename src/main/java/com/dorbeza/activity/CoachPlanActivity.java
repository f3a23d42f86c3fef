/*
 * Shows a personal coach course plan fetched by the id in the launching intent, and lets the user
 * open the coach, the course details or the purchase agreement, or buy the plan. onCreate reads
 * the extras into planID and pageParam, binds the views and their click listeners, shows a loading
 * dialog and sends a CoachPersonalCourse request. onResponseSuccess stores the result in
 * personalResponse and fills the text views from it. Tapping buy sends a user who is not logged in
 * to PhoneConfirmActivity; otherwise a pay-method dialog starts AlipayPay or WXPay with the plan
 * id. Several handlers read personalResponse, so what they do depends on whether the request has
 * already returned.
 */
package com.dorbeza.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.coach.CoachPersonalCourseDescActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.eventbus.BuySuccEvent;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.request.CoachPersonalCourseRequestParam;
import com.dorbeza.model.response.CoachPersonalCourseResponse;
import com.dorbeza.pay.AlipayPay;
import com.dorbeza.pay.PayResultListener;
import com.dorbeza.pay.WXPay;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;

public class CoachPlanActivity extends BaseActivity {

	@From (R.id.tv_course_name) private TextView tvCourseName;
	@From (R.id.tv_gym_name) private TextView tvGymName;
	@From (R.id.tv_course_price) private TextView tvCoursePrice ;
	@From (R.id.tv_course_desc) private TextView tvCourseDesc ;
	@From (R.id.rl_coach_info) private RelativeLayout rlCoachInfo ;
	@From (R.id.rl_course_and_pay_info) private RelativeLayout rlCourseAndPayInfo ;
	@From(R.id.tv_coach_name) private TextView tvCoachName ;
	@From(R.id.scrollView) private ScrollView svContent ;

	@From (R.id.ll_agreement) private LinearLayout llAgreement ;
	@From (R.id.tv_total_price) private TextView tvTotalPrice ;
	@From (R.id.tv_coach_sex) private TextView tvCoachSex ;

	@From (R.id.tv_use)  private TextView tvUse ;
	@From (R.id.tv_buy_now) private TextView tvBuyNow ;

	/**
	 * Taken from the "coach_plan_id" extra and left at 0 when the intent has no extras. It is sent
	 * as the course id in the request and in both payments, and as "coach_id" when opening the
	 * coach detail.
	 */
	private int planID ;
	/**
	 * Set only in onResponseSuccess and null until then, which is why showPayDialog and
	 * gotoCoachPersonCourseDescActivity check it before use.
	 */
	private CoachPersonalCourseResponse personalResponse ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_layout) ;
		// initPageParam has to run before startRequest, because the request is built from planID.
		initPageParam() ;
		initUI() ;

		showLoadingDialog();
		startRequest() ;
	}

	/**
	 * activityType decides in gotoCoachDetailActivity whether a tap on the coach finishes this
	 * screen or opens CoachDetailActivity.
	 */
	private CoachPlanPageParam pageParam ;
	private void initPageParam() {
		pageParam = new CoachPlanPageParam() ;
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			planID = bundle.getInt("coach_plan_id") ;
			pageParam.courseId = planID ;
			// Bundle.getInt gives 0 for a missing key, so without this extra the coach tap opens
			// the detail screen.
			pageParam.activityType = bundle.getInt("activityType") ;
		}
	}

	private void initUI() {
		setTitle(getString(R.string.coach_plan_title), true);
		// The listeners below are set on @From fields, so injection has to come before them.
		InjectUtils.autoInject(this) ;
		rlCoachInfo.setOnClickListener(this) ;
		rlCourseAndPayInfo.setOnClickListener(this);
		tvUse.setOnClickListener(this);
		tvBuyNow.setOnClickListener(this);
		llAgreement.setOnClickListener(this) ;
	}

	private void startRequest() {
		// planID is sent as a string, e.g. 42 becomes "42"; the parsed result comes back through
		// onResponseSuccess.
		startRequest(XService.CoachPersonalCourse, createRequestParam(planID));
	}

	private CoachPersonalCourseRequestParam createRequestParam(int viewCoachId) {
		CoachPersonalCourseRequestParam param = new CoachPersonalCourseRequestParam();
		param.courseId = String.valueOf(viewCoachId);
		return param;
	}

	@Override
	protected void onResponseSuccess(UrlRequest xrequest,
			BaseResult result) {
		super.onResponseSuccess(xrequest, result);
		dismissLoadingDialog(); 
		JSONObject jsonObject = xrequest.getJsonData() ;
		LogUtils.e(jsonObject.toString());
		// The cast relies on this activity sending only the CoachPersonalCourse request.
		personalResponse = (CoachPersonalCourseResponse) result ;
		this.updateUI(personalResponse);
	}

	@Override
	protected void onResponseError(UrlRequest request, int code,
			String message) {
		super.onResponseError(request, code, message);
	}

	@Override
	protected void onNetError(UrlRequest request, int code) {
		super.onNetError(request, code);
	}

	private void updateUI(CoachPersonalCourseResponse personalResponse2) {
		if(personalResponse2 != null){
			tvCourseName.setText(personalResponse2.data.name);
			tvGymName.setText(personalResponse2.data.gymName);
			tvCourseDesc.setText(personalResponse2.data.personalCourseDesc);
			tvCoachName.setText(personalResponse2.data.coachName);
			setSex(personalResponse2.data.coachSex);
			// Both price views show the same value, and setPrice hides each one when the price is
			// 0 or less.
			setPrice(tvCoursePrice, personalResponse2.data.price) ;
			setPrice(tvTotalPrice, personalResponse2.data.price) ;
		}
	}

	/**
	 * Codes 1 and 2 each pick a background and an icon and show the age-type text for coachAge;
	 * any other code hides the view. setBounds is needed because setCompoundDrawables draws using
	 * the bounds already set on the drawable.
	 */
	private void setSex(int sex) {//1男，2女
		if(sex ==1){
			tvCoachSex.setBackgroundResource(R.drawable.shape_circle_man_bg);
			Drawable manDrawabale = getResources().getDrawable(R.drawable.ic_boy_icon);
			manDrawabale.setBounds(0, 0, manDrawabale.getMinimumWidth(), manDrawabale.getMinimumHeight());
			tvCoachSex.setCompoundDrawables(manDrawabale, null, null, null);
			tvCoachSex.setText(CardUser.getAgeTypeDesc(personalResponse.data.coachAge));
		}
		else if(sex == 2){
			tvCoachSex.setBackgroundResource(R.drawable.shape_circle_woman_bg);
			Drawable manDrawabale = getResources().getDrawable(R.drawable.ic_girl_icon);
			manDrawabale.setBounds(0, 0, manDrawabale.getMinimumWidth(), manDrawabale.getMinimumHeight());
			tvCoachSex.setCompoundDrawables(manDrawabale, null, null, null);
			tvCoachSex.setText(CardUser.getAgeTypeDesc(personalResponse.data.coachAge));
		}
		else{
			tvCoachSex.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == rlCoachInfo){
			gotoCoachDetailActivity() ;
		}
		else if(v == rlCourseAndPayInfo){
			gotoCoachPersonCourseDescActivity() ;
		}
		else if(v == tvUse){
			// 无操作
		}
		else if(v == tvBuyNow){
			// A user who is not logged in goes to phone confirmation and sees no pay dialog on
			// this tap.
			if(!CardSessionManager.getSessionManager().isLogin()){
				Intent intent = new Intent(this,PhoneConfirmActivity.class) ;
				startActivity(intent);
			}
			else{
				showPayDialog();
			}
		}
		else if(v == llAgreement){
			gotoAgreementWebActivity() ;
		}
	}

	private WXPay wxPay ;
	private void showPayDialog() {
		// Without loaded course data there is no price to show, so nothing happens.
		if (personalResponse == null) {
			return;
		}
		CustomDialogHelper.showPaySelectDialog(
				this,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Position 0 starts AlipayPay; any other selected position starts
							// WXPay.
							int selectedPos = ((CustomDialog) dialog)
									.getSelectedPosition();

							if (selectedPos == 0) {
								AlipayPay.payCoachPlan(CoachPlanActivity.this, String.valueOf(planID), new PayResultListener() {

									@Override
									public void onResult(boolean resultOk) {
										// Only a successful result posts BuySuccEvent(true) to the
										// default EventBus and then shows the success dialog; a
										// failed result does nothing here.
										if(resultOk){
											//支付宝支付成功后直接通知刷新UI
											EventBus.getDefault().post(new BuySuccEvent(true));
											showBuySuccDialog() ;
										}


									}
								});

							} else {//微信支付
								// A new WXPay is created for each payment and kept in the field.
								wxPay = new WXPay(CoachPlanActivity.this);
								wxPay.payCoachPlan(String.valueOf(planID), new PayResultListener() {
									@Override
									public void onResult(boolean resultOk) {
										//微信支付结果在这里不处理
									}
								});
							}
						}
					}
				}, getPayPrice(personalResponse.data.price));
	}

	//购买成功的dialog
	public void showBuySuccDialog(){
		AlertDialog dlg = new AlertDialog.Builder(this,R.style.RoundCornerDialog).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(false);
		// The custom width is applied only when ViewUtils.rp returns a positive value; otherwise
		// the window keeps its default width.
		int width = ViewUtils.rp(290);
		if (width > 0) {//这一段是设置宽度
			dlg.getWindow().setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		Window window = dlg.getWindow();
		// 设置窗口里的内容
		View contentView =View.inflate(this, R.layout.dialog_buy_succ_in_year_card, null);
		TextView textView = (TextView) ViewUtils.find(contentView, R.id.textView2) ;
		// Fills the success message format with the gym name of the loaded course.
		textView.setText(String.format(getString(R.string.coach_plan_buy_suc_format), personalResponse.data.gymName));

		window.setContentView(contentView);//这里设置内容
		// 设置弹出框的位置
		window.setGravity(Gravity.CENTER);
		Button btnConfirm = (Button) window.findViewById(R.id.button_positive);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Touching outside is disabled, so this button is the only view in the dialog that
				// closes it.
				dlg.cancel();
			}
		});
	}
	private void gotoCoachPersonCourseDescActivity() {
		// passData stays null when the course has not loaded, and the description activity is
		// still started with it.
		CoachPersonalCourseDescActivity.CoachPersonalCourseDescActParam passData = null ;
		if(personalResponse != null){
			passData = new CoachPersonalCourseDescActivity.CoachPersonalCourseDescActParam() ;
			passData.courseDesc = personalResponse.data.introduce;
			
			if(personalResponse.data.maxStudentsCount > 0){
				// A maximum of 3 students gives "1v3"; 0 or less falls back to the default style
				// string.
				passData.courseStyle = String.format("1v%s", personalResponse.data.maxStudentsCount) ;
			}else{
				passData.courseStyle = getString(R.string.coach_plan_style_default);//默认
			}
			passData.courseArrangement= personalResponse.data.arrangement;
			passData.courseExchangeDesc = personalResponse.data.process;
		}
		this.startActivity(CoachPersonalCourseDescActivity.class, passData);
	}

	/**
	 * 拨打客服电话的对话框
	 */
	private void showCallDialog(){
		String msg = getString(R.string.year_card_call_req);
		CustomDialog.Builder builder = new CustomDialog.Builder(this).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Opens the dialer with the number filled in and does not place the call;
				// FLAG_ACTIVITY_NEW_TASK starts it as a new task.
				Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:400-0000-000"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		
		builder.setMessage(msg);
		builder.show();
	}

	private void setPrice(TextView tv, int price){
		if (tv != null) {
			// A price of 0 or less hides the view, but its text is still set.
			tv.setVisibility(price>0?View.VISIBLE:View.GONE);
			tv.setText(LangUtils.formatPrice(price));
		}
	}

	/**
	 * 注意，这里的价格单位是元，并非服务端的分
	 */
	private double getPayPrice(int price){
		// The input is in cents and is kept to two decimals in yuan: 9990 gives "99.90", which gives
		// 99.9. If parsing fails, the exception is swallowed and 0.0 is returned.
		String priceS=new java.text.DecimalFormat("0.00", new java.text.DecimalFormatSymbols(java.util.Locale.US)).format(price/100.0);
		double priceD = 0.0 ;
		try{
			priceD = Double.valueOf(priceS);
		}
		catch(Exception e){
		}
		return priceD ;
	}

	private void gotoCoachDetailActivity() {
		// With activityType 1 the coach tap just closes this screen and returns to the previous
		// one; any other value opens CoachDetailActivity with planID under "coach_id".
		if(pageParam != null && pageParam.activityType == 1){
			finish() ;
		}
		else{
			Bundle bundle = new Bundle();
			bundle.putInt("coach_id", planID);
			JumpCenter.Jump2Activity(this, CoachDetailActivity.class, -1, bundle);
		}
	}


	/**
	 * 跳转到购买协议界面
	 */
	private void gotoAgreementWebActivity() {
		// When offline, a short toast is shown instead of opening the agreement page.
		if(CardSessionManager.getSessionManager().isOnLine()){
			String url = "http://www.fitapp.example/user-agreement/trainer";
			JumpCenter.JumpWebActivity(this, url);
		}else{
			String msg = getString(R.string.no_network_warn);
			ViewUtils.showToast(msg, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Holds the course id and activity type read from the intent extras.
	 */
	public static class CoachPlanPageParam extends BasePageParam {
		public int courseId ;
		public int activityType;
	}
}
