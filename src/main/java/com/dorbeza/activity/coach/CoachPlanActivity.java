/*
 * Drives the purchase page for one coach course plan. onCreate reads the plan, coach and gym IDs
 * from the intent extras, binds the views, shows a loading dialog and requests
 * XService.CoachPersonalCourse. onResponseSuccess stores the result in personalResponse, which the
 * display, the pay dialog, the success dialog and the course-description page all read afterwards.
 * Buying requires login and then lets the user pay by Alipay or WeChat Pay. On success a
 * BuySuccEvent is posted and a confirmation dialog sends the user back to MainActivity.
 */
package com.dorbeza.activity.coach;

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
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.event.BuySuccEvent;
import com.dorbeza.model.request.CoachPersonalCourseRequestParam;
import com.dorbeza.model.response.CoachPersonalCourseResponse;
import com.dorbeza.pay.AlipayPay;
import com.dorbeza.pay.PayResultListener;
import com.dorbeza.pay.WXPay;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.TagFlowLayout;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * @description 私教购买
 */
public class CoachPlanActivity extends BaseActivity {

	/**
	 * Null until the course request succeeds; click handlers test it before use, and setSex relies
	 * on updateUI being called only after it is assigned.
	 */
	private CoachPersonalCourseResponse personalResponse;

	@From(R.id.rl_coach_info)
	private RelativeLayout rlCoachInfo;

	@From(R.id.rl_course_and_pay_info)
	private RelativeLayout rlCourseAndPayInfo;

	@From(R.id.tv_coach_name)
	private TextView tvCoachName;

	@From(R.id.tv_coach_sex)
	private TextView tvCoachSex;

	@From(R.id.label_content)
	private RelativeLayout labelContent;

	@From(R.id.label_layout)
	private TagFlowLayout labelLayout;

	@From(R.id.tv_course_name)
	private TextView tvCourseName;

	@From(R.id.tv_course_desc)
	private TextView tvCourseDesc;

	@From(R.id.tv_course_num)
	private TextView courseNum;

	@From(R.id.tv_course_price)
	private TextView tvCoursePrice;

	@From(R.id.tv_gym_name)
	private TextView tvGymName;

	@From(R.id.tv_total_price)
	private TextView tvTotalPrice;

	@From(R.id.tv_use)
	private TextView tvUse;

	@From(R.id.tv_buy_now)
	private TextView tvBuyNow;

	@From(R.id.ll_agreement)
	private LinearLayout llAgreement;
	
	@From(R.id.scrollView)
	private ScrollView svContent;

	@XAnnotation
	private CoachPlanPageParam pageParam;

	/**
	 * Read from "coach_plan_id"; it is both the course ID sent with the request and the plan ID
	 * sent to the payment calls.
	 */
	private long coachId;
	private int planID;

	private boolean isERP;

