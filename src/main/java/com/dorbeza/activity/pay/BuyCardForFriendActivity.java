/*
 * Runs the screen for buying a card package for a phone number that is typed in or picked from the
 * contacts. On start it takes the city from the device location, loads that city's packages from
 * CardCityPriceManager and shows a total computed from local package prices. Once a valid mobile
 * number is present, it fetches per-level prices for that number from the server and recomputes
 * the total from them. updateData picks the package list and the selected package,
 * resetWithPosition and resetTotalPrice set totalPrice, and updateUI pushes title, total and month
 * count to the views. A successful payment through AlipayPay or WXPay finishes the screen with the
 * phone in the result.
 */
package com.dorbeza.activity.pay;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.ComboActivity;
import com.dorbeza.adapter.BuyCardPackageAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardCityPriceManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.BuyCardPackage;
import com.dorbeza.model.CardUser;
import com.dorbeza.pay.AlipayPay;
import com.dorbeza.pay.PayResultListener;
import com.dorbeza.pay.WXPay;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Description: 为别人买卡
 */
public class BuyCardForFriendActivity extends BaseActivity {

    /**
     * Number of months in the selected package. It is also the key used to look up a server price
     * in resetTotalPrice, and updateData uses it to decide which package is selected.
     */
    private int cardCount = 1;

    /**
     * Kept in the "vip_ten_switch_on" preference as the string "true" or "false". It is written in
     * onPause and read again in onResume and initData.
     */
    private boolean switch_state = true; //false:关闭  true:打开
    private boolean buyForFriend = true;

    /**
     * Total shown to the user in whole currency units. Server prices arrive in cents and are
     * divided by 100 before they are stored here.
     */
    private float totalPrice = 99;//总价
    private int reduceAmount = 0;
    private String reduceReason;

    private ListView packageView;
    private BuyCardPackageAdapter mAdapter;
    private ScrollView mScrollView;

    private List<BuyCardPackage> packages;

    private TextView dateEffective;
    private EditText phoneNumTextView;
    private TextView buyTView;
    private TextView totalPriceTextView;
    private TextView mPrivacyTextView;

    private RelativeLayout giftLayout;         //送朋友的输入区域
    private ImageView phoneList;               //获取手机通讯录
    private ImageView switchIcon;              //vip超值哩程开关


    private TextView packageOfCityView;
    private TextView changeCityView;
    private String title;
    /**
     * One-based price level of the current city. resetTotalPrice reads priceLevelObjects at index
     * level - 1.
     */
    private int level = 2;//当前默认城市的等级
    private String selectedCityName;//根据位置获取的城市名,或者是改变后的城市名
    /**
     * Price per month of the selected package, in whole units, from the package price in cents
     * (9900 becomes 99).
     */
    private int unitPrice = 0;

    private static final String GET_PRICE_URL = "/item/new-price-info";
    private static final int ANI_DURTION = 300;
    /**
     * Holds the level_price entries from the server, stored in key order "1", "2" and so on, with
     * only non-null entries kept. It stays null until the first price response arrives.
     */
    private List<JSONObject> priceLevelObjects; //按城市等级分类的价格数据列表
    private JSONObject currentPriceObject; // 当前城市对应的价格

    private WXPay wxPay;
    /**
     * Set when a valid phone is entered or the city is changed. updateUI shows the upgrade prompt
     * only while this is true.
     */
    private boolean showUpdate = false;//是否需要提示升级的弹窗
    private String lastCityName; //用户最近哩程包对应的城市名称 ----(服务器返回)
    private int cardPeriodLevel = 0;//用户历史哩程包城市的等级 ----(服务器返回)

    /**
     * Set as soon as the typed text is a valid mobile number, which can be before the price
     * response arrives. It makes resetWithPosition use server prices instead of local package
     * prices.
     */
    private boolean getTruePrice = false;//是否已根据手机号获取到实际价格
    private Date startDay;

