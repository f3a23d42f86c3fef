/*
 * Confirms a booking of one class. The intent supplies the class and, optionally, its merchant. A
 * missing merchant is looked up first in the local database and then fetched from the server, and
 * the views are filled only once that lookup settles. The confirm button posts the order to the
 * server. On success it notifies the session manager and returns RESULT_OK with gift and share
 * extras, then finishes. A server-side refusal shows a dialog with the server's message, and a
 * request failure shows a network toast. The integer course type selects both the picture and the
 * button background.
 */
package com.dorbeza.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.CardClass;
import com.dorbeza.card.model.CardMerchant;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import org.json.JSONObject;

public class OrderConfirmActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Required for anything to render or be booked; only the intent sets it.
	 */
	private CardClass cardClass;
	/**
	 * May be filled later, from the fetch callback instead of onCreate.
	 */
	private CardMerchant cardMerchant;

	private ImageView logoView;
	private TextView nameTextView;
	private TextView dateTextView;
	private TextView timeTextView;
	private TextView noticeTextView;
	private TextView merchantNameTextView;
	private TextView locTextView;
	private TextView confirmButton;
	
	private TextView noticeTitleTextView;
	
	private View line1View;
	private View line2View;
	private View line3View;
	private View line4View;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_order);
		setLeft("");
		getLeftButton().setImageResource(R.drawable.ic_back_pressed);
		initData();
	}

	@Override
	protected boolean needOverlayTitle() {
		return true;
	}
	
	/**
	 * Resolves the merchant in this order: intent extra, then the local database when
	 * CardManager.cardDBManager exists, then a remote fetch. If the class is null, initUI never
	 * runs, so no views are bound and the confirm button has no listener.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			cardClass = (CardClass) bundle.getSerializable("single_card_class");
			cardMerchant = (CardMerchant) bundle.getSerializable("single_card_merchant");
		}
		
		if (cardMerchant == null) {
			LogUtils.d("dddddddddd cardmerchant is null");
			if (cardClass != null) {
				LogUtils.d("dddddddddd cardclass is not  null");
				if (CardManager.cardDBManager != null) {
					cardMerchant = CardManager.cardDBManager.loadMerchantByMerchantId(cardClass.getMerchantID());
				}
				
				if (cardMerchant == null) {
					LogUtils.d("dddddddddd cardmerchant still is null");
					// The views are filled only when this callback succeeds. A failed fetch leaves
					// the screen unfilled.
					CardDataManager.fetchMerchantDetails(cardClass.getMerchantID(), new CardDataManager.DataResultListener() {
						
						@Override
						public void onFinish(boolean ret, Object... params) {
							// Needs a true result and at least one parameter; the first parameter
							// is taken as the merchant.
							if (ret && params != null && params.length > 0) {
								LogUtils.d("ddddddddddcardmerchant params:%s", params[0]);
								cardMerchant = (CardMerchant) params[0];
								// The view update is handed to ViewUtils.runInHandlerThread
								// instead of running directly in this callback.
								ViewUtils.runInHandlerThread(new Runnable() {
									
									@Override
									public void run() {
										initUI();
									}
								});
							}
						}
					});
				} else {
					initUI();
				}
			}
		} else {
			initUI();
		}
	}

	/**
	 * Does nothing without a class. A null merchant leaves the merchant name and location as the
	 * layout defines them, but the notice can still show the class notes.
	 */
	private void initUI() {
		if (cardClass != null) {
			logoView = (ImageView) findViewById(R.id.class_pic);
			nameTextView = (TextView) findViewById(R.id.class_title);
			dateTextView = (TextView) findViewById(R.id.class_time_day);
			timeTextView = (TextView) findViewById(R.id.class_time_hour);
			noticeTextView = (TextView) findViewById(R.id.class_notice_details);
			merchantNameTextView = (TextView) findViewById(R.id.class_club_name);
			locTextView = (TextView) findViewById(R.id.club_location_details);
			confirmButton = (TextView) findViewById(R.id.button_confirm);
			
			noticeTitleTextView = (TextView) findViewById(R.id.class_notice);
			
			line1View = findViewById(R.id.line_horizontal_1);
			line2View = findViewById(R.id.line_horizontal_2);
			line3View = findViewById(R.id.line_horizontal_3);
			line4View = findViewById(R.id.line_horizontal_4);
			
			logoView.setImageResource(getClassTypeDrawableID(cardClass.getCourseType()));
			nameTextView.setText(cardClass.getName() != null ? cardClass.getName() : "");
			dateTextView.setText(cardClass.getDate() != null ? cardClass.getDate() : "");
			timeTextView.setText(cardClass.getTime() != null ? cardClass.getTime() : "");
			
			// The merchant comment and the class notes are joined with a newline: a comment "Bring
			// towel" and notes "Arrive early" give "Bring towel\nArrive early". If both are empty,
			// the notice title, text and fourth divider are hidden.
			boolean bShowNotice = false;
			String strNotice = "";
			if (cardMerchant != null) {
				if (LangUtils.isNotEmpty(cardMerchant.getComment())) {
					strNotice = cardMerchant.getComment();
					bShowNotice = true;
				}
			}
			if (LangUtils.isNotEmpty(cardClass.getOtherNotes())) {
				bShowNotice = true;
				if (LangUtils.isNotEmpty(strNotice)) {
					strNotice += "\n" +cardClass.getOtherNotes();
				}else {
					strNotice = cardClass.getOtherNotes();
				}
				
			}
			if (bShowNotice&&LangUtils.isNotEmpty(strNotice)) {
				noticeTextView.setVisibility(View.VISIBLE);
				line4View.setVisibility(View.VISIBLE);
				noticeTitleTextView.setVisibility(View.VISIBLE);
				noticeTextView.setText(strNotice);
			}else {
				noticeTextView.setVisibility(View.GONE);
				line4View.setVisibility(View.GONE);
				noticeTitleTextView.setVisibility(View.GONE);
			}
			
			if (cardMerchant != null) {
				merchantNameTextView.setText(cardMerchant.getName() != null ? cardMerchant.getName() : "");
				if (LangUtils.isNotEmpty(cardMerchant.getLocation())) {
					locTextView.setVisibility(View.VISIBLE); 
					locTextView.setText(cardMerchant.getLocation());
				}else {
					locTextView.setVisibility(View.GONE); 
				}
			}
			
			// The background follows the same course type as the picture set above.
			confirmButton.setBackgroundResource(getBtnBgDrawableID(cardClass.getCourseType()));
			confirmButton.setOnClickListener(this);
		}
	}
	
	/**
	 * Course types 2 to 6 get their own background. Every other value, including 1, falls back to
	 * the fitness background. Keep this mapping in step with getClassTypeDrawableID.
	 */
	private int getBtnBgDrawableID (int courseType) {
		int drawableId = R.drawable.btn_fitness_bg;
		switch (courseType) {
		case 2:
			drawableId = R.drawable.btn_swim_bg;
			break;
		case 3:
			drawableId = R.drawable.btn_yoga_bg;
			break;
		case 4:
			drawableId = R.drawable.btn_dance_bg;
			break;
		case 5:
			drawableId = R.drawable.btn_bike_bg;
			break;
		case 6:
			drawableId = R.drawable.btn_kongfu_bg;
			break;

		default:
			break;
		}
		
		return drawableId;
	}
	
	/**
	 * Uses the same course-type mapping as getBtnBgDrawableID, with the fitness picture as the
	 * fallback.
	 */
	private int getClassTypeDrawableID(int courseType) {
		int drawableId = R.drawable.fitness_pic;
		switch (courseType) {
		case 2:
			drawableId = R.drawable.swim_pic;
			break;
		case 3:
			drawableId = R.drawable.yoga_pic;
			break;
		case 4:
			drawableId = R.drawable.dance_pic;
			break;
		case 5:
			drawableId = R.drawable.bike_pic;
			break;
		case 6:
			drawableId = R.drawable.kongfu_pic;
			break;

		default:
			break;
		}
		
		return drawableId;
	}
	
	/**
	 * Has one positive button with no listener, so tapping it only closes the dialog.
	 */
	private void showConflictDialog(String msg) {
		CustomDialog.Builder builder = new CustomDialog.Builder(OrderConfirmActivity.this).setPositiveButton(R.string.yes, null);
		CustomDialog dialog = builder.create();
		dialog.setMessage(msg);
		dialog.setTitleImage(R.drawable.image_book_conflct);
		dialog.show();
	}


	@Override
	public void onClick(View v) {
		if (v.equals(confirmButton)) {
			// Without a class id the click does nothing.
			if (cardClass != null && cardClass.getClassID() != null) {
				int nRemaining = cardClass.getRemaining();
				// -1 means no limit on remaining places
				if (nRemaining <= 0 && nRemaining != -1) {
					ViewUtils.showToast(getString(R.string.order_class_warn), Toast.LENGTH_LONG);
					return;
				}
				// Posts only course_id. Both callbacks hand their work to runInHandlerThread
				// before touching views or toasting.
				UrlRequest orderRequest = new UrlRequest("/client/order-course");
				orderRequest.addPostParam("course_id", cardClass.getClassID());
				orderRequest.setDelegate(new UrlRequest.RequestDelegate() {

					@Override
					public void requestFinished(UrlRequest request) {
						final JSONObject json = request.getJsonData();
						// A missing code reads as -1 and therefore counts as failure; only 0 is
						// success.
						final int succ = WebUtils.getJsonInt(json, "code", -1);
						final JSONObject data = WebUtils.getJsonObject(json, "data");
						
						LogUtils.d("dddddddd confirm order finished succ:%s", succ);
						if (succ == 0) {
							ViewUtils.runInHandlerThread(new Runnable() {
								
								@Override
								public void run() {
									// The session manager is notified before the result is set and
									// the screen finishes.
									CardSessionManager.getSessionManager().notifyOrders(true);
									ViewUtils.showToast(getString(R.string.book_class_succ), Toast.LENGTH_SHORT);
									
									// If the response has no data object, the caller still gets
									// RESULT_OK with an intent carrying no extras.
									Intent intent = new Intent();
									if (data != null) {
										String url = WebUtils.getJsonString(data, "coupon_url");
										// Never changes, so the web-view flag is always sent as
										// true.
										boolean showWeb = true;
										String strDesc = WebUtils.getJsonString(data, "desc");
										String strDesc2 = WebUtils.getJsonString(data, "desc2");
										intent.putExtra("gift_desc", strDesc);
										intent.putExtra("gift_desc2", strDesc2);
										intent.putExtra("coupons_share_url", url);
										intent.putExtra("gift_show_web_view", showWeb);
										JSONObject share = WebUtils.getJsonObject(data, "share");
										// With no share object, every channel gets the same
										// default title and description strings. The last channel
										// gets only a description in either branch.
										if (share != null) {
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
											
											intent.putExtra("gift_wx_all_share_title", wechatAllTitle);
											intent.putExtra("gift_wx_all_share_desc", wechatAllDec);
											intent.putExtra("gift_wx_friend_share_title", wechatFriendTitle);
											intent.putExtra("gift_wx_friend_share_desc", wechatFriendDec);
											intent.putExtra("gift_qq_share_title", qqShareTitle);
											intent.putExtra("gift_qq_share_desc", qqShareDec);
											intent.putExtra("gift_weibo_share_desc", weiboDec);
										} else {
											intent.putExtra("gift_wx_all_share_title", getString(R.string.wx_qq_share_title));
											intent.putExtra("gift_wx_all_share_desc", getString(R.string.wx_qq_share_dec));
											intent.putExtra("gift_wx_friend_share_title", getString(R.string.wx_qq_share_title));
											intent.putExtra("gift_wx_friend_share_desc", getString(R.string.wx_qq_share_dec));
											intent.putExtra("gift_qq_share_title", getString(R.string.wx_qq_share_title));
											intent.putExtra("gift_qq_share_desc", getString(R.string.wx_qq_share_dec));
											intent.putExtra("gift_weibo_share_desc", getString(R.string.wx_qq_share_dec));
										}
									}
									// Goes to whichever screen started this one for a result,
									// before the screen closes.
									setResult(RESULT_OK, intent);
									finish();
								}
							});
						} else {
							ViewUtils.runInHandlerThread(new Runnable() {
								
								@Override
								public void run() {
									// Falls back to the local default message when the response
									// has no "msg".
									String msg = WebUtils.getJsonString(json, "msg", getString(R.string.default_conflict_msg));
									
									showConflictDialog(msg);
								}
							});
						}
					}

					@Override
					public void requestFailed(UrlRequest request, int erroCode) {
						ViewUtils.runInHandlerThread(new Runnable() {
							
							@Override
							public void run() {
								ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
							}
						});
					}
				});
				orderRequest.start();
			}
			
			
		}
	}
}
