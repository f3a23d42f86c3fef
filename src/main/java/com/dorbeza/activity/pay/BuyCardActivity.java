/*
 * Lets the user choose a card package (a number of months) at the price level of a city, shows the
 * price after any regional reduction, the best coupon and the account balance, and then takes
 * payment from the balance, Alipay or WeChat. onCreate calls initData, which calls fetchPrices; a
 * successful response leads to updateData, which picks the level and packages, then
 * fetchMaxCoupon, which ends in updateUI. Swiping the pager calls resetWithPosition. The city
 * picker and the coupon picker both report back through onActivityResult. The fields shared by
 * these methods are cardCount, level, packages and the coupon arrays, which are indexed the same
 * way as packages.
 */
package com.dorbeza.activity.pay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.ComboActivity;
import com.dorbeza.activity.user.CouponsActivity;
import com.dorbeza.adapter.BuyCardPackageViewpagerAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardCityPriceManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.BuyCardPackage;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.event.BuySuccEvent;
import com.dorbeza.pay.AlipayPay;
import com.dorbeza.pay.PayResultListener;
import com.dorbeza.pay.WXPay;
import com.dorbeza.utils.BuyPricePageTransformer;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BuyCardActivity extends BaseActivity {

	private static final String GET_MAX_VALUE_OF_COUPONS = "/coupon/get-max-value-coupons";
	private static final String GET_PRICE_URL = "/item/new-price-info";
	private static final int HEIGHT_IN_SP = 40;
	private static final String MAIN_ANI_NAME = "alpha";
	private static final int ANI_DURTION = 300;
	
	/**
	 * Months in the selected package. It is matched against BuyCardPackage.getNumOfMonth() to find
	 * the package index, and it is the key under which resetTotalPrice looks up the price of a
	 * level.
	 */
	private int cardCount = 1;
	/**
	 * Price of the first package of the level divided by 100; it is shown in the title and in the
	 * upgrade dialog.
	 */
	private int unitPrice = 99;

	/**
	 * Account balance in currency units, since the server value in cents is divided by 100; it is
	 * subtracted from the displayed total and decides whether pay can use the balance alone.
	 */
	private float balance = 0f;

	// 上次的level
	 private int cardPeriodLevel = 0;
	// 升级
	private boolean needUpdateCity = false;;
	//
	private boolean showUpdate = true;

	/**
	 * Set from the launching intent; it switches every level and package lookup to the special
	 * variants and adds special=1 to the price request.
	 */
	private boolean isSpecialMerchant = false;

	@From(R.id.tv_balance)
	private TextView balanceTextView;

	private TextView couponsTextView, couponPriceTextView, totalPriceTextView;
	private ImageView rightArrowView;
	private RelativeLayout couponsLayout;
	private TextView packageOfCityView;

	private TextView dateEffective;
	private TextView buyTView;
	private WXPay wxPay;
	
	/**
	 * 
	 *  1,先获取到价格，2，再获取最多的优惠券。总价和优惠券价格＝最终付款价格
	 */
	private float totalPrice = 99;

	/**
	 * Subtracted unscaled from totalPrice after totalPrice has been divided by 100; zero means the
	 * response had no reduction.
	 */
	private int reduceAmount = 0; // 有地区优惠
	/**
	 * couponPrice, minCharge and couponId are parallel to packages, are reallocated as zero-filled
	 * arrays by updateData, and are filled by fetchMaxCoupon. A couponPrice of -1 marks a failed
	 * coupon fetch.
	 */
	private  int [] couponPrice;
	private  int[] minCharge;
	/**
	 * Minimum charge of the coupon for the current package, set only as a side effect of
	 * getCoupriceByCardcount. When it exceeds totalPrice, the coupon is neither displayed nor used
	 * for payment.
	 */
	private int currentMinCharge;
	
	private  long[] couponId;
	private TextView changeCityView;
	private ImageView changeCityArrowView;

	private String selectedCityName;

	/**
	 * Price level of the selected city; it is a key into priceLevelJsonObjects and is passed to
	 * every payment call.
	 */
	private int level = 2;

	private List<BuyCardPackage> packages;

	private ViewPager viewPager;

	private BuyCardPackageViewpagerAdapter buyCardPackageViewpagerAdapter;

	private ScrollView mScrollView;
	
	private boolean isNewUser = false;

	/**
	 * level_price entries for keys "1" to n, where n is the number of city price items; missing
	 * keys are skipped, so positions in the list need not match level numbers.
	 */
	private List<JSONObject> priceLevelObjects;
	/**
	 * Server object keyed by level as a string, whose values are keyed by month count, for example
	 * level "2" then "3" gives the three-month price object.
	 */
	private JSONObject priceLevelJsonObjects;
	private TextView mPrivacyTextView;
	private JSONObject currentPriceObject;
	private String title;
	/**
	 * Set to null by resetTotalPrice; when the server date fails to parse it stays null, and
	 * updateUI then derives it from startDay.
	 */
	private Date endDate;
	private Date startDay;
	private String format;
	/**
	 * City of the last card period, restored when the user declines the upgrade dialog.
	 */
	private String lastCityName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_agin);
		initView();

		initData();

		CardManager.logUmengEvent("buy_start");

	}

	private void initView() {
		setTitle(getString(R.string.package_choose), true);

		viewPager = (ViewPager) findViewById(R.id.viewpager_buy_package);
		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		dateEffective = (TextView) findViewById(R.id.tv_date_to_date);
		buyTView = (TextView) findViewById(R.id.tv_confirm_login);
		couponsTextView = (TextView) findViewById(R.id.tv_papaya_coupons);
		couponPriceTextView = (TextView) findViewById(R.id.tv_papaya_coupon_price);
		totalPriceTextView = (TextView) findViewById(R.id.tv_papaya_card_price1);
		rightArrowView = (ImageView) findViewById(R.id.iv_right_arrow);
		couponsLayout = (RelativeLayout)findViewById(R.id.layout_coupons);
		mPrivacyTextView = (TextView)findViewById(R.id.papaya_declare);
		packageOfCityView = (TextView) findViewById(R.id.tv_package_title);
		changeCityView = (TextView) findViewById(R.id.tv_change_city);
		changeCityArrowView = (ImageView) findViewById(R.id.iv_right_arrow_change);
		changeCityView.setOnClickListener(this);
		changeCityArrowView.setOnClickListener(this);
		
		mPrivacyTextView.setOnClickListener(this);
		buyTView.setOnClickListener(this);
		rightArrowView.setOnClickListener(this);
		couponsTextView.setOnClickListener(this);
		couponPriceTextView.setOnClickListener(this);
		// Shows the device city at once, before any price data has arrived; updateUI later
		// replaces this text with the computed title.
		packageOfCityView.setText(String.format(getString(R.string.buy_title_city),CardLocationManager.getInstance().getCityName()));

		// A negative page margin makes adjacent package pages overlap, so neighbours show at the
		// sides of the current page.
		viewPager.setPageMargin(-ViewUtils.rp(100));
		viewPager.setPageTransformer(true, new BuyPricePageTransformer());
		viewPager.setOffscreenPageLimit(2);

		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a finger is down or moving, the scroll view is told not to intercept
				// touches, so horizontal swipes reach the pager; ACTION_UP releases it. Returning
				// false lets the pager handle the event itself.
				mScrollView.requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
				return false;
			}
		});

	}

	private void initData() {
		selectedCityName = CardLocationManager.getInstance().getCityName();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// The two intent flags choose special pricing and whether updateData should ignore the
			// passed city and use the current location instead.
			isSpecialMerchant = bundle.getBoolean("jump_to_classlist_from_special_card", false);
			//是否要升级
			needUpdateCity = bundle.getBoolean("need_update_city");
		}
		
		
		if (isSpecialMerchant) {
			level = CardCityPriceManager.getInstance().getLevelSpecialByCity(selectedCityName);
		}else{
			level = CardCityPriceManager.getInstance().getLevelByCity(selectedCityName);
		}
		CardUser user = CardSessionManager.getSessionManager().getCardUser();
		// A new card starts the day after the current card expires, or today when there is no user
		// or no expiry date; resetTotalPrice may later replace this with the server start date.
		startDay = user == null ? null : user.getExpiredDate();
		if (startDay == null) {
			startDay = new Date();
		}else{
			startDay = LangUtils.dateByAddingTimeDay(startDay, 1);
		}
		
		format = getString(R.string.format_buy_card_date);

		initPrivacyView();
		//取价格
		fetchPrices(null);
	}



	/**
	 * Colours four characters from the first occurrence of each of two marker characters in the
	 * declaration text, so that text must contain both markers, each followed by at least three
	 * more characters.
	 */
	private void initPrivacyView() {
		String declare = getString(R.string.papaya_declare1);
		Spannable spanString = new SpannableString(declare);
		int index1 = declare.indexOf("使");
		int index2 = declare.indexOf("隐");
		spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_user_protocol)), index1, index1 + 4,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_user_protocol)), index2, index2 + 4,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		mPrivacyTextView.setText(spanString);
	}
	
	/**
	 * Runs when a pager page is selected: the page position indexes packages, the price is
	 * recomputed for the new month count, and the UI is refreshed with false so the upgrade dialog
	 * is not raised by swiping.
	 */
	private void resetWithPosition(int position) {
		if (packages != null && packages.size() > position) {
			BuyCardPackage buyCardPackage = packages.get(position);
			cardCount = buyCardPackage.getNumOfMonth();
			resetTotalPrice(level);
			updateUI(getCoupriceByCardcount(couponPrice),false);
		}
	}

	/**
	 * 获取各档价格，再获取每档最多的优惠券，再更新界面。
	 * 
	 * 本方法中主要在获取各时间段的价格，以及地区信息
	 * 
	 * @param phoneString
	 */
	private void fetchPrices(final String phoneString) {
		// The loading dialog is dismissed by the coupon callbacks or by showFetchPriceFailUI, so
		// it stays up across both requests.
		showLoadingDialog();
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (!LangUtils.isEmpty(phoneString)) {
			params.put("phone", phoneString);
		}
		if(isSpecialMerchant){
          params.put("special", 1);
		}
		UrlRequest urlRequest = new UrlRequest(GET_PRICE_URL, params);
		urlRequest.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFinished(UrlRequest request) {

					JSONObject data = request.getJsonData();
					// The last card period gives the level and city the user bought before; a
					// nonzero level above the current one later triggers the upgrade dialog.
					JSONArray cardPeriods = WebUtils.getJsonArray(data, "card_periods");
					if (cardPeriods != null && cardPeriods.size() > 0) {
						JSONObject cardPeriod = WebUtils.getJsonObject(cardPeriods, cardPeriods.size() - 1);
						cardPeriodLevel = WebUtils.getJsonInt(cardPeriod, "level");
						lastCityName = WebUtils.getJsonString(cardPeriod, "city");
					}
					JSONObject reduce = WebUtils.getJsonObject(data, "reduce");
					if (reduce != null) {
						reduceAmount = WebUtils.getJsonInt(reduce, "price");
					}
					// Balance arrives in cents with a default of 0, for example 1250 becomes 12.5.
					balance = WebUtils.getJsonInt(data, "balance", 0) / 100f;
					isNewUser = WebUtils.getJsonBoolean(data, "is_new_user");

					priceLevelJsonObjects = WebUtils.getJsonObject(data, "level_price");
					// The number of levels comes from the locally held city price items, not from
					// the response, and each level is read under its 1-based string key.
					int totalLevelCount = 0 ;
					if(isSpecialMerchant){
						if (LangUtils.isNotEmpty(CardCityPriceManager.getInstance().getCityPriceSpecialItems())) {
							totalLevelCount = CardCityPriceManager.getInstance().getCityPriceSpecialItems().size();
						}
					}else{
						if (LangUtils.isNotEmpty(CardCityPriceManager.getInstance().getCityPriceItems())) {
							totalLevelCount = CardCityPriceManager.getInstance().getCityPriceItems().size();
						}
					}
					priceLevelObjects = new ArrayList<JSONObject>(totalLevelCount);
					for (int i = 0; i < totalLevelCount; i++) {
						JSONObject priceLevel = WebUtils.getJsonObject(priceLevelJsonObjects,
								LangUtils.parseString(i + 1));
						if (priceLevel != null) {
							priceLevelObjects.add(priceLevel);
						}
					}

					// updateData must run before fetchMaxCoupon because it sets packages and
					// allocates the coupon arrays that the coupon callbacks write into.
					ViewUtils.runInHandlerThread(new Runnable() {
						public void run() {
							buyTView.setClickable(true);
							updateData(selectedCityName, level);
							fetchMaxCoupon();
						}
					});
			}

			@Override
			public void requestFailed(UrlRequest request, int errorCode, String resultString) {
				showFetchPriceFailUI();
			}
		});

		urlRequest.start();
	}

	private void showFetchPriceFailUI() {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
				dismissLoadingDialog();
				// Disabling the buy button keeps pay from running without price data; a later
				// successful fetch enables it again.
				buyTView.setClickable(false);
			}
		});
	}

	/**
	 * Asks the server for the best coupon of every package price in one request; if packages is
	 * null, no request is sent.
	 */
	private void fetchMaxCoupon() {

		String paramsString = "";

		if (packages != null) {
			final int size = packages.size();
			for (int i = 0; i < size; i++) {
				if (i == 0) {
					// Repeats the prices parameter once per package in package order, for example
					// "prices=99&prices=279" for two packages whose totals are 9900 and 27900.
					paramsString += "prices=" + String.valueOf(packages.get(i).getToalPrice() / 100);
				} else {
					paramsString += "&prices=" + String.valueOf(packages.get(i).getToalPrice() / 100);
				}
			}

			UrlRequest urlRequest = new UrlRequest(GET_MAX_VALUE_OF_COUPONS + "?" + paramsString);
			urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
				@Override
				public void requestFinished(final UrlRequest request) {
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							JSONObject data = request.getJsonData();

							for (int i = 0; i < size; i++) {
								// The response is keyed by the same divided price string that was
								// sent, so each package finds its own coupon entry; a missing
								// entry yields 0 for face value and minimum charge.
								JSONObject priceLevel = WebUtils.getJsonObject(data, String.valueOf(packages.get(i).getToalPrice() / 100));
								couponPrice[i] = WebUtils.getJsonInt(priceLevel, "face_value",0);
								minCharge[i] = WebUtils.getJsonInt(priceLevel, "min_charge",0);
								couponId[i] = WebUtils.getJsonLong(priceLevel, "id",0L);
								
							}
							dismissLoadingDialog();
							// Passing true allows the upgrade dialog, so it can appear after a
							// full price and coupon load.
							updateUI(getCoupriceByCardcount(couponPrice),true);
						}
					});
				}

				@Override
				public void requestFailed(UrlRequest request, int errorCode, String resultString) {
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							dismissLoadingDialog();
							for (int i = 0; i < size; i++) {
								// -1 sends updateUI into its third branch, which shows the coupon
								// prompt and charges the full price.
								couponPrice[i] = -1;
							}
							updateUI(-1,true);
						}
					});
				}
			});

			urlRequest.start();
		}
	}

	/**
	 * Chooses one of three coupon displays, subtracts the balance, then formats the total, the
	 * balance and the validity dates. couponPrice is the coupon for the current package: 0 means
	 * none, a positive value is a discount and -1 means the coupon fetch failed.
	 */
	private void updateUI(int couponPrice,boolean showUpdateNow) {

		float showBalance = 0;
		float totalPrice2Show = 0;
		// No coupon is applied when there is none or when its minimum charge is above the price,
		// for example a minimum charge of 100 with a price of 99.
		if (couponPrice == 0||currentMinCharge > totalPrice) {
			couponPriceTextView.setTextColor(getResources().getColor(R.color.text_color_gray));
			couponPriceTextView.setText("");
			rightArrowView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightArrowView.getLayoutParams();
			lp.width = getResources().getDimensionPixelOffset(R.dimen.arrow_width);
			rightArrowView.setLayoutParams(lp);
			totalPrice2Show = totalPrice;
		} else if (couponPrice > 0) {
			couponPriceTextView.setTextColor(getResources().getColor(R.color.orange));
			rightArrowView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightArrowView.getLayoutParams();
			lp.width = getResources().getDimensionPixelOffset(R.dimen.arrow_width);
			rightArrowView.setLayoutParams(lp);
			couponPriceTextView.setText(couponPrice == 0 ? getString(R.string.coupons_to_use) : String.format(getString(R.string.total_money),
					0 - couponPrice));
			// The discount is clamped at zero, for example 99 minus 20 shows 79, while 99 minus
			// 120 shows 0.
			totalPrice2Show = (totalPrice - couponPrice) > 0 ? (totalPrice - couponPrice) : 0;
		} else {
			couponPriceTextView.setTextColor(getResources().getColor(R.color.text_color_gray));
			couponPriceTextView.setText(getString(R.string.coupons_to_use));
			rightArrowView.setVisibility(View.VISIBLE);
			totalPrice2Show = totalPrice;
		}

		packageOfCityView.setText(title);

		// The balance is applied after the coupon: with 79 due and a balance of 30, the display
		// shows 49 to pay and 30 from the balance; with a balance of 100, it shows 0 to pay and 79
		// from the balance.
		if (balance > 0) {
			if (totalPrice2Show - balance > 0) {
				totalPrice2Show = totalPrice2Show - balance;
				showBalance = balance;
			} else {
				showBalance = totalPrice2Show;
				totalPrice2Show = 0;
			}
		}

		// 修复小数问题
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		String totalMoneyString = decimalFormat.format(totalPrice2Show);
		String toalstring2 = String.format(getString(R.string.total_money), totalMoneyString);
		String balance = decimalFormat.format(showBalance);
		String balanceString = String.format(getString(R.string.balance_to_use), balance);
		balanceTextView.setText(String.format(getString(R.string.total_money), showBalance < 0 ? 0 : showBalance));

		if (showBalance > 0) {
			totalPriceTextView.setText(toalstring2 + balanceString);
		} else {
			totalPriceTextView.setText(toalstring2);
		}

		// When no server end date exists, the period is counted as 31 days per month, including
		// the start day, for example 3 months ends 92 days after startDay.
		if (endDate == null) {
			endDate = LangUtils.dateByAddingTimeDay(startDay, cardCount * 31 - 1);
		}
		String endDateString = LangUtils.date2String(format, endDate);
		String startDateString = LangUtils.date2String(format, startDay);
		String format2 = getString(R.string.format_year_month_day);
		// One character is highlighted at offset 7, or 12 when the start date includes its year;
		// these offsets land just after the start date and its space only when the formatted start
		// date is 6 or 11 characters long.
		int indexBetweenDate = 7;
		if(!LangUtils.isSameYear(startDay, endDate)){
			endDateString = LangUtils.date2String(format2, endDate);
		}
		if(!LangUtils.isSameYear(new Date(), startDay)){
			startDateString = LangUtils.date2String(format2, startDay);
			indexBetweenDate = 12;
		}
		
		SpannableString spanString = new SpannableString(startDateString + " " + getString(R.string.between_date) + " " + endDateString);
		ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.text_color_deep_gray));
		spanString.setSpan(span, indexBetweenDate, indexBetweenDate+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		dateEffective.setText(spanString);
		couponsTextView.setClickable(true);
		couponPriceTextView.setClickable(true);

		// The upgrade dialog is shown only when an earlier period exists at a higher level than
		// the current city, the user has not already dismissed it, and the caller allows it.
		if (cardPeriodLevel != 0 && level < cardPeriodLevel && showUpdate && showUpdateNow) {
			showUpgradeDialog();
		}

	}

	/**
	 * 根据地区信息，获取对应档位的信息
	 * 
	 * @param cityName
	 * @param cardLevel
	 */
	private void updateData(String cityName, int cardLevel) {

		// With needUpdateCity set, the cityName argument is ignored and the city comes from the
		// current location, or from the default city for special pricing.
		if (needUpdateCity) {
			selectedCityName = isSpecialMerchant ? getString(R.string.default_city) : CardLocationManager.getInstance().getCityName();

			if (isSpecialMerchant) {
				level = CardCityPriceManager.getInstance().getLevelSpecialByCity(selectedCityName);
				packages = CardCityPriceManager.getInstance().getPackagesSpecialByLevel(level);
			}else{
				level = CardCityPriceManager.getInstance().getLevelByCity(selectedCityName);
				packages = CardCityPriceManager.getInstance().getPackagesByLevel(level);
			}

		} else {

			selectedCityName = isSpecialMerchant ? getString(R.string.default_city) : cityName;
			if (cityName != null) {
				if (isSpecialMerchant) {
					level = CardCityPriceManager.getInstance().getLevelSpecialByCity(cityName);
				}else{
					level = CardCityPriceManager.getInstance().getLevelByCity(cityName);
				}
			} else {
				// Without a city name, the level given by the caller is used directly;
				// showUpgradeDialog relies on this when lastCityName is null.
				level = cardLevel;
			}

			if (isSpecialMerchant) {
				packages = CardCityPriceManager.getInstance().getPackagesSpecialByLevel(level);
			}else{
				packages = CardCityPriceManager.getInstance().getPackagesByLevel(level);
			}
		}

		if (!LangUtils.isEmpty(packages)) {

			// Reallocating the coupon arrays zeroes them, so any coupon chosen earlier is
			// discarded until fetchMaxCoupon fills them again.
			couponPrice = new int[packages.size()];
			minCharge = new int[packages.size()];
			couponId = new long[packages.size()];

			int size = packages.size();
			unitPrice = packages.get(0).getPrice() / 100;
			for (int i = 0; i < size; i++) {
				// Only the package whose month count equals cardCount is flagged selected; if none
				// matches, none is flagged.
				if (cardCount == packages.get(i).getNumOfMonth()) {
					packages.get(i).setSelected(true);
				} else {
					packages.get(i).setSelected(false);
				}
			}
			
			if(cityName!=null){
			 this.title =String.format(getString(R.string.buy_title_city), selectedCityName) + 
					 String.format(getString(R.string.buy_package_unit), unitPrice);
			}else{
				title =  getString(R.string.buy_title_city_is_null)	 + 
						String.format(getString(R.string.buy_package_unit), unitPrice);
			}

			// The adapter and page listener are created once; later calls only swap the package
			// list in the existing adapter.
			if (buyCardPackageViewpagerAdapter == null) {
				buyCardPackageViewpagerAdapter = new BuyCardPackageViewpagerAdapter(this, packages);
				viewPager.setAdapter(buyCardPackageViewpagerAdapter);
				
				viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
					
					@Override
					public void onPageSelected(int position) {
						resetWithPosition(position);
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {}
				});
			} else {
				buyCardPackageViewpagerAdapter.setLists(packages);
			}
			
			resetTotalPrice(level);
		}

	}

	/**
	 * Returns the coupon value of the package matching cardCount, or 0 when packages is null or
	 * none matches. It also sets currentMinCharge, which keeps its old value when nothing matches.
	 */
	private int getCoupriceByCardcount(int[] couponPrice) {
		int couponPrice2 = 0;
		if (packages != null) {
			int size = packages.size();
			for (int i = 0; i < size; i++) {
				if (packages.get(i).getNumOfMonth() == cardCount) {
					couponPrice2 = couponPrice[i];
					currentMinCharge = minCharge[i];
					break;
				}
			}
		}
		return couponPrice2;
	}

	private void showUpgradeDialog() {
		String title = String.format(getString(R.string.upgrade_title), unitPrice);
		// The positive button closes the dialog, keeping the current city and level, and stops
		// the dialog from showing again.
		CustomDialog.Builder builder = new CustomDialog.Builder(this).setPositiveButton(R.string.classinfo_update_city_btn_1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showUpdate = false;
			}
		}).setNegativeButton(R.string.order_cancel_cancelled, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining restores the city and level of the last period and then fetches prices
				// again, which repeats updateData and reloads coupons.
				selectedCityName = lastCityName;
				needUpdateCity = false;
				updateData(selectedCityName, cardPeriodLevel);
				showUpdate = false;
				fetchPrices(null);
			}
		});

		CustomDialog customDialog = builder.create();
		customDialog.setMessage(title);
		customDialog.setMsgTextSize(17);
		customDialog.show();

	}

	public void onClick(View v) {
		// For the buy button the package matching cardCount is found. Its coupon id is sent unless
		// the coupon's minimum charge exceeds the price, in which case -1 is sent, meaning no
		// coupon.
		if (v.equals(buyTView)) {
			if (packages != null) {
				int size = packages.size();
				for (int i = 0; i < size; i++) {
					if (packages.get(i).getNumOfMonth() == cardCount) {
						if (currentMinCharge > totalPrice) {
							pay(-1, null, false);
						} else {
							pay(couponId[i], null, false);
						}
						return;// 已经找到了
					}
				}
			}
		} else if (v.equals(couponsTextView)) {
			jumpToCoupon();
		} else if (v.equals(couponPriceTextView)) {
			jumpToCoupon();
		} else if (v.equals(rightArrowView)) {
			jumpToCoupon();
		} else if (v.equals(mPrivacyTextView)) {
			if (CardSessionManager.getSessionManager().isOnLine()) {
				if(isSpecialMerchant){
					JumpCenter.JumpWebActivity(this, "http://www.fitcard.example/user-agreement/fitness-space");
				}else{
					JumpCenter.JumpWebActivity(this, "https://m.fitcard.example/user-agreement");
				}
			} else {
				ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
			}
		}else if(v.equals(changeCityView)){
			Bundle bundle = new Bundle();
			bundle.putString("default_city_name", selectedCityName);
			bundle.putBoolean("jump_to_classlist_from_special_card", isSpecialMerchant);
			// Request code 9 brings the chosen city back into onActivityResult.
			JumpCenter.Jump2Activity(BuyCardActivity.this, ComboActivity.class, 9, bundle);
		}else if(v.equals(changeCityArrowView)){
			Bundle bundle = new Bundle();
			bundle.putString("default_city_name", selectedCityName);
			bundle.putBoolean("jump_to_classlist_from_special_card", isSpecialMerchant);
			JumpCenter.Jump2Activity(BuyCardActivity.this, ComboActivity.class, 9, bundle);
		}
	}

	/**
	 * Reads the price for this level and cardCount from priceLevelJsonObjects; the guard compares
	 * the number of level entries with the level number, so the keys are expected to run from 1
	 * upward.
	 */
	private void resetTotalPrice(int level) {

		if (priceLevelJsonObjects != null && priceLevelJsonObjects.size() >= level) {
			JSONObject priceObject = WebUtils.getJsonObject(priceLevelJsonObjects, LangUtils.parseString(level));
			currentPriceObject = WebUtils.getJsonObject(priceObject, String.valueOf(cardCount));
			// The price is in cents, for example 29900 becomes 299.0, and reduceAmount is
			// subtracted afterwards.
			totalPrice = WebUtils.getJsonInt(currentPriceObject, "price");
			totalPrice = totalPrice / 100f;

			String endDateString = WebUtils.getJsonString(currentPriceObject, "end_date");
			String startDateString = WebUtils.getJsonString(currentPriceObject, "start_date");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// If parsing fails, the earlier start date is kept and updateUI computes the end
			// date. A failure on end_date also skips start_date.
			endDate = null;
			try {
				endDate = sdf.parse(endDateString);
				startDay = sdf.parse(startDateString);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (reduceAmount != 0) {
				totalPrice = totalPrice - reduceAmount;
			}
		}
	}

	private void jumpToCoupon() {

		// Defaults to 0 when no package matches cardCount.
		long couponId = 0;
		if (packages != null) {
			int size = packages.size();
			for (int i = 0; i < size; i++) {
				if (packages.get(i).getNumOfMonth() == cardCount) {
					couponId = this.couponId[i];
					break;
				}
			}

			Bundle bundle = new Bundle();
			// The total is truncated to whole units for the coupon screen, for example 298.5 is
			// sent as 298.
			bundle.putInt("total_price", (int) totalPrice);
			bundle.putLong("single_coupon_key", couponId);
			bundle.putString("coupon_title_key", getString(R.string.coupons_activity_title));
			bundle.putBoolean("coupon_is_new_user", isNewUser);
			bundle.putBoolean("is_special_merchant", isSpecialMerchant);
			JumpCenter.Jump2Activity(this, CouponsActivity.class, 1, bundle);
		}
	}

	/**
	 * couponId -1 means pay without a coupon; the coupon value is subtracted only when it is
	 * positive and an id is given.
	 */
	private void pay(final long couponId, final String phoneNum, final boolean needUpdate) {
		float price = 0;
		int coupon = getCoupriceByCardcount(couponPrice);
		if (coupon > 0 && couponId != -1) {
			price = (totalPrice - coupon) > 0 ? (totalPrice - coupon) : 0;
		} else {
			price = totalPrice;
		}

		// When the balance covers the price and no phone number is given, the order goes through
		// AlipayPay.prePay without showing the channel chooser.
		if (balance >= price && phoneNum == null) {
			AlipayPay.prePay(this, cardCount, couponId, phoneNum,level,selectedCityName,isSpecialMerchant?1:0, new PayResultListener() {
				@Override
				public void onResult(boolean isSuccess) {
					if (isSuccess) {
						
						EventBus.getDefault().post(new BuySuccEvent(true));
						// 统计购买成功
						CardManager.logUmengEvent("buy_finish");

						// 更新用户信息
						CardSessionManager.getSessionManager().updateUserInfo();

						// Result code 3 carries the phone number and the flags back to the caller.
						Intent i = new Intent();
						i.putExtra("buy_card_phone", phoneNum);
						i.putExtra("need_update_city", needUpdateCity);
						i.putExtra("jump_to_left_day_from_special_card", isSpecialMerchant);
						setResult(3, i);

						CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
						if (cardUser.isNewUser() && phoneNum == null) {
							CardManager.logUmengEvent("buy_new_finish");
						}

						finish();
					} else {
						//失败，重新获取coupon，
						fetchMaxCoupon();
					}
				}
			});
		} else {

			// The chooser receives the amount left after the balance, for example 79 due with a
			// balance of 30 asks for 49.
			CustomDialogHelper.showPaySelectDialog(this, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (which == DialogInterface.BUTTON_POSITIVE) {
						int selectedPos = ((CustomDialog) dialog).getSelectedPosition();
						// Position 0 of the chooser is Alipay; any other position pays with
						// WeChat.
						if (selectedPos == 0) {
							// ali pay
							AlipayPay.check(BuyCardActivity.this, cardCount, couponId, phoneNum,level,selectedCityName,isSpecialMerchant?1:0, new PayResultListener() {

								@Override
								public void onResult(boolean isSuccess) {
									if (isSuccess) {
										EventBus.getDefault().post(new BuySuccEvent(true));
										
										// 统计购买成功
										CardManager.logUmengEvent("buy_finish");

										// 更新用户信息
										CardSessionManager.getSessionManager().updateUserInfo();

										Intent i = new Intent();
										i.putExtra("buy_card_phone", phoneNum);
										i.putExtra("need_update_city", needUpdateCity);
										i.putExtra("jump_to_left_day_from_special_card", isSpecialMerchant);
										setResult(3, i);

										CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
										if (cardUser.isNewUser() && phoneNum == null) {
											CardManager.logUmengEvent("buy_new_finish");
										}

										finish();
									} else {
										fetchMaxCoupon();
									}
								}
							});// alipay

						} else {
							// with wx
							if (wxPay == null) {
								// The WXPay instance is created on first use and reused for later
								// attempts.
								wxPay = new WXPay(BuyCardActivity.this);
							}
							wxPay.pay(cardCount, couponId, phoneNum,level,selectedCityName,isSpecialMerchant?1:0, new PayResultListener() {
								@Override
								public void onResult(boolean isSuccess) {
									if (isSuccess) {

										// 统计购买成功
										CardManager.logUmengEvent("buy_finish");

										// 更新用户信息
										CardSessionManager.getSessionManager().updateUserInfo();

										Intent i = new Intent();
										i.putExtra("buy_card_phone", phoneNum);
										i.putExtra("need_update_city", needUpdateCity);
										i.putExtra("jump_to_left_day_from_special_card", isSpecialMerchant);
										setResult(3, i);

										CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
										if (cardUser.isNewUser() && phoneNum == null) {
											CardManager.logUmengEvent("buy_new_finish");
										}
										
										// The later setResult replaces result code 3 and the
										// intent set above, so this channel returns RESULT_OK with
										// no data.
										setResult(RESULT_OK);

										finish();
									} else {
										fetchMaxCoupon();
									}
								}
							});

						} // 微信
					}
				}
			}, price - balance);
		}
	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the coupon picker (RESULT_OK), 3 is closed on RESULT_OK, and 9 is the city
		// picker.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK && data != null ) {
				 int couponPrice = data.getIntExtra("single_coupon_price", 0);
				 long couponId = data.getLongExtra("single_coupon_key", 0);
				 if (packages!=null) {
					 int size = packages.size();
					 for (int i = 0 ; i < size; i++) {
						if (packages.get(i).getNumOfMonth() == cardCount) {
							// The picked coupon overwrites the entry for the current package only,
							// so later swipes to other packages still show their fetched coupons.
							this.couponPrice[i] = couponPrice;
							this.couponId[i]= couponId;
							break;//已经找到了
						}
					}
					 updateUI(couponPrice,false);
				}
			}
		}else if(requestCode == 3){
			if (resultCode == RESULT_OK) {
				finish();
			}
		}else if (requestCode == 9) {
			if (resultCode == RESULT_OK && data != null) {
				// 切换头部信息
				selectedCityName = data.getStringExtra("default_city_name");
				if (isSpecialMerchant) {
					level = CardCityPriceManager.getInstance().getLevelSpecialByCity(selectedCityName);
				}else{
					level = CardCityPriceManager.getInstance().getLevelByCity(selectedCityName);
				}

				needUpdateCity = false;
				showUpdate = true;
				
				// updateData runs before the fetch so the new city's packages show at once;
				// fetchPrices then runs it again with fresh price data.
				updateData(selectedCityName, level);
				fetchPrices(null);
			}
		}

	}
}
