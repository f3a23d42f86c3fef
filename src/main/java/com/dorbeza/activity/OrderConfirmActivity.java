/*
 * Booking confirmation screen for a single class. initData reads the class and merchant from the
 * extras. If the merchant is missing but the class is present, it fetches the merchant by the
 * class's merchant ID and builds the UI once that returns; otherwise it builds the UI at once. The
 * confirm button posts a booking request with the course ID, source, device ID and location when
 * known. On success it notifies the session manager, copies fields from the response into a result
 * intent and finishes with RESULT_OK. On failure it shows messages and allows the button to be
 * used again.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.CardMerchant;
import com.dorbeza.pay.AlipayPay;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

/**
 * 展示确认预约课程的界面
 *
 */
public class OrderConfirmActivity extends BaseActivity {

	private ImageView logoView; // /团课头像
	private TextView nameTextView; // 课程名称
	private TextView dateTextView; // 上课日期
	private TextView timeTextView; // 上课时间
	private TextView noticeTextView; // 上课注意事项
	private TextView noticeTitleTextView; 
	private TextView merchantNameTextView; // 所在健身房名称
	private TextView locTextView; // 所在健身房地址
	private TextView confirmButton; // 点击确认预约

	private View line1View;
	private View line2View;
	private View line3View;
	private View line4View;
	
