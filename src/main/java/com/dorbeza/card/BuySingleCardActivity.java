/*
 * Shows a purchase page for one class and starts payment through Alipay or WeChat Pay. initData
 * reads the class and merchant from the launching intent's extras. If the merchant is missing, it
 * tries the local database and then a network fetch, and calls initUI once a merchant is known.
 * initUI binds the views and wires the click listeners, and onClick relies on the fields it sets.
 * The payment choice lives in two radio buttons toggled by their row layouts, and a successful
 * Alipay result refreshes orders and closes the page with RESULT_OK.
 */
package com.dorbeza.card;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.CardClass;
import com.dorbeza.card.model.CardMerchant;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.pay.AlipayPay;
import com.dorbeza.pay.PayResultListener;
import com.dorbeza.pay.WXPay;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;

/**
 * 单次体验卡购买界面
 */
public class BuySingleCardActivity extends BaseActivity implements View.OnClickListener {

	private ImageView logoView;				// 课程logo
	private TextView nameTextView;			// 课程名称
	private TextView dateTextView;			// 日期
	private TextView timeTextView;			// 时间
	private TextView noticeTextView;		// 注意事项
	private TextView noticeTitleTextView;	// "注意事项" title
	private TextView merchantNameTextView;  // 商家名称
	private TextView locTextView;			// 地址
	private TextView confirmButton;			// 立即购买按钮
	private TextView moneyView;				// 价格
	/**
	 * Divider that is shown or hidden together with the notice title and text.
	 */
	private View line4View;					
	private ImageView backView;				// 返回按钮
	private RelativeLayout alipayLayout;	// 支付宝 checkbox 
	private RelativeLayout wxPayLayout;		// 微信支付 checkbox
	
	/**
	 * Radio buttons inside the two payment rows; initUI makes them non-clickable, so only row
	 * clicks handled in onClick change the choice.
	 */
	private RadioButton alipayRb;
	private RadioButton wxRb;
	
	/**
	 * Created on the first WeChat payment and reused for later ones.
	 */
	private WXPay wxPay;

	private CardClass cardClass;		 // 课程信息
	private CardMerchant cardMerchant;	 // 商家详情信息（详情页的）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_once);
		
