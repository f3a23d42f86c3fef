/*
 * Shows a checkout screen for buying one class and starts payment for it. The class, an optional
 * merchant and a personal-course flag arrive as intent extras; if the merchant is missing it is
 * fetched first, and only then does initUI bind the views and fill them in. The two payment rows
 * act as a manual either-or choice kept in onClick, and the confirm button sends the class ID to
 * AlipayPay or WXPay depending on which row is checked. A successful AlipayPay result ends in
 * notifyBookSucc, which returns RESULT_OK to the caller; a successful WXPay result only logs and
 * refreshes user info.
 */
package com.dorbeza.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.CardMerchant;
import com.dorbeza.model.event.BuySuccEvent;
import com.dorbeza.pay.AlipayPay;
import com.dorbeza.pay.PayResultListener;
import com.dorbeza.pay.WXPay;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.greenrobot.eventbus.EventBus;

public class BuySingleCardActivity extends BaseActivity {
	
	private ImageView backView;
	private ImageView logoView;
	
	private CardClass cardClass;
	private CardMerchant cardMerchant;
	
	private TextView tvTitle;
	private TextView nameTextView;
	private TextView dateTextView;
	private TextView timeTextView;
	private TextView merchantNameTextView;
	private TextView locTextView;
	private TextView noticeTextView;
	private TextView confirmButton;
	private TextView noticeTitleTextView;
	private TextView moneyView;	
	/**
	 * All view fields are assigned only in initUI, so onClick and the payment paths assume initUI
	 * has already run.
	 */
	private View line4View;
	
	private RelativeLayout alipayLayout;
	private RelativeLayout wxPayLayout;

	private RadioButton wxRb;
	private RadioButton alipayRb;
	
	/**
	 * Chooses both the title text and which payment endpoint (personal single or single card) is
	 * called.
	 */
	private boolean isPersonalCourse = false;
	
