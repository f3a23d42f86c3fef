/*
 * Lets the user pick a card package for a city, loads prices and the best coupon for each package,
 * shows the amount due after reduction, coupon and balance, and starts payment. Startup runs
 * onCreate, then initView, initData and getPrices; a good price response fills the level prices,
 * balance and reduction, then updateData builds the package list, and getMaxCoupon fills
 * per-package coupon arrays before updateUI draws the result. The selected package is tracked only
 * by cardCount (its month count), matched against each package's getNumOfMonth. Results return
 * from the coupon picker (request 1), friend purchase (3) and city chooser (9).
 */
package com.dorbeza.card;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.adapter.BuyCardPackageAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.BuyCardPackage;
import com.dorbeza.card.model.CardUser;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardCityPriceManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.pay.AlipayPay;
import com.dorbeza.pay.PayResultListener;
import com.dorbeza.pay.WXPay;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request callbacks are posted through ViewUtils.runInHandlerThread before they touch views or the
 * shared price fields.
 */
public class BuyCardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The price response carries card_periods, reduce, balance, is_new_user and level_price, all
     * read in getPrices.
     */
    private static final String GET_PRICE_URL = "/item/new-price-info";
    /**
     * Called with one repeated prices query parameter per package; the response data is keyed by
     * the same price strings.
     */
    private static final String GET_MAX_VALUE_OF_COUPONS = "/coupon/get-max-value-coupons";
    private WXPay wxPay;
    /**
     * Month count of the selected package; it is also the key into a level's price object, so
     * level 2 with cardCount 3 reads level_price "2" then "3".
     */
    private int cardCount = 1;

    private ListView packageView;
    private ScrollView mScrollView;
    private ImageView changeCityArrowView;
    private TextView changeCityView;
    private TextView packageOfCityView;
    private TextView dateEffective;
    private TextView buyTView;
    private TextView couponsTextView;
    private TextView couponPriceTextView;
    private TextView totalPriceTextView;
    private ImageView rightArrowView;
    private RelativeLayout couponsLayout;
    private TextView mPrivacyTextView;
    /**
     * Validity start: the day after the current card expires, or today; resetTotalPrice may
     * replace it with the server's start_date.
     */
    private Date startDay;
    /**
     * Filled from the server's end_date; updateUI derives it from startDay only while it is still
     * null.
     */
    private Date endDate;
    private String format;
    /**
     * Whole-unit price of the first package (cents divided by 100 with integer division), shown in
     * the title and the upgrade dialog.
     */
    private int unitPrice = 99;
    /**
     * Price of the selected package at the current level, converted from cents and reduced by
     * reduceAmount, before coupon and balance.
     */
    private float totalPrice = 99.0F;
    /**
     * Taken from reduce.price and subtracted from totalPrice as is, with no cents conversion.
     */
    private int reduceAmount = 0;
    /**
     * Coupon face value per package, indexed like packages; 0 means no coupon and -1 means the
     * coupon lookup failed.
     */
    private int couponPrice[];
    /**
     * Minimum charge of each package's coupon, parallel to couponPrice and reallocated with it in
     * updateData.
     */
    private int minCharge[];
    /**
     * Coupon id per package; 0 when none, and the id sent to pay for the selected package.
     */
    private long couponId[];
    /**
     * Server balance converted from cents; updateUI and pay deduct it from the amount due.
     */
    private float balance = 0.0F;
    private boolean isNewUser = false;
    private List<BuyCardPackage> packages;
    private BuyCardPackageAdapter mAdapter;
    /**
     * Minimum charge of the selected package's coupon, set as a side effect of
     * getCoupriceByCardcount; when it exceeds totalPrice the coupon is ignored.
     */
    private int currentMinCharge;
    /**
     * One-based price level of selectedCityName, used as an index into priceLevelObjects.
     */
    private int level = 2;
    /**
     * Level of the last card period from the server; 0 means none, and a value above level
     * triggers the upgrade dialog.
     */
    private int cardPeriodLevel = 0;
    private String selectedCityName;
    private String lastCityName;
    /**
     * Comes from the launching intent; while true, updateData ignores its arguments and re-reads
     * the located city, and the flag is passed back in the purchase result.
     */
    private boolean needUpdateCity = false;

    private String title;
    private JSONObject currentPriceObject;
    /**
     * Cleared when the user cancels the upgrade dialog so reloads do not reopen it; set again
     * after a new city is chosen.
     */
    private boolean showUpdate = true;

    /**
     * Level price objects read for keys "1" to "n" in order; missing keys are skipped, so later
     * levels shift down one position.
     */
    private List<JSONObject> priceLevelObjects;

    /**
     * Duration in milliseconds, alpha property name and target height used by the two height
     * animations.
     */
    private static final int ANI_DURTION = 300;
    private static final String MAIN_ANI_NAME = "alpha";
    private static final int HEIGHT_IN_SP = 40;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_agin);

        setLeft("");
        setRightImg(R.drawable.present_btn);
        setTitle(R.string.package_choose);
        // City and level are fixed before initView so the first price response is applied to this
        // city's packages.
        selectedCityName = CardLocationManager.getInstance().getCityName();
        level = CardCityPriceManager.getInstance().getLevelByCity(selectedCityName);
        CardUser user = CardSessionManager.getSessionManager().getCardUser();
        // Without a user or expiry date the period starts today; otherwise it starts the day after
        // the current card expires.
        startDay = user == null ? null : user.getExpiredDate();
        if (startDay == null) {
            startDay = new Date();
        } else {
            startDay = LangUtils.dateByAddingTimeDay(startDay, 1);
        }
        format = getString(R.string.format_buy_card_date);
        initView();
        // Analytics event marking the start of a purchase.
        CardManager.logUmengEvent("buy_start");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected boolean onRightClick(View v) {
        // Buying for a friend uses request code 3; onActivityResult closes this screen when that
        // one returns RESULT_OK.
        JumpCenter.Jump2Activity(this, BuyCardForFriendActivity.class, 3, null);
        return true;
    }

    private void initView() {
        packageView = (ListView) findViewById(R.id.lv_package);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        dateEffective = (TextView) findViewById(R.id.tv_date_to_date);
        buyTView = (TextView) findViewById(R.id.tv_confirm_login);
        couponsTextView = (TextView) findViewById(R.id.tv_papaya_coupons);
        couponPriceTextView = (TextView) findViewById(R.id.tv_papaya_coupon_price);
        totalPriceTextView = (TextView) findViewById(R.id.tv_papaya_card_price1);
        rightArrowView = (ImageView) findViewById(R.id.iv_right_arrow);
        couponsLayout = (RelativeLayout) findViewById(R.id.layout_coupons);
        mPrivacyTextView = (TextView) findViewById(R.id.papaya_declare);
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
        // Provisional heading from the located city; updateUI later replaces it with the title
        // built in updateData.
        packageOfCityView.setText(String.format(getString(R.string.buy_title_city), CardLocationManager.getInstance().getCityName()));
        packageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 列表在 ScrollView 内滚动时，阻止外层拦截触摸事件
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mScrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    mScrollView.requestDisallowInterceptTouchEvent(true);
                }
                // Returning false leaves the event to the list, so it still scrolls and reports
                // item clicks.
                return false;
            }
        });

        initData();
    }

    private void initData() {
        String declare = getString(R.string.papaya_declare1);

        Spannable spanString = new SpannableString(declare);
        // Each setSpan colors four characters from the first occurrence of a marker character,
        // highlighting the two agreement phrases; a tap anywhere on the text is handled in
        // onClick.
        int index1 = declare.indexOf("使");
        int index2 = declare.indexOf("隐");
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_user_protocol)), index1,
                index1 + 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_user_protocol)), index2,
                index2 + 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mPrivacyTextView.setText(spanString);
        // Starts the request chain that loads prices, then coupons, then draws the totals.
        getPrices(null);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            needUpdateCity = bundle.getBoolean("need_update_city");
        }
    }

    /**
     * Called on a list tap: switches cardCount to that package, recomputes totalPrice for the
     * current level and redraws with its coupon; showUpdateNow is false so a tap never opens the
     * upgrade dialog. A position beyond the list is ignored.
     */
    private void resetWithPosition(int position) {
        if (packages != null && packages.size() > position) {
            BuyCardPackage package1 = packages.get(position);
            cardCount = package1.getNumOfMonth();
            resetTotalPrice(level);
            updateUI(getCoupriceByCardcount(couponPrice), false);
        }
    }

    /**
     * The phone parameter is sent only when non-empty; every call here passes null.
     */
    private void getPrices(final String phoneString) {
        // The loading dialog is dismissed in the failure branches here or in the getMaxCoupon
        // callbacks.
        showLoadingDialog();
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (!LangUtils.isEmpty(phoneString)) {
            params.put("phone", phoneString);
        }
        UrlRequest urlRequest = new UrlRequest(GET_PRICE_URL, params);
        urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                final JSONObject json = request.getJsonData();
                // A code of 0 means success; a missing code reads as -1 and goes to the error
                // branch.
                int status = WebUtils.getJsonInt(json, "code", -1);
                if (status == 0) {
                    ViewUtils.runInHandlerThread(new Runnable() {

                        @Override
                        public void run() {
                            // Re-enables the buy button, which the error branches disable.
                            buyTView.setClickable(true);
                            JSONObject data = WebUtils.getJsonObject(json, "data");
                            LogUtils.d("dddddddddd data:%s", data);
                            JSONArray cardPeriods = WebUtils.getJsonArray(data, "card_periods");
                            LogUtils.d("dddddddddd cardPeriods:%s", cardPeriods);
                            // Only the last card period is used; its level and city drive the
                            // upgrade check and the cancel action of showUpgradeDialog.
                            if (cardPeriods != null) {
                                JSONObject cardPeriod = WebUtils.getJsonObject(cardPeriods,
                                        cardPeriods.length() - 1);
                                cardPeriodLevel = WebUtils.getJsonInt(cardPeriod, "level");
                                lastCityName = WebUtils.getJsonString(cardPeriod, "city");
                                LogUtils.d("dddddddddd cardPeriod:%s", cardPeriod);
                            }
                            JSONObject reduce = WebUtils.getJsonObject(data, "reduce");
                            // The balance comes in cents, so 2050 becomes 20.5.
                            balance = WebUtils.getJsonInt(data, "balance", 0) / 100.0F;
                            isNewUser = WebUtils.getJsonBoolean(data, "is_new_user");

                            JSONObject levelPrices = WebUtils.getJsonObject(data, "level_price");


                            // The number of levels follows the city price manager, so with three
                            // price items the keys "1", "2" and "3" are read from level_price.
                            int totalLevelCount = LangUtils.isEmpty(CardCityPriceManager.getInstance().getCityPriceItems()) ? 0 : CardCityPriceManager.getInstance().getCityPriceItems().size();
                            LogUtils.d("#### totalLevelCount=%s", totalLevelCount);
                            priceLevelObjects = new ArrayList<JSONObject>(totalLevelCount);
                            for (int i = 0; i < totalLevelCount; i++) {
                                JSONObject priceLevel = WebUtils.getJsonObject(levelPrices, LangUtils.parseString(i + 1));
                                if (priceLevel != null) {
                                    priceLevelObjects.add(priceLevel);
                                }
                            }

                            if (reduce != null) {
                                reduceAmount = WebUtils.getJsonInt(reduce, "price");
                            }
                            LogUtils.d("dddddddddd lastcityname:%s cardPeriodLevel:%s balance:%s", lastCityName, cardPeriodLevel, balance);

                            // updateData must run first: it builds packages and allocates the
                            // arrays that getMaxCoupon fills and indexes by package position.
                            updateData(selectedCityName, level);
                            getMaxCoupon();

                        }
                    });
                } else {
                    // A non-zero code is handled like a network failure: warn, close the loading
                    // dialog and disable the buy button.
                    ViewUtils.runInHandlerThread(new Runnable() {

                        @Override
                        public void run() {
                            ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
                            dismissLoadingDialog();
                            buyTView.setClickable(false);
                        }
                    });
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode) {
                ViewUtils.runInHandlerThread(new Runnable() {

                    @Override
                    public void run() {
                        ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
                        dismissLoadingDialog();
                        buyTView.setClickable(false);
                    }
                });
            }
        });
        urlRequest.start();
    }

    /**
     * Builds one query from the package totals, for example totals 9900 and 26700 give
     * "prices=9900&prices=26700". Each response entry, keyed by the same price string, fills the
     * coupon arrays at that package's index; nothing is requested when packages is null.
     */
    private void getMaxCoupon() {
        String paramsString = "";
        if (packages != null) {
            final int size = packages.size();
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    paramsString = paramsString + "prices=" + String.valueOf(packages.get(i).getToalPrice());
                } else {
                    paramsString = paramsString + "&prices=" + String.valueOf(packages.get(i).getToalPrice());
                }
            }
            LogUtils.d("dddddddddd paramsString:%s", paramsString);
            UrlRequest urlRequest = new UrlRequest(GET_MAX_VALUE_OF_COUPONS + "?" + paramsString);
            urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(UrlRequest request) {
                    final JSONObject json = request.getJsonData();
                    int status = WebUtils.getJsonInt(json, "code", -1);

                    if (status == 0) {
                        ViewUtils.runInHandlerThread(new Runnable() {

                            @Override
                            public void run() {
                                JSONObject data = WebUtils.getJsonObject(json, "data");
                                // The captured size matches the arrays allocated in updateData for
                                // the same package list.
                                for (int i = 0; i < size; i++) {
                                    JSONObject priceLevel = WebUtils.getJsonObject(data, String.valueOf(packages.get(i).getToalPrice()));
                                    LogUtils.d("ddddddddd String.valueOf(packages.get(i).getToalPrice()):%s", String.valueOf(packages.get(i).getToalPrice()));
                                    // A price missing from the response reads as zeros, meaning no
                                    // coupon for that package.
                                    couponPrice[i] = WebUtils.getJsonInt(priceLevel, "face_value", 0);
                                    minCharge[i] = WebUtils.getJsonInt(priceLevel, "min_charge", 0);
                                    couponId[i] = WebUtils.getJsonLong(priceLevel, "id", 0L);
                                    LogUtils.d("dddddddddd couponid:%s couponPrice:%s priceLevel:%s", couponId[i], couponPrice[i], priceLevel);
                                }
                                dismissLoadingDialog();
                                updateUI(getCoupriceByCardcount(couponPrice), true);
                            }
                        });
                    } else {
                        ViewUtils.runInHandlerThread(new Runnable() {

                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                for (int i = 0; i < size; i++) {
                                    couponPrice[i] = 0;
                                }
                                updateUI(0, true);
                            }
                        });
                    }

                }

                @Override
                public void requestFailed(UrlRequest request, int statusCode) {
                    // A network failure stores -1 for every package, which updateUI shows as the
                    // plain coupon prompt at full price.
                    ViewUtils.runInHandlerThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            for (int i = 0; i < size; i++) {
                                couponPrice[i] = -1;
                            }
                            updateUI(-1, true);
                        }
                    });
                }
            });
            urlRequest.start();
        }
    }

    /**
     * Picks one of three coupon states: no usable coupon (value 0, or its minimum charge above
     * totalPrice), a positive coupon deducted with a floor of 0, or a failed lookup (negative)
     * showing the prompt at full price. Each state hides the arrow and zeroes its width. Balance
     * is then deducted and the period line is drawn.
     */
    private void updateUI(int couponPrice, boolean showUpdateNow) {
        LogUtils.d("dddddddddddd couponPrice:%s", couponPrice);

        float totalMoney = 0.0F;
        if (couponPrice == 0 || currentMinCharge > totalPrice) {
            couponPriceTextView.setTextColor(getResources().getColor(R.color.text_color_gray));
            couponPriceTextView.setText(getString(R.string.no_coupon_valid));
            rightArrowView.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) rightArrowView.getLayoutParams();
            lp1.width = 0;
            rightArrowView.setLayoutParams(lp1);
            totalMoney = totalPrice;
        } else if (couponPrice > 0) {
            couponPriceTextView.setTextColor(getResources().getColor(R.color.papaya_primary_color));
            rightArrowView.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) rightArrowView.getLayoutParams();
            lp1.width = 0;
            rightArrowView.setLayoutParams(lp1);
            couponPriceTextView.setText(couponPrice == 0 ? getString(R.string.coupons_to_use) : String.format(getString(R.string.total_money), 0 - couponPrice));
            // For example totalPrice 99.0 with a 10 coupon leaves 89.0, while a 120 coupon leaves
            // 0.
            totalMoney = totalPrice - couponPrice > 0 ? totalPrice - couponPrice : 0.0f;
        } else {
            couponPriceTextView.setTextColor(getResources().getColor(R.color.text_color_gray));
            couponPriceTextView.setText(getString(R.string.coupons_to_use));
            rightArrowView.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) rightArrowView.getLayoutParams();
            lp1.width = 0;
            rightArrowView.setLayoutParams(lp1);
            totalMoney = totalPrice;

        }

        packageOfCityView.setText(title);
        // The balance shown is only what is used: with 89.0 due and balance 100.0 the total
        // becomes 0.00 and 89.00 is shown as used; with balance 20.0 the total is 69.00 and 20.00
        // is used.
        float showBalance = balance;
        if (showBalance > 0) {
            if (totalMoney - balance > 0) {
                totalMoney = totalMoney - balance;
            } else {
                showBalance = totalMoney;
                totalMoney = 0.0F;
            }
        }
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String totalText = decimalFormat.format(totalMoney);
        String totalstring2 = String.format(getString(R.string.total_money), totalText);
        String balance1 = decimalFormat.format(showBalance);
        String balanceString = String.format(getString(R.string.balance_to_use), balance1);
        if (showBalance > 0.0F) {
            totalPriceTextView.setText(totalstring2 + balanceString);
        } else {
            totalPriceTextView.setText(totalstring2);
        }

        if (endDate == null) {
            // Fallback when the server gave no end date: each month counts as 31 days, so 3 months
            // ends 92 days after startDay.
            endDate = LangUtils.dateByAddingTimeDay(startDay, cardCount * 31 - 1);
        }

        String dateString2 = LangUtils.date2String(format, endDate);
        String dateString = LangUtils.date2String(format, startDay);
        // Index of the single character tinted deep gray; it moves from 7 to 12 when the start
        // date uses the longer year format.
        int indexBetweenDate = 7;
        String format2 = getString(R.string.format_year_month_day);
        // The year is written only when it is needed: for the end date when it falls in a
        // different year than the start, and for the start when it is not in the current year.
        if (!LangUtils.isSameYear(startDay, endDate)) {
            dateString2 = LangUtils.date2String(format2, endDate);
        }

        if (!LangUtils.isSameYear(new Date(), startDay)) {
            dateString = LangUtils.date2String(format2, startDay);
            indexBetweenDate = 12;
        }
        SpannableString spanString = new SpannableString(dateString + " "
                + getString(R.string.between_date) + " " + dateString2);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.text_color_deep_gray));

        spanString.setSpan(span, indexBetweenDate, indexBetweenDate + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dateEffective.setText(spanString);

        couponsTextView.setClickable(true);
        couponPriceTextView.setClickable(true);

        // The upgrade prompt appears only when a card period exists, its level is above the
        // selected city's level, the user has not cancelled it, and the caller allows it, which
        // only the coupon callbacks do.
        if (cardPeriodLevel != 0 && level < cardPeriodLevel && showUpdate && showUpdateNow) {// 已有卡的等级高于所选城市
            showUpgradeDialog();
        }
    }

    /**
     * Chooses the city and level, loads that level's packages, reallocates the zeroed coupon
     * arrays, marks the package matching cardCount as selected, builds the title, then recomputes
     * totalPrice. With needUpdateCity set the located city wins; otherwise a null city falls back
     * to cardLevel. An empty package list leaves the arrays, title and price unchanged.
     */
    private void updateData(String cityName, int cardLevel) {
        if (needUpdateCity) {
            selectedCityName = CardLocationManager.getInstance().getCityName();
            level = CardCityPriceManager.getInstance().getLevelByCity(selectedCityName);
            packages = CardCityPriceManager.getInstance().getPackagesByLevel(level);
        } else {
            selectedCityName = cityName;
            if (cityName != null) {
                level = CardCityPriceManager.getInstance().getLevelByCity(cityName);
            } else {
                level = cardLevel;
            }
            packages = CardCityPriceManager.getInstance().getPackagesByLevel(level);
        }

        if (!LangUtils.isEmpty(packages)) {
            couponPrice = new int[packages.size()];
            minCharge = new int[packages.size()];
            couponId = new long[packages.size()];
            int size = packages.size();
            // Integer division, so 9900 and 9950 both give 99.
            unitPrice = packages.get(0).getPrice() / 100;
            for (int i = 0; i < size; i++) {
                if (cardCount == packages.get(i).getNumOfMonth()) {
                    packages.get(i).setSelected(true);
                } else {
                    packages.get(i).setSelected(false);
                }
            }
            // With no city name, as after cancelling the upgrade dialog without a known last city,
            // a generic heading is used.
            if (cityName != null) {
                title = String.format(getString(R.string.buy_title_city),
                        selectedCityName) + String.format(getString(R.string.buy_package_unit), unitPrice);
            } else {
                title = getString(R.string.buy_title_city_is_null) + String.format(getString(R.string.buy_package_unit), unitPrice);

            }
            // The adapter and its click listener are created only once; later calls just swap the
            // list.
            if (mAdapter == null) {
                mAdapter = new BuyCardPackageAdapter(this, packages);
                packageView.setAdapter(mAdapter);
                packageView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mAdapter.setItemSelected(position);
                        resetWithPosition(position);
                    }
                });
            } else {
                mAdapter.setList(packages);
            }
            resetTotalPrice(level);
        }
    }

    /**
     * Finds the package whose month count equals cardCount and returns that entry of the given
     * array, also setting currentMinCharge; with no match it returns 0 and leaves currentMinCharge
     * as it was.
     */
    private int getCoupriceByCardcount(int[] couponPrice) {
        int couponPrice1 = 0;
        if (packages != null) {
            int size = packages.size();
            for (int i = 0; i < size; i++) {
                if (packages.get(i).getNumOfMonth() == cardCount) {
                    couponPrice1 = couponPrice[i];
                    currentMinCharge = minCharge[i];
                    break;
                }
            }


            LogUtils.d("dddddddddddddd couponPrice1:%s packages:%s", couponPrice1, packages);
            return couponPrice1;
        }
        return couponPrice1;
    }

    /**
     * Fades the view in over 300 ms while growing its height from 0 to 40 (scaled by ViewUtils.rp)
     * and shrinking couponsLayout from that height to 0, so the two heights together stay near the
     * full height each frame.
     */
    @SuppressLint("NewApi")
    public void heightToMAXAnimRun(final View view) {
        final ObjectAnimator anim = ObjectAnimator.ofFloat(view, MAIN_ANI_NAME, 0, 1)
                .setDuration(ANI_DURTION);
        anim.start();
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        final int height = ViewUtils.rp(HEIGHT_IN_SP);
        final RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) couponsLayout.getLayoutParams();

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                lp.height = (int) (cVal * height);
                view.setLayoutParams(lp);
                lp2.height = (int) ((1 - cVal) * height);
                couponsLayout.setLayoutParams(lp2);
                // Makes a hidden view visible on the first frame so the growing height can be
                // seen.
                if (view.getVisibility() == View.GONE) {
                    view.setVisibility(View.VISIBLE);
                }

                if (cVal == 1.0F) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Reverse of heightToMAXAnimRun: fades the view out and shrinks it while couponsLayout grows,
     * then sets the view GONE when the value reaches 0.
     */
    @SuppressLint("NewApi")
    public void heightToMINAnimRun(final View view) {
        final ObjectAnimator anim = ObjectAnimator.ofFloat(view, MAIN_ANI_NAME, 1, 0)
                .setDuration(ANI_DURTION);
        anim.start();
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        final int height = ViewUtils.rp(HEIGHT_IN_SP);
        final RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) couponsLayout.getLayoutParams();

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                lp.height = (int) (cVal * height);
                view.setLayoutParams(lp);
                lp2.height = (int) ((1 - cVal) * height);
                couponsLayout.setLayoutParams(lp2);
                if (cVal == 0) {
                    view.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Warns that the selected city's price level is below that of the held card. Cancelling
     * switches back to the last card's city, or to its level when that city is unknown, and
     * reloads prices.
     */
    private void showUpgradeDialog() {
        String title = String.format(getString(R.string.upgrade_title), unitPrice);
        CustomDialog.Builder builder = new CustomDialog.Builder(this).setPositiveButton
                (R.string.classinfo_update_city_btn_1, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setNegativeButton
                (R.string.order_cancel_cancelled, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // needUpdateCity is cleared so updateData uses lastCityName instead of the
                        // located city.
                        selectedCityName = lastCityName;
                        needUpdateCity = false;
                        updateData(selectedCityName, cardPeriodLevel);
                        // Cleared before getPrices so the reload's updateUI does not show the
                        // dialog again.
                        showUpdate = false;
                        getPrices(null);
                    }
                });
        CustomDialog upgradeDialog = builder.create();
        upgradeDialog.setMessage(title);
        upgradeDialog.setMsgTextSize(17);
        upgradeDialog.show();
    }

    /**
     * Buy sends the selected package's coupon id, or -1 when the coupon's minimum charge exceeds
     * totalPrice. Coupon taps open the picker, the agreement text opens only while online, and
     * both city views open the chooser with request code 9.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(buyTView)) {
            LogUtils.d("dddddddddd couponid:%s", couponId);
            if (packages != null) {
                int size = packages.size();
                for (int i = 0; i < size; i++) {
                    if (packages.get(i).getNumOfMonth() == cardCount) {
                        LogUtils.d("ddddddddddd currentMinCharge:%s totalPrice:%s", currentMinCharge, totalPrice);
                        if (currentMinCharge > totalPrice) {
                            pay(-1L, null, false);
                        } else {
                            pay(couponId[i], null, false);
                        }
                        break;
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
                JumpCenter.JumpWebActivity(BuyCardActivity.this, "http://cards.example/user-agreement");
            } else {
                ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
            }
        } else if (v.equals(changeCityView)) {
            Bundle bundle = new Bundle();
            bundle.putString("default_city_name", selectedCityName);
            JumpCenter.Jump2Activity(this, ComboActivity.class, 9, bundle);
        } else if (v.equals(changeCityArrowView)) {
            Bundle bundle = new Bundle();
            bundle.putString("default_city_name", selectedCityName);
            JumpCenter.Jump2Activity(this, ComboActivity.class, 9, bundle);
        }
    }

    /**
     * Reads the price for cardCount from the one-based level entry; a level above the list size
     * leaves totalPrice and the dates unchanged. For example level 2 and cardCount 3 read
     * priceLevelObjects index 1, key "3"; a price of 29700 becomes 297.0, and with reduceAmount 10
     * it ends at 287.0.
     */
    private void resetTotalPrice(int level) {
        if (!LangUtils.isEmpty(priceLevelObjects)) {
            if (priceLevelObjects.size() >= level) {
                JSONObject priceObject = priceLevelObjects.get(level - 1);
                currentPriceObject = WebUtils.getJsonObject(priceObject, String.valueOf(cardCount));
                totalPrice = WebUtils.getJsonInt(currentPriceObject, "price");
                // 服务器返回为分，这里转为以元为单位
                totalPrice = totalPrice / 100.0F;
                LogUtils.d("dddddddd ObjecttotalPrice:%s", totalPrice);
                String endDate1 = WebUtils.getJsonString(currentPriceObject, "end_date");
                String startDate1 = WebUtils.getJsonString(currentPriceObject, "start_date");
                // Dates are parsed as yyyy-MM-dd; a parse error is only printed, and since endDate
                // is parsed first it can be updated while startDay keeps its old value.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    endDate = sdf.parse(endDate1);
                    LogUtils.d("ddddddddddd enddate:%s", endDate);
                    startDay = sdf.parse(startDate1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (reduceAmount != 0) {
                    totalPrice = totalPrice - reduceAmount;
                }
            }
        }
    }

    /**
     * Opens the coupon picker with request code 1, passing totalPrice truncated to an int, the
     * selected package's coupon id when non-zero, the title and the new-user flag; nothing opens
     * while packages is null.
     */
    private void jumpToCoupon() {
        long couponId = 0L;
        if (packages != null) {
            int size = packages.size();
            for (int i = 0; i < size; i++) {
                if (packages.get(i).getNumOfMonth() == cardCount) {
                    couponId = this.couponId[i];
                    break;
                }
            }

            Bundle bundle = new Bundle();
            bundle.putInt("total_price", (int) totalPrice);
            if (couponId != 0L) {
                bundle.putLong("single_coupon_key", couponId);
            }
            bundle.putString("coupon_title_key", getString(R.string.coupons_activity_title));
            bundle.putBoolean("coupon_is_new_user", isNewUser);
            LogUtils.d("ddddddddddd totalPrice:%s", totalPrice);
            JumpCenter.Jump2Activity(this, CouponsActivity.class, 1, bundle);
        }
    }

    /**
     * Works out the amount due after the coupon (floored at 0); the minimum charge is not checked
     * here. When balance is at least that amount and no phone is given, AlipayPay.prePay runs at
     * once; otherwise a method dialog is shown, where position 0 uses AlipayPay.check and any
     * other position uses a WXPay created once and reused. Each success logs, refreshes user info,
     * returns result 3 with the phone and needUpdateCity, and finishes; each failure reloads
     * coupons.
     */
    private void pay(final long couponID, final String phoneNum, final boolean update) {
        float price = 0.0F;
        int couponValue = getCoupriceByCardcount(couponPrice);

        if (couponValue > 0) {
            price = totalPrice - couponValue > 0.0F ? totalPrice - couponValue : 0;
        } else {
            price = totalPrice;
        }

        if (balance >= price && phoneNum == null) {
            AlipayPay.prePay(this, cardCount, couponID, phoneNum, level, selectedCityName, new PayResultListener() {

                @Override
                public void onResult(boolean success) {
                    if (success) {
                        CardManager.logUmengEvent("buy_finish");
                        CardSessionManager.getSessionManager().updateUserInfo();
                        Intent i = new Intent();
                        i.putExtra("buy_card_phone", phoneNum);
                        i.putExtra("need_update_city", needUpdateCity);
                        BuyCardActivity.this.setResult(3, i);
                        CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
                        // Logs the extra new-user event only for a purchase for the user's own
                        // account.
                        if (cardUser.isNewUser() && phoneNum == null) {
                            CardManager.logUmengEvent("buy_new_finish");
                        }
                        finish();
                    } else {
                        getMaxCoupon();
                    }
                }
            });
        } else {
            CustomDialogHelper.showPaySelectDialog(this, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        int selectedPos = ((CustomDialog) dialog).getSelectedPosition();
                        if (selectedPos == 0) {
                            AlipayPay.check(BuyCardActivity.this, cardCount, couponID, phoneNum, level, selectedCityName, new PayResultListener() {

                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        CardManager.logUmengEvent("buy_finish");
                                        CardSessionManager.getSessionManager().updateUserInfo();
                                        Intent i = new Intent();
                                        i.putExtra("buy_card_phone", phoneNum);
                                        i.putExtra("need_update_city", needUpdateCity);
                                        BuyCardActivity.this.setResult(3, i);
                                        CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
                                        if (cardUser.isNewUser() && phoneNum == null) {
                                            CardManager.logUmengEvent("buy_new_finish");
                                        }
                                        finish();
                                    } else {
                                        getMaxCoupon();
                                    }
                                }
                            });
                        } else {
                            if (wxPay == null) {
                                wxPay = new WXPay(BuyCardActivity.this);
                            }
                            wxPay.pay(cardCount, couponID, phoneNum, level, selectedCityName, new PayResultListener() {

                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        CardManager.logUmengEvent("buy_finish");
                                        CardSessionManager.getSessionManager().updateUserInfo();
                                        Intent i = new Intent();
                                        i.putExtra("buy_card_phone", phoneNum);
                                        i.putExtra("need_update_city", needUpdateCity);
                                        BuyCardActivity.this.setResult(3, i);
                                        CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
                                        if (cardUser.isNewUser() && phoneNum == null) {
                                            CardManager.logUmengEvent("buy_new_finish");
                                        }
                                        BuyCardActivity.this.setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        getMaxCoupon();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Request 1 with result 2 stores the picked coupon for the selected package and redraws
     * without the upgrade dialog; request 3 closes this screen on RESULT_OK; request 9 applies the
     * chosen city and reloads its prices.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == 2 && data != null) {
                int couponPrice = data.getIntExtra("single_coupon_price", 0);
                long couponId = data.getLongExtra("single_coupon_key", 0L);
                if (packages != null) {
                    int size = packages.size();
                    for (int i = 0; i < size; i++) {
                        if (packages.get(i).getNumOfMonth() == cardCount) {
                            this.couponPrice[i] = couponPrice;
                            this.couponId[i] = couponId;
                            break;
                        }
                    }

                    updateUI(couponPrice, false);
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        } else if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                selectedCityName = data.getStringExtra("default_city_name");
                level = CardCityPriceManager.getInstance().getLevelByCity(selectedCityName);
                // needUpdateCity is cleared so updateData keeps the chosen city instead of the
                // located one, and showUpdate allows the upgrade check again.
                needUpdateCity = false;
                showUpdate = true;


                updateData(selectedCityName, level);
                // The reload runs updateData again once prices arrive, then fetches coupons for
                // the new package list.
                getPrices(null);
            }
        }
    }
}