	/**
	 * Kept as a field once WeChat Pay is chosen, so the instance outlives the dialog callback that
	 * created it.
	 */
	private WXPay wxPay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_layout);
		initPageParam();
		initUI();
		showLoadingDialog();
		startRequest();
	}

	private void initPageParam() {
		// A fresh object is created every time, so pageParam is non-null afterwards even without
		// extras, in which case every ID stays 0.
		pageParam = new CoachPlanPageParam();
		Bundle b = getIntent().getExtras();
		if (b != null) {
			planID = b.getInt("coach_plan_id");
			pageParam.coachID = b.getLong("coach_id");
			pageParam.gymID = b.getLong("msg_gym_id");
			pageParam.courseId = planID;
			pageParam.activityType = b.getInt("activityType");
			isERP = b.getBoolean("is_erp");
		}
	}

	private void initUI() {
		setTitle(getString(R.string.coach_plan_title), true);
		// Injection runs here, after setContentView in onCreate, so the @From views resolve before
		// listeners are attached to them.
		InjectUtils.autoInject(this);
		rlCoachInfo.setOnClickListener(this);
		rlCourseAndPayInfo.setOnClickListener(this);
		tvUse.setOnClickListener(this);
		tvBuyNow.setOnClickListener(this);
		llAgreement.setOnClickListener(this);
	}

	private void startRequest() {
		// Must follow initPageParam, since the parameters are built from planID and pageParam.
		startRequest(XService.CoachPersonalCourse, createRequestParam(planID));
	}

	private CoachPersonalCourseRequestParam createRequestParam(int planId) {
		CoachPersonalCourseRequestParam param = new CoachPersonalCourseRequestParam();
		// All IDs go out as decimal strings, e.g. coach 15 becomes "15".
		param.courseId = String.valueOf(planId);
		param.coach_id = String.valueOf(pageParam.coachID);
		param.gym_id = String.valueOf(pageParam.gymID);
		return param;
	}

	@Override
	protected void onResponseSuccess(UrlRequest request, BaseResult data) {
		super.onResponseSuccess(request, data);
		dismissLoadingDialog();
		JSONObject jsonObject = request.getJsonData();
		LogUtils.e(jsonObject.toString());
		// Stored before updateUI, because setSex reads personalResponse rather than its argument.
		personalResponse = (CoachPersonalCourseResponse) data;
		updateUI(personalResponse);
	}

	@Override
	protected void onResponseError(UrlRequest request, int code, String message) {
		super.onResponseError(request, code, message);
	}

	@Override
	protected void onNetError(UrlRequest request, int statusCode) {
		super.onNetError(request, statusCode);
	}

	/**
	 * @description 更新UI
	 * @param response
	 */
	private void updateUI(CoachPersonalCourseResponse response) {
		if (response != null) {
			// For example, an empty personalCourseDesc with gymName "North" leaves tvCourseDesc
			// reading "North" and tvGymName gone.
			final boolean hasPersonalCostDesc = !LangUtils.isEmpty(response.data.personalCourseDesc);
			tvCourseName.setText(response.data.name);
			// 如果有定制描述信息则与商家名展示在同一竖列，否则不显示，只显示计划描述中商家名
			tvGymName.setVisibility(hasPersonalCostDesc ? View.VISIBLE : View.GONE);
			tvGymName.setText(hasPersonalCostDesc ? response.data.gymName : "");
			tvCourseDesc.setText(hasPersonalCostDesc ? response.data.personalCourseDesc : response.data.gymName);
			tvCoachName.setText(response.data.coachName);
			// With isERP the quantity goes through the unit_of_class_num format string; otherwise
			// a fixed "---" is shown.
			final String courseNumText = isERP ? getString(R.string.unit_of_class_num, response.data.quantity) : "---";
			courseNum.setText(courseNumText);
			setSex(response.data.coachSex);
			setLabels(response.data.highlights);
			setPrice(tvCoursePrice, response.data.price);
			setPrice(tvTotalPrice, response.data.price);
		}
	}

	/**
	 * @description 设置标签
	 * @param highLights
	 */
	private void setLabels(List<String> highLights) {
		if (LangUtils.isEmpty(highLights)) {
			labelContent.setVisibility(View.GONE);
		} else {
			labelContent.setVisibility(View.VISIBLE);
			// Clearing first keeps repeated calls from stacking duplicate labels.
			labelLayout.removeAllViews();
			for (int i = 0; i < highLights.size(); i++) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.rightMargin = ViewUtils.rp(9);
				lp.bottomMargin = ViewUtils.rp(8);
				View v = View.inflate(this, R.layout.highlights_label_textview, null);
				TextView textView = (TextView) ViewUtils.find(v, R.id.high_light_text);
				textView.setText(highLights.get(i));
				labelLayout.addView(v, lp);
			}
		}
	}

	/**
	 * @description 设置性别
	 * @param sex
	 */
	private void setSex(int sex) {
		// Only 1 and 2 style the badge and any other value hides it; the text is the age
		// description taken from personalResponse, not from a parameter.
		if (sex == 1) {
			tvCoachSex.setBackgroundResource(R.drawable.shape_circle_man_bg);
			Drawable man = getResources().getDrawable(R.drawable.ic_boy_icon);
			// setCompoundDrawables draws nothing without bounds, so the drawable's minimum size is
			// set first.
			man.setBounds(0, 0, man.getMinimumWidth(), man.getMinimumHeight());
			tvCoachSex.setCompoundDrawables(man, null, null, null);
			tvCoachSex.setText(CardUser.getAgeTypeDesc(personalResponse.data.coachAge));
		} else if (sex == 2) {
			tvCoachSex.setBackgroundResource(R.drawable.shape_circle_woman_bg);
			Drawable woman = getResources().getDrawable(R.drawable.ic_girl_icon);
			woman.setBounds(0, 0, woman.getMinimumWidth(), woman.getMinimumHeight());
			tvCoachSex.setCompoundDrawables(woman, null, null, null);
			tvCoachSex.setText(CardUser.getAgeTypeDesc(personalResponse.data.coachAge));
		} else {
			tvCoachSex.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == rlCoachInfo) {// 教练简介
			gotoCoachDetailActivity();
		} else if (v == rlCourseAndPayInfo) {// 定制内容
			gotoCoachPersonCourseDescActivity();
		} else if (v == tvUse) {
		} else if (v == tvBuyNow) {// 立即购买
			// Logged-out users are sent to phone confirmation and no pay dialog opens.
			if (!CardSessionManager.getSessionManager().isLogin()) {
				Intent i = new Intent(this, PhoneConfirmActivity.class);
				startActivity(i);
			} else {
				showPayDialog();
			}
		} else if (v == llAgreement) {
			gotoAgreementWebActivity();
		}
	}

	/**
	 * Reads personalResponse.data, so it does nothing until the course response has arrived.
	 */
	private void showPayDialog() {
		if (personalResponse == null || personalResponse.data == null) {
			return;
		}
		LogUtils.d("planId = %s, cardId = %s", planID, personalResponse.data.id);
		// Only the positive button acts: position 0 pays with Alipay and any other position with
		// WeChat Pay, both given planID, coachID and gymID. The amount passed is data.price
		// converted to yuan by getPayPrice.
		CustomDialogHelper.showPaySelectDialog(this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					int selectedPos = ((CustomDialog) dialog).getSelectedPosition();
					if (selectedPos == 0) {
						AlipayPay.payCoachPlanWithERP(CoachPlanActivity.this, planID, pageParam.coachID, pageParam.gymID, new PayResultListener() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									// Success both broadcasts BuySuccEvent through EventBus and
									// shows the confirmation dialog; a false result does nothing
									// here.
									EventBus.getDefault().post(new BuySuccEvent(true));
									showBuySuccDialog();
								}
							}
						});
					} else {
						wxPay = new WXPay(CoachPlanActivity.this);
						wxPay.payCoachPlayWithERP(planID, pageParam.coachID, pageParam.gymID, new PayResultListener() {

							@Override
							public void onResult(boolean result) {
								if (result) {
									EventBus.getDefault().post(new BuySuccEvent(true));
									showBuySuccDialog();
								}
							}
						});
					}
				}
			}
		}, getPayPrice(personalResponse.data.price));
	}

	public void showBuySuccDialog() {
		// The dialog is shown first so that the custom view set on its window afterwards is not
		// replaced by the AlertDialog's own content, which is installed when it is first shown.
		final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.RoundCornerDialog).create();
		alertDialog.show();
		alertDialog.setCanceledOnTouchOutside(false);

		int width = ViewUtils.rp(290);
		if (width > 0) {
			alertDialog.getWindow().setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		Window window = alertDialog.getWindow();
		View customView = View.inflate(this, R.layout.dialog_buy_succ_in_year_card, null);

		TextView tv = (TextView) ViewUtils.find(customView, R.id.textView2);
		String text = String.format(getString(R.string.coach_plan_buy_suc_format), personalResponse.data.gymName);
		tv.setText(text);

		LinearLayout llProcess = (LinearLayout) customView.findViewById(R.id.ll_process);
		if (!LangUtils.isEmpty(personalResponse.data.process)) {
			llProcess.setVisibility(View.VISIBLE);
			TextView tvProcess = (TextView) customView.findViewById(R.id.tv_process);
			tvProcess.setText(personalResponse.data.process);
		}

		window.setContentView(customView);
		window.setGravity(Gravity.CENTER);
		Button btnConfirm = (Button) window.findViewById(R.id.button_positive);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.cancel();
				// MainActivity always gets "key_buy_year_card_succ". When the response is present
				// it also gets "buy_card_success" and, as "card_id", planID passed through
				// LangUtils.parseLong with 0 as fallback. finish() then closes this page.
				Intent intent = new Intent();
				intent.putExtra("key_buy_year_card_succ", true); // 购卡成功
				if (personalResponse != null && personalResponse.data != null) {
					long cardId = LangUtils.parseLong(planID, 0L);
					intent.putExtra("card_id", cardId);
					intent.putExtra("buy_card_success", true);
				}
				intent.setClass(CoachPlanActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * @description 跳转到定制内容
	 */
	private void gotoCoachPersonCourseDescActivity() {
		// Stays null when the course response has not arrived, so the description page opens
		// without a parameter and keeps its layout defaults.
		CoachPersonalCourseDescActivity.CoachPersonalCourseDescActParam param = null;
		if (personalResponse != null) {
			param = new CoachPersonalCourseDescActivity.CoachPersonalCourseDescActParam();
			param.courseDesc = personalResponse.data.introduce;
			// For example, maxStudentsCount 3 gives "1v3"; zero or a negative value falls back to
			// coach_plan_style_default.
			if (personalResponse.data.maxStudentsCount > 0) {
				param.courseStyle = String.format("1v%s", personalResponse.data.maxStudentsCount);
			} else {
				param.courseStyle = getString(R.string.coach_plan_style_default);
			}
			param.courseArrangement = personalResponse.data.arrangement;
			param.courseExchangeDesc = personalResponse.data.process;
		}
		startActivity(CoachPersonalCourseDescActivity.class, param);
	}

	/**
	 * @description 打电话
	 */
	private void showCallDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:000-0000-0000"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setMessage(getString(R.string.year_card_call_req));
		builder.show();
	}

	private void setPrice(TextView textView, int price) {
		if (textView != null) {
			// A price of zero or less hides the view, though its text is still set.
			textView.setVisibility(price > 0 ? View.VISIBLE : View.GONE);
			textView.setText(LangUtils.formatPrice(price));
		}
	}

	/**
	 * Converts hundredths to yuan with two decimals, e.g. 1999 gives "19.99" and 19.99; any parse
	 * failure gives 0.
	 */
	private double getPayPrice(int price) {
		// 按元计算
		String priceText = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(price / 100.0);
		double priceD = 0;
		// Locale.US pins the decimal separator to '.', which Double.valueOf needs; under a comma
		// locale the formatted "19,99" would fail to parse.
		try {
			priceD = Double.valueOf(priceText);
		} catch (Exception e) {
			priceD = 0;
		}

		return priceD;

	}

	private void gotoCoachDetailActivity() {
		//教练详情页来源判断
		if (pageParam != null && pageParam.activityType == 1) {
			// With activityType 1 the page just finishes instead of opening another detail page,
			// returning to whatever launched it.
			finish();  
		} else {
			long id = 0;
			// The coach ID falls back to 0 when the response has not loaded; the gym ID always
			// comes from the page parameters.
			if (personalResponse != null && personalResponse.data != null) {
				id = personalResponse.data.coachId;
			}
			Bundle bundle = new Bundle();
			bundle.putLong("coach_id", id);
			bundle.putLong("msg_gym_id", pageParam.gymID);
			startActivity(CoachDetailActivity.class, bundle);
		}
	}

	/**
	 * 用户协议
	 */
	private void gotoAgreementWebActivity() {
		// The agreement page opens only while the session reports being online; otherwise a
		// no-network toast is shown.
		if (CardSessionManager.getSessionManager().isOnLine()) {
			JumpCenter.JumpWebActivity(this, "http://www.fitness-app.example/user-agreement/trainer");
		} else {
			ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 页面传值对象
	 */
	public static class CoachPlanPageParam extends BasePageParam {
		/**
		 * Filled from intent extras in initPageParam; courseId copies planID, and activityType 1
		 * makes the coach info row close this page.
		 */
		public long coachID;
		public long gymID;
		public int courseId;
		public int activityType;
	}
}