	private CardClass cardClass; // 选中哪门课程的预约
	private CardMerchant cardMerchant; // 选中哪家健身房的课程的预约
	/**
	 * True from just before a request starts until either callback clears it, so taps during a
	 * request do not start a second one. It is volatile because the callbacks and the click
	 * handler share it.
	 */
	private volatile boolean bOrdering = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_confirm_order);
		setTitle("",true);
		mTitleBar.setBackPressedImageResource(R.drawable.ic_back_pressed);
		
		
		initData();
	}
	
	@Override
	protected boolean isTitleBarOverlay() {
		return true;
	}

	private void initData(){
		// With no extras, or with neither extra set, initUI never runs and the views stay as laid
		// out.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			cardClass = (CardClass) bundle
					.getSerializable("single_card_class");
			cardMerchant = (CardMerchant) bundle.getSerializable("single_card_merchant");

		} 
		
		if (cardMerchant == null) {

			LogUtils.d("dddddddddd cardmerchant is null");
			
			if (cardClass != null) {
				LogUtils.d("dddddddddd cardclass is not  null");

				// 通过课程信息中的cardMerchantId来请求健身房信息
				LogUtils.d("dddddddddd cardmerchant still is null");
				// If the fetch fails or returns no params, the listener returns early and initUI
				// is never called, so the confirm button stays unwired.
				CardDataManager.fetchMerchantDetails(
						cardClass.getMerchantID(),
						new CardDataManager.DataResultListener() {
							@Override
							public void onFinish(boolean ret,
									Object... params) {
								if (!ret || params == null || params.length <= 0) {
									return;
								}

								LogUtils.d("ddddddddddcardmerchant params:%s", params[0]);
								// 获取商家对象
								cardMerchant = (CardMerchant) params[0];
								// View setup is posted through ViewUtils.runInHandlerThread, not
								// run directly inside the fetch callback.
								ViewUtils.runInHandlerThread(new Runnable() {
									public void run() {
										initUI();
									}
								});								
							}
						});
			}
		}
		else {
			initUI();
		}
	}
	
	private void initUI() {
		// Without a class nothing is bound, including the confirm button's click listener.
		if (cardClass != null) {
			logoView = (ImageView) findViewById(R.id.class_pic);
			nameTextView = (TextView) findViewById(R.id.class_title);
			dateTextView = (TextView) findViewById(R.id.class_time_day);
			timeTextView = (TextView) findViewById(R.id.class_time_hour);
			noticeTextView = (TextView) findViewById(R.id.class_notice_details);
			merchantNameTextView = (TextView) findViewById(R.id.class_club_name);// 所在健身房名称
			locTextView = (TextView) findViewById(R.id.club_location_details);// 所在健身房地址
			confirmButton = (TextView) findViewById(R.id.button_confirm);
			noticeTitleTextView = (TextView) findViewById(R.id.class_notice);
			line1View = findViewById(R.id.line_horizontal_1);
			line2View = findViewById(R.id.line_horizontal_2);
			line3View = findViewById(R.id.line_horizontal_3);
			line4View = findViewById(R.id.line_horizontal_4);

			// An OutOfMemoryError while loading the picture is printed and swallowed, so the rest
			// of the screen still fills in without the logo.
			try {
				logoView.setImageResource(getClassTypeDrawableID(cardClass.getCourseType()));
			} 
			catch (OutOfMemoryError err) {
				err.printStackTrace();
			}

			nameTextView.setText(cardClass.getName() != null ? cardClass.getName() : "");
			dateTextView.setText(cardClass.getDate() != null ? cardClass.getDate() : "");
			timeTextView.setText(cardClass.getTime() != null ? cardClass.getTime() : "");

			// The notice joins the merchant comment and the class notes with a newline. For
			// example, comment "A" and notes "B" give "A\nB", while either one alone is shown
			// alone. When both are empty, the notice, its title and the fourth divider are hidden.
			boolean bShowNotice = false;
			String strNotice = "";
			if (cardMerchant != null && LangUtils.isNotEmpty(cardMerchant.getComment())) {
				strNotice = cardMerchant.getComment();
				bShowNotice = true;
			}

			if (LangUtils.isNotEmpty(cardClass.getOtherNotes())) {
				bShowNotice = true;
				if (LangUtils.isNotEmpty(strNotice)) {
					strNotice = strNotice + "\n" + cardClass.getOtherNotes();
				}
				else {
					strNotice = cardClass.getOtherNotes();
				}
			}
			
			if (bShowNotice && LangUtils.isNotEmpty(strNotice)) {
				noticeTextView.setVisibility(View.VISIBLE);
				line4View.setVisibility(View.VISIBLE);
				noticeTitleTextView.setVisibility(View.VISIBLE);
				noticeTextView.setText(strNotice);
			}
			else {
				noticeTextView.setVisibility(View.GONE);
				line4View.setVisibility(View.GONE);
				noticeTitleTextView.setVisibility(View.GONE);
			}

			// If the merchant is still null, the name and location views keep their layout
			// defaults.
			if (cardMerchant != null) {
				merchantNameTextView.setText(cardMerchant.getName() != null ? cardMerchant.getName() : "");
				
				if (LangUtils.isNotEmpty(cardMerchant.getLocation())) {
					locTextView.setVisibility(View.VISIBLE);
					locTextView.setText(cardMerchant.getLocation());
				}
				else {
					locTextView.setVisibility(View.GONE);
				}
			}
			
			confirmButton.setBackgroundResource(getBtnBgDrawableID(cardClass.getCourseType()));
			confirmButton.setOnClickListener(this);
		}
	}
	
	/**
	 * Maps course types 1 to 6 to button backgrounds. Any other value falls back to the fitness
	 * background, the same as type 1.
	 */
	private int getBtnBgDrawableID(int courseType) {
		int drawableId = R.drawable.btn_fitness_bg;
		switch (courseType) {
		case 1:
			drawableId = R.drawable.btn_fitness_bg;
			break;

		case 2:
			drawableId =  R.drawable.btn_swim_bg;
			break;

		case 3:
			drawableId =  R.drawable.btn_yoga_bg;
			break;

		case 4:
			drawableId =  R.drawable.btn_dance_bg;
			break;

		case 5:
			drawableId =  R.drawable.btn_bike_bg;
			break;

		case 6:
			drawableId =  R.drawable.btn_kongfu_bg;
			break;

		default:
			break;
		}

		return drawableId;
	}


	/**
	 * Uses the same type mapping as the button background, but returns class pictures. Unknown
	 * types get the fitness picture.
	 */
	private int getClassTypeDrawableID(int courseType) {
		int drawableId = R.drawable.fitness_pic;
		switch (courseType) {
		case 1:
			drawableId = R.drawable.fitness_pic;
			break;

		case 2:
			drawableId =  R.drawable.swim_pic;
			break;

		case 3:
			drawableId =  R.drawable.yoga_pic;
			break;

		case 4:
			drawableId =  R.drawable.dance_pic;
			break;

		case 5:
			drawableId =  R.drawable.bike_pic;
			break;

		case 6:
			drawableId =  R.drawable.kongfu_pic;
			break;

		default:
			break;
		}

		return drawableId;
	}


	@Override
	public void onClick(View v) {

		// Only the confirm button reacts, and only when the class has an ID.
		if (v.equals(confirmButton) &&
				cardClass != null && cardClass.getClassID() != null) {

			int nRemaining = cardClass.getRemaining();
			// A remaining count of zero or less blocks the booking with a warning, except for -1,
			// which is let through. For example, 0 is blocked while -1 and 3 proceed.
			if (nRemaining <= 0 && nRemaining != -1) {
				ViewUtils.showToast(getString(R.string.order_class_warn),1);
				return;
			}

			final UrlRequest urlRequest;
			urlRequest = new UrlRequest("/client/order-course");

			urlRequest.addPostParam("course_id", cardClass.getClassID());
			urlRequest.addPostParam("source","android");
			// The device ID is sent only when it is non-empty.
			if (LangUtils.isNotEmpty(SysUtils.mUniquePsuedoID)) {
				urlRequest.addPostParam("device_id",SysUtils.mUniquePsuedoID);
			}

			// Latitude and longitude are added only when the location manager has a location.
			if (CardLocationManager.getInstance().getLocation() != null) {
				urlRequest.addPostParam("lat",CardLocationManager.getInstance().getLocation().getLatitude());  //用户所在位置的纬度，如果存在的话
				urlRequest.addPostParam("lon", CardLocationManager.getInstance().getLocation().getLongitude());//用户所在位置的经度，如果存在的话
			}
			
			showLoadingDialog();
			// Only the first tap starts a request. The flag is set here, before start, and cleared
			// on the handler in both callbacks.
			if (!bOrdering) {
				bOrdering = true;

				urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
					@Override
					public void requestFinished(UrlRequest request) {

						// Clearing the flag and dismissing the dialog are posted separately, ahead
						// of the success handling.
						ViewUtils.runInHandlerThread(new Runnable() {
							public void run() {
								bOrdering = false;
								dismissLoadingDialog();
								
							}
						});

						// The JSON data can be null. In that case the result intent carries no
						// extras but is still returned with RESULT_OK.
						final JSONObject data = request.getJsonData();

						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								
								// Orders-changed listeners are notified before the success toast
								// and the finish.
								CardSessionManager.getSessionManager().notifyOrdersChanged();
								ViewUtils.showToast(getString(R.string.book_class_succ), 0);
								Intent intent = new Intent();
								
								if (data != null) {
									String url = WebUtils.getJsonString(data, "coupon_url");
									// This flag is always true, whatever the response contains.
									boolean showWeb = true;
									String strDesc = WebUtils.getJsonString(data, "desc");
									String strDesc2 = WebUtils.getJsonString(data, "desc2");
									
									intent.putExtra("gift_desc", strDesc);
									intent.putExtra("gift_desc2", strDesc2);
									intent.putExtra("coupons_share_url", url);
									intent.putExtra("gift_show_web_view", showWeb);
									
									
									int order_id = WebUtils.getJsonInt(data, "order_id");
									// The caller must read these exact extra keys, including their
									// spelling.
									intent.putExtra("xx_order_id", order_id);
									
									int course_type = WebUtils.getJsonInt(data, "course_type");
									intent.putExtra("xx_course_type", course_type);
									
									String alert_html = WebUtils.getJsonString(data, "alert_html");
									intent.putExtra("xx_course_alert_html", alert_html);
									
									String alert_proportion = WebUtils.getJsonString(data, "alert_proportion");
									intent.putExtra("xx_course_aldert_proportion", alert_proportion);

									
									// The optional nested block adds the gym name, gym ID, mate
									// count and tip only when it is present.
									JSONObject xxObject = WebUtils.getJsonObject(data,"xxquan");
									if (xxObject != null) {
										String gym_name = WebUtils.getJsonString(xxObject, "gym_name");
										int gym_id = WebUtils.getJsonInt(xxObject, "gym_id");
										int mate_num  = WebUtils.getJsonInt(xxObject, "mate_num");
										String tip = WebUtils.getJsonString(xxObject, "mate_msg");
										intent.putExtra("xx_gym_name", gym_name);
										intent.putExtra("xx_gym_id", gym_id);
										intent.putExtra("xx_gym_mate_count", mate_num);
										intent.putExtra("xx_order_success_tip", tip);
									}
									
									
									// The share block holds four channel objects, each read for a
									// title and a description. The last channel contributes only
									// its description.
									JSONObject share = WebUtils.getJsonObject(data,"share");
									if (share != null) {
										JSONObject wechatFriend = WebUtils.getJsonObject(share,"wechat_friend");
										String wechatFriendDec = WebUtils.getJsonString(wechatFriend, "desc");
										String wechatFriendTitle = WebUtils.getJsonString(wechatFriend, "title");
										
										JSONObject wechatAll = WebUtils.getJsonObject(share,"wechat_circle");
										String wechatAllDec = WebUtils.getJsonString(wechatAll, "desc");
										String wechatAllTitle = WebUtils.getJsonString(wechatAll, "title");

										JSONObject qqShare = WebUtils.getJsonObject(share,"qq");
										String qqShareDec = WebUtils.getJsonString(qqShare, "desc");
										String qqShareTitle = WebUtils.getJsonString(qqShare, "title");
										
										JSONObject weibo = WebUtils.getJsonObject(share,"weibo");
										String weiboDec = WebUtils.getJsonString(weibo, "desc");

										intent.putExtra("gift_wx_all_share_title", wechatAllTitle);
										intent.putExtra("gift_wx_all_share_desc", wechatAllDec);
										intent.putExtra("gift_wx_friend_share_title", wechatFriendTitle);
										intent.putExtra("gift_wx_friend_share_desc", wechatFriendDec);

										intent.putExtra("gift_qq_share_title", qqShareTitle);
										intent.putExtra("gift_qq_share_desc", qqShareDec);
										
										intent.putExtra("gift_weibo_share_desc", weiboDec);
									}
								}
								// Hands the intent back to the caller and closes this screen.
								setResult(RESULT_OK, intent);
								finish();
							}
						});
					}

					@Override
					public void requestFailed(UrlRequest request, int statusCode, String message) {
						
						// A non-null message is shown in a conflict dialog, and the network toast
						// appears on every failure.
						if(message!=null){
							final String msg = message;
							AlipayPay.showConflictDialog(OrderConfirmActivity.this, msg);
						}
						ViewUtils.runInHandlerThread(new Runnable() {
							public void run() {
								ViewUtils.showToast(getString(R.string.no_network_warn), 0);
								bOrdering = false;
								dismissLoadingDialog();
							}
						});

					}
				});
				// The delegate is set before start, so both callbacks are in place when the
				// request runs.
				urlRequest.start();
			}			
		}
	}

}