		// Runs after setContentView because initUI looks up views in that layout.
		initData();
	}
	
	@Override
	protected boolean setTitleBarInvalid() {
		return true;
	}
	
	/**
	 * Cases: both extras present calls initUI at once; merchant missing tries the database, then
	 * the network. If the class is also missing, or the fetch fails or returns no params, initUI
	 * never runs and the views stay unbound.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			cardClass = (CardClass) bundle.getSerializable("single_card_class");
			cardMerchant = (CardMerchant) bundle.getSerializable("single_card_merchant");
		}
		
		if(cardMerchant == null) {
			if(cardClass != null) {
				// cardDBManager is a static that can be null; the database lookup is then skipped
				// and the network fetch is used.
				if(CardManager.cardDBManager != null) {
					cardMerchant = CardManager.cardDBManager.loadMerchantByMerchantId(cardClass.getMerchantID());
				}
				
				if(cardMerchant == null) {
					CardDataManager.fetchMerchantDetails(cardClass.getMerchantID(), new CardDataManager.DataResultListener() {
						
						@Override
						public void onFinish(boolean ret, Object... params) {
							// Only a successful result with at least one param sets the merchant
							// and builds the UI.
							if(ret && params != null && params.length > 0) {
								LogUtils.d("ddddddddddcardmerchant params:%s", params[0]);
								
								cardMerchant = (CardMerchant) params[0];
								
								// initUI touches views, so it is handed to
								// ViewUtils.runInHandlerThread instead of being called inside the
								// callback.
								ViewUtils.runInHandlerThread(new Runnable() {
									
									@Override
									public void run() {
										initUI();
										
									}
								});
							}
						}
					});
				}else {
					initUI();
				}
				
			}
		}else {
			initUI();
		}

	}
	
	
	
	/**
	 * Does nothing when cardClass is null, which leaves the view fields null.
	 */
	private void initUI() {
		if(cardClass != null) {
			logoView = (ImageView) findViewById(R.id.class_pic);
			nameTextView = (TextView) findViewById(R.id.class_title);
			dateTextView = (TextView) findViewById(R.id.class_time_day);
			timeTextView = (TextView) findViewById(R.id.class_time_hour);
			noticeTextView = (TextView) findViewById(R.id.class_notice_details);
			merchantNameTextView = (TextView) findViewById(R.id.class_club_name);
			locTextView = (TextView) findViewById(R.id.club_location_details);
			confirmButton = (TextView) findViewById(R.id.button_confirm);
			noticeTitleTextView = (TextView) findViewById(R.id.class_notice);
			moneyView = (TextView) findViewById(R.id.tv_money);
			line4View = (View) findViewById(R.id.line_horizontal_4);
			backView = (ImageView) findViewById(R.id.iv_back);
			alipayLayout = (RelativeLayout) findViewById(R.id.alipay_item);
			wxPayLayout = (RelativeLayout) findViewById(R.id.wxpay_item);
			
			// 选择checkbox
			alipayRb = (RadioButton) alipayLayout.findViewById(R.id.pay_item_checkbox);
			wxRb = (RadioButton) wxPayLayout.findViewById(R.id.pay_item_checkbox);
			
			// Alipay is the preselected payment method.
			alipayRb.setChecked(true);
			alipayRb.setClickable(false);
			wxRb.setClickable(false);
			
			alipayLayout.setOnClickListener(this);
			wxPayLayout.setOnClickListener(this);
			backView.setOnClickListener(this);
			
			/*********调整按钮大小****************/
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) confirmButton.getLayoutParams();		
			// Integer division gives a third of SysUtils.WIDTH, e.g. 1080 gives 360.
			params.width = SysUtils.WIDTH /3 ;	
			confirmButton.setLayoutParams(params);
			/*********调整按钮大小****************/
			
			logoView.setImageResource(getClassTypeDrawableID(cardClass.getCourseType()));
			nameTextView.setText(cardClass.getName() != null ? cardClass.getName() : "");
			dateTextView.setText(cardClass.getDate() != null ? cardClass.getDate() : "");
			timeTextView.setText(cardClass.getTime() != null ? cardClass.getTime() : "");
			
			// "0.##" keeps at most two decimals and drops trailing zeros: 25.0 gives "25", 25.5
			// gives "25.5", 25.456 gives "25.46".
			DecimalFormat decimalFormat=new DecimalFormat("0.##");
			String moneyString = getString(R.string.once_amount, decimalFormat.format(cardClass.getSinglePrice()));
			// Both spans start after the full-width colon. If the colon is absent, indexOf returns
			// -1, the start becomes 0, and the whole string is styled.
			int index = moneyString.indexOf("：");
			SpannableString ss = new SpannableString(moneyString);
			ForegroundColorSpan colorSpan=new ForegroundColorSpan(getResources().getColor(R.color.papaya_primary_color));
			ss.setSpan(colorSpan, index + 1, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// The size span covers the same range as the color span, so only the price part is
			// enlarged.
			ss.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(17)) , index + 1 , ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			moneyView.setText(ss);
			
			TextView tvAlipay = (TextView) alipayLayout.findViewById(R.id.pay_item_name);
			tvAlipay.setText(this.getString(R.string.alipay_name));
			
			TextView tvWxpay = (TextView) wxPayLayout.findViewById(R.id.pay_item_name);
			tvWxpay.setText(this.getString(R.string.wx_pay_name));
			
			ImageView ivIcon = (ImageView) alipayLayout.findViewById(R.id.pay_item_icon);
			ivIcon.setImageResource(R.drawable.pay_select_alipay);
			
			ImageView ivIconWx = (ImageView) wxPayLayout.findViewById(R.id.pay_item_icon);
			ivIconWx.setImageResource(R.drawable.pay_select_wx);
			
			// The merchant comment comes first and the class's other notes follow on a new line;
			// e.g. "A" and "B" give "A\nB". If both are empty, the notice text, title and divider
			// are hidden.
			boolean bShowNotice = false;
			String strNotice = "";
			
			if(cardMerchant != null && LangUtils.isNotEmpty(cardMerchant.getComment())) {
				strNotice = cardMerchant.getComment();
				bShowNotice = true;
			}
			
			if(LangUtils.isNotEmpty(cardClass.getOtherNotes())) {
				bShowNotice = true;
				if(LangUtils.isNotEmpty(strNotice)) {
					strNotice += "\n" + cardClass.getOtherNotes();
				}else {
					strNotice = cardClass.getOtherNotes();
				}
			}
			
			if(bShowNotice && LangUtils.isNotEmpty(strNotice)) {
				noticeTextView.setVisibility(View.VISIBLE);
				line4View.setVisibility(View.VISIBLE);
				noticeTitleTextView.setVisibility(View.VISIBLE);
				noticeTextView.setText(strNotice);
			}else {
				noticeTextView.setVisibility(View.GONE);
				line4View.setVisibility(View.GONE);
				noticeTitleTextView.setVisibility(View.GONE);
			}
				
			// With no merchant, the name and location views keep whatever the layout defines.
			if(cardMerchant != null) {
				merchantNameTextView.setText(cardMerchant.getName() != null ? cardMerchant.getName() : "");
				if(LangUtils.isNotEmpty(cardMerchant.getLocation())) {
					locTextView.setVisibility(View.VISIBLE);
					locTextView.setText(cardMerchant.getLocation());
				}else {
					locTextView.setVisibility(View.GONE);
				}
				
			}
			
			// The button background follows the course type, as the logo does.
			confirmButton.setBackgroundResource(getBtnBgDrawableID(cardClass.getCourseType()));
			confirmButton.setOnClickListener(this);
		}
	}
	
	/**
	 * Course types 0 and 2 to 6 have their own background; any other value, including 1, keeps the
	 * fitness default.
	 */
	private int getBtnBgDrawableID(int courseType) {

		int drawableID = R.drawable.btn_fitness_bg_1;
		switch(courseType) {
		case 0:
			drawableID = R.drawable.btn_fitness_bg_1;
			break;
			
		case 2:
			drawableID = R.drawable.btn_swim_bg_1;
			break;
			
		case 3:
			drawableID = R.drawable.btn_yoga_bg_1;
			break;
			
		case 4:
			drawableID = R.drawable.btn_dance_bg_1;
			break;
			
		case 5:
			drawableID = R.drawable.btn_bike_bg_1;
			break;
			
		case 6:
			drawableID = R.drawable.btn_kongfu_bg_1;
			break;
			
		}
		
		return drawableID;
	}
	
	/**
	 * Uses the same type mapping as getBtnBgDrawableID: unlisted values, including 1, fall back to
	 * the fitness picture.
	 */
	private int getClassTypeDrawableID(int courseType) {
		int drawableID = R.drawable.fitness_pic;
		switch(courseType) {
		case 0:
			drawableID = R.drawable.fitness_pic;
			break;
			
		case 2:
			drawableID = R.drawable.swim_pic;
			break;
			
		case 3:
			drawableID = R.drawable.yoga_pic;
			break;
			
		case 4:
			drawableID = R.drawable.dance_pic;
			break;
			
		case 5:
			drawableID = R.drawable.bike_pic;
			break;
			
		case 6:
			drawableID = R.drawable.kongfu_pic;
			break;
		}
		
		return drawableID;
	}
	
	
	/**
	 * 展示选课冲突提示框
	 * @param msg
	 */
	private void showConflictDialog(String msg) {
		// The positive button gets a null listener; the dialog shows msg under the conflict image.
		CustomDialog.Builder b = new CustomDialog.Builder(BuySingleCardActivity.this)
		.setPositiveButton(R.string.yes, null);
			
		CustomDialog d = b.create();
		d.setMessage(msg);
		d.setTitleImage(R.drawable.image_book_conflct);
		d.show();
	}
	
	/**
	 * An empty classId does nothing. Only a success result calls notifyBookSucc; on failure the
	 * page stays open.
	 */
	private void aliPay(String classId) {
		if(!LangUtils.isEmpty(classId)) {
			LogUtils.d("dddddddd classid:%s", classId);
			AlipayPay.paySingleCard(BuySingleCardActivity.this, classId, new PayResultListener() {
				
				@Override
				public void onResult(boolean success) {
					LogUtils.d("ddddddddddd alipay 回调：%s", success);
					if(success) {
						notifyBookSucc();
					}
				}
			});
		}
	}
	
	/**
	 * 支付成功后，关闭购买页面触发一些操作
	 */
	public void notifyBookSucc() {
		// Tells the session manager that orders changed, shows a toast, then returns RESULT_OK to
		// the caller and closes.
		CardSessionManager.getSessionManager().notifyOrders(true);
		ViewUtils.showToast(getString(R.string.book_class_succ), 0);
		
		Intent intent = new Intent();
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * The result listener has an empty body, so this page stays open whatever the WeChat outcome
	 * is.
	 */
	private void wxPay(String classId) {
		if(wxPay == null) {
			wxPay = new WXPay(this);
		}
		
		wxPay.paySingleCard(cardClass.getClassID(), new PayResultListener() {
			@Override
			public void onResult(boolean success) {	}
		});
	}
	

	@Override
	public void onClick(View v) {
		// The confirm button needs a class with a class ID; otherwise it only logs and returns.
		if(v.equals(confirmButton)) {
			if (cardClass == null || cardClass.getClassID() == null) {
				LogUtils.d("dddddddddd in single cardClass:%s", cardClass);
				return;
			}
			LogUtils.d("ddddddddd wxrb is checked:%s aliRb is checked:%saliRb is checked:%s", wxRb.isChecked(), alipayRb.isChecked());
			// Whenever Alipay is not checked, the WeChat path is taken.
			if(alipayRb.isChecked()) {
				LogUtils.d("ddddddddd aliRb is checked");
				this.aliPay(cardClass.getClassID());
			}else {
				LogUtils.d("ddddddddd wxrb is checked");
				wxPay(cardClass.getClassID());
			}
			
		}else if (v.equals(alipayLayout)) {
			// Setting both buttons keeps exactly one payment method checked.
			alipayRb.setChecked(true);
			wxRb.setChecked(false);
		}else if (v.equals(wxPayLayout)) {
			alipayRb.setChecked(false);
			wxRb.setChecked(true);
		}else if (v.equals(backView)) {
			finish();
		}
		
	}
}