    /**
     * Resolves the city and its level before initView, because initData loads packages for
     * selectedCityName.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_card_for_friend);
        setTitle(getString(R.string.package_choose), true);

        selectedCityName = CardLocationManager.getInstance().getCityName();
        level = CardCityPriceManager.getInstance().getLevelByCity(selectedCityName);

        // 过期时间+1 作为哩程包的生效日期
        CardUser user = CardSessionManager.getSessionManager().getCardUser();
        // The package starts the day after the current card expires, or today when there is no
        // user or no expiry date.
        startDay = user == null? null : user.getExpiredDate();
        if (startDay == null) {
            startDay = new Date();
        } else {
            startDay = LangUtils.dateByAddingTimeDay(startDay, 1);
        }

        initView();
        CardManager.logUmengEvent("buy_start");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (switch_state) {
            // Stores the switch as a string because onResume and initData test it with
            // "true".equals.
            IOUtils.savePreferenceValue("vip_ten_switch_on", "true");
        } else {
            IOUtils.savePreferenceValue("vip_ten_switch_on", "false");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the flag is restored here. The switch icon is set from the same preference in
        // initData.
        switch_state = "true".equals(IOUtils.getPreferenceValue("vip_ten_switch_on"));
    }

    /**
     * Binds the views and click targets, then calls initData, which needs switchIcon, packageView
     * and mPrivacyTextView to be bound already.
     */
    private void initView() {
        packageView = (ListView) findViewById(R.id.lv_package);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);

        dateEffective = (TextView) findViewById(R.id.tv_date_to_date);
        buyTView = (TextView) findViewById(R.id.tv_confirm_login);
        totalPriceTextView = (TextView) findViewById(R.id.tv_papaya_card_price1);
        phoneNumTextView = (EditText) findViewById(R.id.edt_friend_phone_num);
        giftLayout = (RelativeLayout) findViewById(R.id.layout_friend_gift);

        phoneList = (ImageView) findViewById(R.id.address_list_img);
        switchIcon = (ImageView) findViewById(R.id.tv_vip_state);

        packageOfCityView = (TextView) findViewById(R.id.tv_package_title);
        changeCityView = (TextView) findViewById(R.id.tv_change_city);
        mPrivacyTextView = (TextView) findViewById(R.id.papaya_declare);
        mPrivacyTextView.setOnClickListener(this);

        buyTView.setOnClickListener(this);
        phoneList.setOnClickListener(this);
        changeCityView.setOnClickListener(this);

        packageOfCityView.setText(String.format(getString(R.string.buy_title_city), CardLocationManager.getInstance().getCityName()));

        // The package list sits inside a ScrollView. While a finger is down on the list, the
        // ScrollView is told not to intercept, so the list gets the drag. On ACTION_UP
        // interception is allowed again. Returning false leaves normal list handling in place.
        packageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mScrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    mScrollView.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        switchIcon.setOnClickListener(this);