	/**
	 * Created lazily on the first WXPay confirm and reused for later taps.
	 */
	private WXPay wxPay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_once);

		initData();
	}
	
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			cardClass = (CardClass) bundle.getSerializable("single_card_class");
			cardMerchant = (CardMerchant) bundle.getSerializable("single_card_merchant");
			isPersonalCourse = bundle.getBoolean("is_buy_personal_course", false);
		}
		// When both extras are null, neither branch builds the UI, so no views are bound and no
		// listeners are set.
		if (cardMerchant == null){
			// Merchant not passed in: load it first, then build the UI
			if (cardClass != null){
				CardDataManager.fetchMerchantDetails(cardClass.getMerchantID(), new CardDataManager.DataResultListener() {
					
					@Override
					public void onFinish(boolean ret, Object... params) {
						// A failed fetch or an empty result leaves the screen without its UI;
						// initUI is only posted on success.
						if (ret && params != null && params.length > 0){
							cardMerchant = (CardMerchant)params[0];
							// initUI is posted through ViewUtils.runInHandlerThread instead of
							// being called directly inside the fetch callback.
							ViewUtils.runInHandlerThread(new Runnable() {

								@Override
								public void run() {
									initUI();
								}
							});
						}
					}
				});
			}
		}else{
			initUI();
		}
	}
	
	private void initUI(){
		// Everything is skipped without a class, which also leaves the views and listeners unset.
		if (cardClass != null){
			tvTitle = (TextView)findViewById(R.id.tv_title);
			logoView = (ImageView)findViewById(R.id.class_pic);
			nameTextView = (TextView)findViewById(R.id.class_title);
			dateTextView = (TextView)findViewById(R.id.class_time_day);
			timeTextView = (TextView)findViewById(R.id.class_time_hour);
			noticeTextView = (TextView)findViewById(R.id.class_notice_details);
			merchantNameTextView = (TextView)findViewById(R.id.class_club_name);
			locTextView = (TextView)findViewById(R.id.club_location_details);
			confirmButton = (TextView)findViewById(R.id.button_confirm);
			noticeTitleTextView = (TextView)findViewById(R.id.class_notice);
			moneyView = (TextView)findViewById(R.id.tv_money);
			line4View = findViewById(R.id.line_horizontal_4);
			backView = (ImageView)findViewById(R.id.iv_back);
			
			alipayLayout = (RelativeLayout)findViewById(R.id.alipay_item);
			wxPayLayout = (RelativeLayout)findViewById(R.id.wxpay_item);
			
			alipayRb = (RadioButton)alipayLayout.findViewById(R.id.pay_item_checkbox);
			wxRb = (RadioButton)wxPayLayout.findViewById(R.id.pay_item_checkbox);
			// Alipay is the default choice; the radio buttons themselves are not clickable, so
			// selection changes only through taps on the whole row in onClick.
			alipayRb.setChecked(true);
			alipayRb.setClickable(false);
			wxRb.setClickable(false);
			
			alipayLayout.setOnClickListener(this);
			wxPayLayout.setOnClickListener(this);
			backView.setOnClickListener(this);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) confirmButton.getLayoutParams();
			// The button is a third of SysUtils.WIDTH, e.g. 1080 gives 360.
			params.width = SysUtils.WIDTH / 3;
			confirmButton.setLayoutParams(params);
			
			if (isPersonalCourse)
				tvTitle.setText(R.string.personal_buy_once_title);
			else
				tvTitle.setText(R.string.once_buy);
			ViewUtils.setImageResource(logoView, getClassTypeDrawableID(cardClass.getCourseType()));	
			nameTextView.setText(cardClass.getName() != null ? cardClass.getName() : "");
			dateTextView.setText(cardClass.getDate() != null ? cardClass.getDate() : "");	
			timeTextView.setText(cardClass.getTime() != null ? cardClass.getTime() : "");
			// The pattern drops trailing zeros and keeps at most two decimals: 25.0 prints "25"
			// and 25.5 prints "25.5".
			NumberFormat doubleFormatter =new DecimalFormat("0.##");
			String moneyString = getString(R.string.once_amount, doubleFormatter.format(cardClass.getSinglePrice()));
			
			// Highlight the amount after the full-width colon
			Spannable spanString = null;
			// If the colon is missing, indexOf returns -1, so both spans start at 0 and style the
			// whole string.
			int index = moneyString.indexOf("：");
			spanString = new SpannableString(moneyString);
			spanString.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.papaya_primary_color)), index+1, spanString.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			// The size span covers the same range as the colour span, from just after the colon to
			// the end.
			spanString.setSpan(
					new AbsoluteSizeSpan(ViewUtils.rp(17)), index + 1, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			
			moneyView.setText(spanString);
			
			TextView tvAlipay = (TextView)alipayLayout.findViewById(R.id.pay_item_name);
			tvAlipay.setText(getString(R.string.alipay_name));

			TextView tvWxpay = (TextView)wxPayLayout.findViewById(R.id.pay_item_name);
			tvWxpay.setText(getString(R.string.wx_pay_name));
			
			ImageView alipayIcon = (ImageView)alipayLayout.findViewById(R.id.pay_item_icon);
			alipayIcon.setImageResource(R.drawable.pay_select_alipay);
			
			ImageView wxpayIcon = (ImageView)wxPayLayout.findViewById(R.id.pay_item_icon);
			wxpayIcon.setImageResource(R.drawable.pay_select_wx);
				
			String strNotice =  "";
			boolean bShowNotice = false;
			
			// The merchant comment comes first and the class notes follow after a newline, e.g.
			// comment "A" and notes "B" give "A\nB".
			if (cardMerchant != null && LangUtils.isNotEmpty(cardMerchant.getComment())){
				strNotice =  cardMerchant.getComment();
				bShowNotice = true;
			}
			
			if (LangUtils.isNotEmpty(cardClass.getOtherNotes())){
				bShowNotice = true;
				if (LangUtils.isNotEmpty(strNotice))
					strNotice += ("\n" + cardClass.getOtherNotes());
				else
					strNotice = cardClass.getOtherNotes();
			}
				
			// If both texts are empty, the notice title, its divider and the text are all hidden
			// together.
			if (bShowNotice && LangUtils.isNotEmpty(strNotice)){
				noticeTextView.setVisibility(View.VISIBLE);
				line4View.setVisibility(View.VISIBLE);
				noticeTitleTextView.setVisibility(View.VISIBLE);
				noticeTextView.setText(strNotice);
			}else{
				noticeTextView.setVisibility(View.GONE);
				line4View.setVisibility(View.GONE);
				noticeTitleTextView.setVisibility(View.GONE);
			}

            // Without a merchant, the name and location views keep whatever the layout defines.
            if (cardMerchant != null){
			    merchantNameTextView.setText(cardMerchant.getName() != null ? cardMerchant.getName() : "");
			    if (LangUtils.isNotEmpty(cardMerchant.getLocation())){
			    	locTextView.setVisibility(View.VISIBLE);
			    	locTextView.setText(cardMerchant.getLocation());
			    }else{
			    	locTextView.setVisibility(View.GONE);			    	
			    }
            }
			
			confirmButton.setBackgroundResource(getBtnBgDrawableID(cardClass.getCourseType()));
			confirmButton.setOnClickListener(this);
		}		
	}
	
	/**
	 * Types 2 to 6 get their own button background; any other value, such as 0 or 1, falls back to
	 * the fitness background, e.g. 4 gives btn_dance_bg_1.
	 */
	private int getBtnBgDrawableID(int courseType) {
		int drawableID = R.drawable.btn_fitness_bg_1;
		switch (courseType) {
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
		default:
			break;
		}
		return drawableID;		
	}
	
	/**
	 * Uses the same type codes as getBtnBgDrawableID, so the picture and the button always match,
	 * with fitness as the fallback.
	 */
	private int getClassTypeDrawableID(int courseType) {
		int drawableID = R.drawable.fitness_pic;
		switch (courseType) {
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
		default:
			break;
		}
		return drawableID;		
	}
	
	private void aliPay(String classId){
		// An empty class ID starts no payment and gives no feedback.
		if (!LangUtils.isEmpty(classId)){
			if (isPersonalCourse){
				AlipayPay.payPersonalSingle(this, classId, new PayResultListener() {
					
					@Override
					public void onResult(boolean success) {
						if (success){
							EventBus.getDefault().post(new BuySuccEvent(true));
							notifyBookSucc();
						}
					}
				});
			}else{
				AlipayPay.paySingleCard(this, classId, new PayResultListener() {
					
					@Override
					public void onResult(boolean success) {
						if (success){
							EventBus.getDefault().post(new BuySuccEvent(true));
							notifyBookSucc();							
						}
					}
				});				
			}
		}
	}
	
	/**
	 * Refreshes the user info and order state, shows a toast, and then closes the screen with a
	 * result.
	 */
	public void notifyBookSucc(){
		EventBus.getDefault().post(new BuySuccEvent(true));
		CardManager.logUmengEvent("buy_finish");
		CardSessionManager.getSessionManager().updateUserInfo();
		CardSessionManager.getSessionManager().notifyOrdersChanged();
		ViewUtils.showToast(getString(R.string.book_class_succ), Toast.LENGTH_SHORT);
		Intent i = new Intent();
		i.putExtra("from_single_order", true);
		// setResult has to come before finish so that the caller receives RESULT_OK with
		// from_single_order set.
		setResult(RESULT_OK, i);
		finish();			
	}
	
	private void wxPay(String classId){
		if (wxPay == null)
			wxPay = new WXPay(this);
		
		if (isPersonalCourse){
			// Unlike the AlipayPay path, success here only logs and refreshes user info; the
			// screen stays open and no result is set.
			wxPay.payPersonalSingle(classId, new PayResultListener() {
				
				@Override
				public void onResult(boolean success) {
					if (success){
						CardManager.logUmengEvent("buy_finish");
						CardSessionManager.getSessionManager().updateUserInfo();						
					}
				}
			});
		}else{
			wxPay.paySingleCard(classId, new PayResultListener() {
				
				@Override
				public void onResult(boolean success) {
					if (success){
						CardManager.logUmengEvent("buy_finish");
						CardSessionManager.getSessionManager().updateUserInfo();
					}
				}
			});			
		}
	}
	
	@Override
	public void onClick(View v) {
		// Views are matched by identity against the stored fields, which were bound in initUI.
		if (v.equals(confirmButton)){
			if (cardClass == null)
				return;
			// A class without an ID makes the confirm tap do nothing.
			if (cardClass.getClassID() != null){
				// The Alipay radio decides the path, so any state where it is unchecked goes to
				// WXPay.
				if (alipayRb.isChecked())
					aliPay(cardClass.getClassID());
				else
					wxPay(cardClass.getClassID());
			}
		}else if (v.equals(alipayLayout)){
			// Both radios are set explicitly because each lives in its own row layout, which keeps
			// exactly one checked.
			alipayRb.setChecked(true);
			wxRb.setChecked(false);
		}else if (v.equals(wxPayLayout)){
			alipayRb.setChecked(false);
			wxRb.setChecked(true);
		}else if (v.equals(backView)){
			finish();
		}
	}
}