        phoneNumTextView.addTextChangedListener(new EditChangedListener());
        initData();
    }

    private void initData() {
        // The icon is chosen from the stored preference, so a switch turned off in an earlier
        // session shows as off.
        switch_state = "true".equals(IOUtils.getPreferenceValue("vip_ten_switch_on"));
        if (switch_state) {
            switchIcon.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            switchIcon.setBackgroundResource(R.drawable.ic_switch_off);
        }

        // The first package starts selected, and unitPrice comes from it. cardCount stays at 1
        // until a package is tapped or updateData runs.
        packages = CardCityPriceManager.getInstance().getPackagesByCity(selectedCityName);
        if (packages != null && packages.size() > 0) {
            packages.get(0).setSelected(true);
            unitPrice = packages.get(0).getPrice() / 100;
            mAdapter = new BuyCardPackageAdapter(BuyCardForFriendActivity.this, packages);
            packageView.setAdapter(mAdapter);
            packageView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mAdapter.setItemSelected(position);
                    resetWithPosition(position);
                }
            });
        }

        String declare = getString(R.string.papaya_declare1);
        Spannable spanString = new SpannableString(declare);
        // Colours four characters starting at the first "使" and four starting at the first "隐".
        // The string resource must contain both characters with at least four characters from each
        // for the spans to fit.
        int index1 = declare.indexOf("使");
        int index2 = declare.indexOf("隐");
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_user_protocol)), index1, index1 + 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_user_protocol)), index2, index2 + 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mPrivacyTextView.setText(spanString);

        // With no phone this takes the local branch of getPrices, so the first total is cardCount
        // × unitPrice.
        getPrices(null, true);
    }

    /**
     * Handles a tap on a package. When server prices are flagged, the total comes from
     * resetTotalPrice for the current level. Otherwise it is the local price × months, in integer
     * arithmetic: 9900 / 100 × 3 = 297. If priceLevelObjects is still empty, resetTotalPrice
     * leaves the old total unchanged.
     */
    private void resetWithPosition(int position) {
        if (packages != null && packages.size() > position) {
            BuyCardPackage buyPackage = packages.get(position);
            cardCount = buyPackage.getNumOfMonth();
            if (getTruePrice) {
                resetTotalPrice(level);
            } else {
                totalPrice = buyPackage.getPrice() / 100 * cardCount; //计算月份的总价格
            }

            updateUI(false);
        }
    }

    /**
     * With a valid mobile number this loads prices for it from GET_PRICE_URL. Without one it falls
     * back to local prices at once. showLoading controls the loading dialog, and its inverse
     * decides whether updateUI may show the upgrade prompt, so calls from the text watcher (false)
     * can prompt.
     */
    private void getPrices(String phoneString, final boolean showLoading) {
        if (!LangUtils.isEmpty(phoneString) && WebUtils.isMobileNO(phoneString)) {
            if (showLoading) {
                showLoadingDialog();
            }
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("phone", phoneString);
            UrlRequest urlRequest = new UrlRequest(GET_PRICE_URL, params);
            urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(final UrlRequest request) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            // A successful response re-enables buying. A failed one disables it,
                            // so payment is blocked until a later request succeeds.
                            buyTView.setClickable(true);
                            JSONObject data = request.getJsonData();
                            JSONObject reduce = WebUtils.getJsonObject(data, "reduce");
                            JSONArray cardPeriods = WebUtils.getJsonArray(data, "card_periods");
                            if (cardPeriods != null) {
                                // Only the last entry of card_periods is read. Its level and city
                                // are what the upgrade prompt compares against and offers to
                                // switch back to.
                                JSONObject cardPeriod = WebUtils.getJsonObject(cardPeriods, cardPeriods.size() - 1);
                                cardPeriodLevel = WebUtils.getJsonInt(cardPeriod, "level");
                                lastCityName = WebUtils.getJsonString(cardPeriod, "city");
                            }
                            JSONObject levelPrices = WebUtils.getJsonObject(data, "level_price");
                            // The number of levels comes from the local city price items. Keys "1"
                            // to that count are read from level_price, and missing keys are
                            // skipped.
                            int totalLevelCount = LangUtils.isEmpty(CardCityPriceManager.getInstance().getCityPriceItems()) ? 0 : CardCityPriceManager.getInstance().getCityPriceItems().size();
                            priceLevelObjects = new ArrayList<JSONObject>(totalLevelCount);
                            for (int i = 0; i < totalLevelCount; i++) {
                                JSONObject priceLevel = WebUtils.getJsonObject(levelPrices, LangUtils.parseString(i + 1));
                                if (priceLevel != null) {
                                    priceLevelObjects.add(priceLevel);
                                }
                            }
                            // Runs after priceLevelObjects is rebuilt, because updateData with
                            // false calls resetTotalPrice, which reads it.
                            updateData(selectedCityName, level, false);

                            if (reduce != null) {
                                reduceAmount = WebUtils.getJsonInt(reduce, "price");
                                reduceReason = WebUtils.getJsonString(reduce, "name");
                            }

                            dismissLoadingDialog();
                            // showLoading false means the call came from typing a number, so the
                            // prompt may appear.
                            updateUI(showLoading ? false : true);
                        }
                    });
                }

                @Override
                public void requestFailed(final UrlRequest request, int statusCode, String errorString) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.showToast(getString(R.string.no_network_warn), 0);
                            dismissLoadingDialog();
                            buyTView.setClickable(false);
                        }
                    });
                }
            });
            urlRequest.start();
        } else {
            updateData(selectedCityName, level, true);
            updateUI(false);
        }
    }

    /**
     * Refreshes the title, the package list, the formatted total and the month count.
     * DecimalFormat "0.00" turns 297.0 into "297.00". The upgrade prompt needs a server level
     * (cardPeriodLevel not 0) that is numerically above the current level, with both showUpdate
     * and showUpdateNow true.
     */
    private void updateUI(boolean showUpdateNow) {
        packageOfCityView.setText(title);
        if (mAdapter != null) {
            if (LangUtils.isNotEmpty(packages)) {
                mAdapter.setList(packages);
            }
        }

        if (buyForFriend) {
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            String p = decimalFormat.format(totalPrice);
            totalPriceTextView.setText(String.format(getString(R.string.total_money), p));
            dateEffective.setText(String.format(getString(R.string.coupons_months), cardCount));
        }

        if (cardPeriodLevel != 0 && level < cardPeriodLevel) {
            if (showUpdate && showUpdateNow) {
                showUpgradeDialog();
            }
        }
    }

    /**
     * Loads the packages for cardLevel and selects the one whose month count equals cardCount. If
     * none match, unitPrice keeps its previous value. level is then recomputed from the city name
     * when there is one. resetTotalPrice true gives the local total, for example 3 × 99 = 297;
     * false takes the server price for the new level.
     */
    private void updateData(String cityName, int cardLevel, boolean resetTotalPrice) {
        selectedCityName = cityName;
        packages = CardCityPriceManager.getInstance().getPackagesByLevel(cardLevel);
        if (!LangUtils.isEmpty(packages)) {
            int size = packages.size();
            for (int i = 0; i < size; i++) {
                if (cardCount == packages.get(i).getNumOfMonth()) {
                    packages.get(i).setSelected(true);
                    unitPrice = packages.get(i).getPrice() / 100;
                } else {
                    packages.get(i).setSelected(false);
                }
            }

            if (cityName != null) {
                title = String.format(getString(R.string.buy_title_city), selectedCityName) + String.format(getString(R.string.buy_package_unit), unitPrice);
            } else {
                title = getString(R.string.buy_title_city_is_null) + String.format(getString(R.string.buy_package_unit), unitPrice);
            }

            // The adapter may not exist yet when initData found no packages for the located city,
            // so it is created here with the same click handling.
            if (mAdapter == null) {
                mAdapter = new BuyCardPackageAdapter(BuyCardForFriendActivity.this, packages);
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

            level = (cityName != null) ? CardCityPriceManager.getInstance().getLevelByCity(cityName) : cardLevel;
            if (resetTotalPrice) {
                totalPrice = cardCount * unitPrice;
            } else {
                resetTotalPrice(level);
            }
        }

    }

    /**
     * Moves the view up to 10 pixels right and back. CycleInterpolator repeats that counts times
     * within 600 ms, so 5 gives five shakes.
     */
    private Animation shakeAnimation(int counts) {
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(600);
        return translateAnimation;
    }

    /**
     * Shows unitPrice in the message. The positive button only closes the dialog. The negative
     * button switches to the city and level of the user's last package, clears showUpdate so the
     * prompt does not return at once, and redraws without prompting.
     */
    private void showUpgradeDialog() {
        String title = String.format(getString(R.string.upgrade_title), unitPrice);

        CustomDialog.Builder builder = new CustomDialog.Builder(this).setPositiveButton(R.string.classinfo_update_city_btn_1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNegativeButton(R.string.order_cancel_cancelled, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedCityName = lastCityName;
                updateData(selectedCityName, cardPeriodLevel, false);
                showUpdate = false;
                updateUI(false);
            }
        });

        CustomDialog dialog = builder.create();
        dialog.setMessage(title);
        dialog.setMsgTextSize(17);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // The buy button shakes the input area and shows a toast for an empty or invalid number.
        // Only a valid mobile number reaches pay.
        if (v.equals(buyTView)) {
            if (buyForFriend) {
                final String phoneString = phoneNumTextView.getEditableText().toString();
                if (LangUtils.isEmpty(phoneString)) {
                    giftLayout.startAnimation(shakeAnimation(5));
                    ViewUtils.showToast(getString(R.string.coupons_empty_phone), 0);
                } else if (!WebUtils.isMobileNO(phoneString)) {
                    giftLayout.startAnimation(shakeAnimation(5));
                    ViewUtils.showToast(getString(R.string.coupons_wrong_phone), 0);
                } else {
                    pay(phoneString);
                }
            }

        } else if (v.equals(changeCityView)) {
            // Request code 9 brings the chosen city back in "default_city_name", which is handled
            // in onActivityResult.
            Bundle bundle = new Bundle();
            bundle.putString("default_city_name", selectedCityName);
            JumpCenter.Jump2Activity(this, ComboActivity.class, 9, bundle);
        } else if (v.equals(phoneList)) {
            // Request code 3 opens the contact picker. The picked contact is read in
            // onActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 3);
        } else if (v.equals(switchIcon)) {
            // Only the icon and flag change here. The new state is written to preferences in
            // onPause.
            if (switch_state) {
                switchIcon.setBackgroundResource(R.drawable.ic_switch_off);
                switch_state = false;
            } else {
                switchIcon.setBackgroundResource(R.drawable.ic_switch_on);
                switch_state = true;
            }
        } else if (v == mPrivacyTextView) {
            if (CardSessionManager.getSessionManager().isOnLine()) {
                JumpCenter.JumpWebActivity(this, "https://m.cardapp.example/user-agreement");
            } else {
                ViewUtils.showToast(getString(R.string.no_network_warn), 0);
            }
        }
    }

    /**
     * Re-prices on every text change. A valid mobile number fetches server prices, marks the
     * button orange and allows the upgrade prompt. Leaving a valid number reverts to local prices,
     * but only if server prices were in use, then greys the button.
     */
    class EditChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (WebUtils.isMobileNO(s.toString())) {
                showUpdate = true;
                getPrices(s.toString(), false);
                buyTView.setBackgroundResource(R.drawable.btn_orange_login_bg);
                getTruePrice = true;
            } else {
                if (getTruePrice) {
                    getPrices(null, false);
                }
                showUpdate = false;
                buyTView.setBackgroundResource(R.drawable.btn2_gray_bg);
                getTruePrice = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    /**
     * Looks up the server price for the given one-based level and the current month count: level 2
     * with cardCount 3 reads priceLevelObjects[1]["3"].price, and 29700 cents becomes 297.0.
     * Nothing changes when fewer than level entries are loaded.
     */
    private void resetTotalPrice(int level) {
        if (!LangUtils.isEmpty(priceLevelObjects) && priceLevelObjects.size() >= level) {
            JSONObject priceObject = priceLevelObjects.get(level - 1);
            currentPriceObject = WebUtils.getJsonObject(priceObject, String.valueOf(cardCount));
            totalPrice = WebUtils.getJsonInt(currentPriceObject, "price");
            totalPrice = totalPrice / 100f;
            LogUtils.d("dddddddd totalPrice:%s", totalPrice);
        }
    }

    /**
     * Opens the payment choice dialog with totalPrice. Position 0 goes to AlipayPay and any other
     * position to WXPay, which is created once and reused. Each gets cardCount, the phone, level
     * and city.
     */
    private void pay(final String phoneNum) {
        CustomDialogHelper.showPaySelectDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int selectedPos = ((CustomDialog) dialog).getSelectedPosition();
                    if (selectedPos == 0) { //alipay
                        AlipayPay.check(BuyCardForFriendActivity.this, cardCount, -1L, phoneNum, level, selectedCityName, new PayResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    CardManager.logUmengEvent("buy_finish");
                                    CardSessionManager.getSessionManager().updateUserInfo();
                                    Intent i = new Intent();
                                    i.putExtra("buy_card_phone", phoneNum);
                                    // setResult(RESULT_OK, i) below replaces this code, so the
                                    // caller receives RESULT_OK with "buy_card_phone".
                                    setResult(3, i);

                                    CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
                                    if (cardUser.isNewUser() && phoneNum == null) {
                                        CardManager.logUmengEvent("buy_new_finish");
                                    }
                                    setResult(RESULT_OK, i);
                                    finish();
                                }
                            }
                        });
                    } else {
                        // The WXPay instance is kept in a field so later payments from this screen
                        // reuse it.
                        if(wxPay == null){
                            wxPay = new WXPay(BuyCardForFriendActivity.this);
                        }
                        wxPay.pay(cardCount, -1L, phoneNum, level, selectedCityName, new PayResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    CardManager.logUmengEvent("buy_finish");
                                    CardSessionManager.getSessionManager().updateUserInfo();
                                    Intent i = new Intent();
                                    i.putExtra("buy_card_phone", phoneNum);
                                    setResult(3, i);

                                    CardUser cardUser = CardSessionManager.getSessionManager().getCardUser();
                                    if (cardUser.isNewUser() && phoneNum == null) {
                                        CardManager.logUmengEvent("buy_new_finish");
                                    }
                                    setResult(RESULT_OK, i);
                                    finish();
                                }
                            }
                        });
                    }
                }
            }
        }, totalPrice);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Setting the picked number as text fires EditChangedListener, which starts the server
        // price lookup when the number is valid. Spaces are removed first so that a formatted
        // contact number can pass isMobileNO. An empty result only changes the hint.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            Uri contactData = data.getData();
            Cursor cursor = managedQuery(contactData, null, null, null, null);
            cursor.moveToFirst();

            String phoneNum = getContactPhone(cursor);
            if (LangUtils.isEmpty(phoneNum)) {
                phoneNumTextView.setHint(getResources().getString(R.string.coupons_edit_empty_phone));
            } else {
                phoneNumTextView.setText(phoneNum.replaceAll(" ", ""));
            }
        } else if (requestCode == 9 && resultCode == RESULT_OK) {
            if (data != null) {
                // A city change always allows the prompt. With a valid phone the total uses server
                // prices and updateUI may prompt. Otherwise the total uses local prices and no
                // prompt appears.
                selectedCityName = data.getStringExtra("default_city_name");
                level = CardCityPriceManager.getInstance().getLevelByCity(selectedCityName);

                showUpdate = true;//是改变选择城市

                String phone = phoneNumTextView.getText().toString();
                updateData(selectedCityName, level, LangUtils.isEmpty(phone) || !WebUtils.isMobileNO(phone));
                updateUI(LangUtils.isNotEmpty(phone) && WebUtils.isMobileNO(phone) ? true : false);
            }
        }
    }

    /**
     * Returns "" when the contact has no phone and null if any step throws. Each phone row
     * overwrites phoneResult, and the type-2 case stores the same value, so the number returned is
     * the one from the last row. The phone cursor is closed in the finally block even when reading
     * fails.
     */
    private String getContactPhone(Cursor cursor) {
        String phoneResult = "";
        try {
            int phoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
            int phoneNum = cursor.getInt(phoneColumn);
            if (phoneNum > 0) {
                // 获得联系人的ID号
                int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                String contactId = cursor.getString(idColumn);
                // 获得联系人的电话号码列表
                Cursor phone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
                try {
                    if (phone.moveToFirst()) {
                        while (!phone.isAfterLast()) {
                            int index = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            int typeindex = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                            int phone_type = phone.getInt(typeindex);
                            String phoneNumber = phone.getString(index);
                            phoneResult = phoneNumber;
                            switch (phone_type) {
                                case 2:
                                    phoneResult = phoneNumber;
                                    break;
                            }
                            phone.moveToNext();
                        }
                    }
                } finally {
                    if (!phone.isClosed()) {
                        phone.close();
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return phoneResult;
    }
}
