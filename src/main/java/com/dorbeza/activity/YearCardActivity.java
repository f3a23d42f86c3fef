/*
 * Shows a gym year card with its price and coupon discount and lets the user pay for it, or lists
 * a merchant's cards so the user can choose one. initData takes the card from a JSON extra, from
 * the teddy-card endpoint, or from the merchant card list that arrives over EventBus. updateUI
 * then fills the detail views and starts a coupon query, and onResponseSuccess answers it by
 * setting maxCoupon and couponID. The buy click, the pay dialog and the coupon picker result in
 * onActivityResult all read and write those fields and mPrice. setUIDisplay switches between the
 * list and the details layout, and a successful payment posts BuySuccEvent and ends in
 * MainActivity.
 */
package com.dorbeza.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.user.CouponsActivity;
import com.dorbeza.adapter.YearCardAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.CardApplication;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.CardYear;
import com.dorbeza.model.MerchantCardYear;
import com.dorbeza.model.event.BuySuccEvent;
import com.dorbeza.model.request.CouponListRequestParam;
import com.dorbeza.model.response.CouponListResponse;
import com.dorbeza.pay.AlipayPay;
import com.dorbeza.pay.PayResultListener;
import com.dorbeza.pay.WXPay;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class YearCardActivity extends BaseActivity{
    private String YEAR_CARD_MESSAGE_URL = "/client/gym_cards_info";
    /**
     * Formatted with cardID in fetchTeddyYearCard to build the request path for one card.
     */
    private String TEDDY_CARD_URL = "client/card/teddy-card/%s";
    @From (R.id.year_card_total_price_num)
    private TextView totalPriceTv;
    @From (R.id.year_card_coupon_price)
    private TextView couponTv;
    @From (R.id.year_card_gym_name)
    private TextView gymTv;
    @From (R.id.year_card_gym_period_validity)
    private TextView effectiveDayTv;
    @From (R.id.year_card_price_old)
    private TextView oldPriceTv;
    @From (R.id.year_card_price_new)
    private TextView sellPriceTv;
    @From (R.id.xxkuaipao_declare)
    private TextView xxkuaipaoDeclare;
    @From (R.id.year_card_desc_and_exchange_layout)
    private RelativeLayout descAndExchangeLayout;
    /**
     * The card the details views show and the pay calls use. Each click or dialog path checks it
     * for null, so it may be unset until a fetch finishes.
     */
    public CardYear yearCard = null;
    @From (R.id.layout_coupons)
    private RelativeLayout couponLayout;

    //看看是否是详细页面
    private boolean isInDetailsPage = false;

    private YearCardAdapter yearAdapter;

    private List<CardYear> cardList = new ArrayList<>();

    /**
     * The amount to pay after the coupon, as set by couponUpdateView or by a percentage coupon in
     * onActivityResult. -1 means it has not been computed yet, and showPayDialog then works the
     * price out itself.
     */
    private double mPrice = -1;

    @From(R.id.card_details_scrollview)
    private ScrollView yearcardScrollview;
    @From (R.id.card_details_layout)
    private RelativeLayout yearcardLayout;
    @From (R.id.card_year_or_other_list)
    private ListView listView;
    /**
     * Card id kept as a string. It is parsed to an int for the coupon matching and the coupon
     * picker, and it also selects list or details mode in initCurrentYearCard.
     */
    private String cardID;

    /**
     * Id of the coupon that gives the current maxCoupon. Pay calls send it only while maxCoupon is
     * above zero and send 0 otherwise.
     */
    private long couponID;

    @From (R.id.year_card_buy_now)
    private TextView mYearBuy;

    private WXPay wxPay;
    private String gymID;

    /**
     * Taken from the is_teddy_card extra. When set, the card is loaded from TEDDY_CARD_URL instead
     * of the merchant list, and details mode is shown straight away.
     */
    boolean fromTeddyOrder = false;

    /**
     * Only changes which title the list mode uses.
     */
    private boolean fromMemberRenewal = false;

    /**
     * Largest coupon saving found for the card, in the same units as getSellPrice()/100. updateUI
     * resets it to 0 for each newly shown card, and a coupon picked in the coupons screen
     * overwrites it.
     */
    private double maxCoupon = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_year_card);
        // Subscribed before initYearViews fetches, as the answer is posted from the request's thread.
        EventBus.getDefault().register(this);
        initYearViews();
    }

    private void initYearViews() {
        // Adds the strike-through paint flag to the paint's existing flags, so the original price
        // shows crossed out.
        this.oldPriceTv.setPaintFlags(this.oldPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        initDeclareText();
        this.mYearBuy.setOnClickListener(this);
        this.descAndExchangeLayout.setOnClickListener(this);
        listView.setOnItemClickListener(new YearCardItemClickListener());
        couponLayout.setOnClickListener(this);

        // Must run after the listeners are set, because initData may call updateUI and
        // setUIDisplay at once.
        initData();
    }
    private void initData() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String yearCardJson = b.getString("activity_year_card");
            if (LangUtils.isNotEmpty(yearCardJson)) {
               // A card passed whole as JSON goes straight to details. The return skips the
               // adapter setup and every fetch, so listView never gets an adapter on this path.
               this.yearCard =  CardYear.fromJson(WebUtils.parseJsonObject(yearCardJson));
                if (this.yearCard != null){
                    this.setUIDisplay(true);
                    updateUI(yearCard);
                    return;
                }
            }

           // Reached when there is no card JSON or it did not parse. These extras decide what gets
           // fetched below.
           cardID =  b.getString("activity_card_year_id");
           gymID = b.getString("single_card_merchant_id");

           fromMemberRenewal  = b.getBoolean("member_renewal", false);
           fromTeddyOrder = b.getBoolean("is_teddy_card", false);
        }

        // The adapter starts with the empty cardList. initCurrentYearCard later hands it the
        // fetched list through setDatas.
        yearAdapter = new YearCardAdapter(this, cardList);
        listView.setAdapter(yearAdapter);

        if (fromTeddyOrder) {
            this.setUIDisplay(true);
            fetchTeddyYearCard();
        } else {
            fetchYearCard();
        }
    }

    @Override
    protected void onResponseSuccess(UrlRequest request, BaseResult data) {
        super.onResponseSuccess(request, data);
        dismissLoadingDialog();
        // Coupon card ids are ints, so cardID is parsed once here for the matching below.
        int intCardID = LangUtils.parseInt(cardID);
        CardUser cardUser = CardManager.getCardUser();
        // Nothing is processed without a logged-in card user, because the new-user check below
        // needs one. The loading dialog has already been dismissed at this point.
        if (cardUser==null){
            return;
        }
        if (isSameUrl(XService.CouponList, request)) {
            CouponListResponse response = (CouponListResponse) data;
            // With no coupons, couponUpdateView is not called and the total from updateUI stays at
            // the full sell price.
            if (!LangUtils.isEmpty(response.data.coupons)){
                int len = response.data.coupons.size();
                CouponListResponse.Coupon coupon;
                for (int i = 0; i < len; i++) {
                    coupon = response.data.coupons.get(i);
                    Date endDate = LangUtils.formatAllDayDate(coupon.endTime);
                    // A coupon counts only if its status is 0, its type is 3, its minimum spend is
                    // no more than the price, it is not new-user-only unless the user is new, and
                    // it ends today or later. Because isSameDay is also checked, a coupon whose
                    // end date is today still counts.
                    if (coupon.status == 0 && coupon.type == 3 && coupon.minConsume <= yearCard.getSellPrice()/100
                            && (!coupon.onlyNewUserCanUse || cardUser.isNewUser())
                            && endDate != null
                             && (endDate.after(new Date()) || LangUtils.isSameDay(endDate, new Date()))){

                        List<Integer>cardIDs = coupon.cardIDs;
                        // A coupon with no card ids applies to no card here and is skipped.
                        if (LangUtils.isEmpty(cardIDs)) {
                            continue;
                        }
                        for (int id : cardIDs) {
                            // A fixed coupon wins if it lists this card and is bigger than the
                            // best so far. For example, with coupons of 30 and 50 for card 12,
                            // maxCoupon ends at 50 with that coupon's id.
                            if (id == intCardID && maxCoupon < coupon.price){
                                maxCoupon = coupon.price;
                                couponID = coupon.id;
                            }
                        }

                        // A percentage coupon is compared by the money it saves. For example, a
                        // sell price of 129900 gives 1299.0, and discountValue 85 pays 1104.15, so
                        // the saving is 194.85.
                        if (coupon.valueType == 3) {
                                double orgPrice = yearCard.getSellPrice() / 100.0d;
                                double realPrice = orgPrice * (coupon.discountValue / 100.0d);
                                double discount = orgPrice - realPrice;
                                for (int id : cardIDs) {
                                    if (id == intCardID && maxCoupon < discount){
                                        maxCoupon = discount;
                                        couponID = coupon.id;
                                    }
                                }
                        }
                    }
                }
                // Runs once after all coupons are checked, so the label and total show only the
                // best saving.
                couponUpdateView();
            }

        }
    }

    @Override
    protected void onResponseError(UrlRequest request, int statusCode, String message) {
        super.onResponseError(request, statusCode, message);
        dismissLoadingDialog();
        // Any failed request on this screen gives the same toast, although only the coupon query
        // goes through this handler.
        ViewUtils.showToast(getString(R.string.activity_year_card_fetch_max_coupons_failed), Toast.LENGTH_LONG);
    }

    @Override
    protected void onNetError(UrlRequest request, int statusCode) {
        super.onNetError(request, statusCode);
        dismissLoadingDialog();
        ViewUtils.showToast(getString(R.string.activity_year_card_fetch_max_coupons_failed), Toast.LENGTH_LONG);
    }

    //获取数据
    private void fetchYearCard() {
        // Without a merchant id nothing is fetched, and the screen keeps whatever mode it started
        // in.
        if(!LangUtils.isEmpty(gymID)) {
            CardDataManager.fetchMerchantYearCard(Long.valueOf(gymID));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantYearCardReceiveMainThread(MerchantCardYear event) {
        if(event != null) {
            // A null event keeps the old list but still refreshes the views.
            cardList = event.getCardYearList();
        }
        initCurrentYearCard();
    }

    private void initCurrentYearCard() {
        // Finds the card whose id matches cardID. If none matches, yearCard keeps its previous
        // value.
        if(cardID != null) {
            for(CardYear tmpCard : cardList) {
                if(tmpCard.getCardID().equals(cardID)) {
                    yearCard = tmpCard;
                    break;
                }
            }
        }

        // No card id means the user still has to pick one, so list mode is shown. With an id,
        // details are shown, and the adapter is refreshed too so that back can return to the list.
        if(LangUtils.isEmpty(cardID)) {
            setUIDisplay(false);
            yearAdapter.setDatas(cardList);
        } else {
            setUIDisplay(true);
            if(yearCard != null) {
                updateUI(yearCard);
            }
            yearAdapter.setDatas(cardList);
        }
    }

    private void fetchTeddyYearCard() {
        // The finished callback parses the card, and the view changes are then passed through
        // ViewUtils.runInHandlerThread rather than made directly inside the callback.
        UrlRequest r = new UrlRequest(String.format(TEDDY_CARD_URL, cardID));

        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject data = request.getJsonData();
                // If the response has no JSON body, the screen stays on the details layout that
                // initData already showed, with empty fields.
                if(data != null) {
                    yearCard = CardYear.fromJson(data);
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            if(LangUtils.isEmpty(cardID)) {
                                setUIDisplay(false);
                            } else {
                                setUIDisplay(true);
                                if(yearCard != null) {
                                    updateUI(yearCard);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String message) {
                dismissLoadingDialog();
            }
        });

        r.start();
    }

    /**
     * Switches between details mode, which shows the layout and scroll view and hides the list,
     * and list mode, which does the reverse. Each call loads a fresh pair of fade animations, and
     * only the view being revealed is animated.
     */
    public void setUIDisplay(boolean inDetailsPage){
        Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.own_fade_out);
        Interpolator interpolator = AnimationUtils.loadInterpolator(this, android.R.interpolator.accelerate_quad);
        outAnim.setInterpolator(interpolator);

        Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.own_fade_in);
        interpolator = AnimationUtils.loadInterpolator(this, android.R.interpolator.decelerate_quad);
        inAnim.setInterpolator(interpolator);

        if (inDetailsPage) {
            yearcardLayout.startAnimation(inAnim);
            yearcardLayout.setVisibility(View.VISIBLE);
            yearcardScrollview.setVisibility(View.VISIBLE);

            // The details title is the same in both entry paths. Only list mode looks at
            // fromMemberRenewal.
            setTitle(getString(R.string.year_card_title), true);

            listView.setVisibility(View.GONE);
        } else {
            listView.startAnimation(inAnim);

            yearcardLayout.setVisibility(View.GONE);
            yearcardScrollview.setVisibility(View.GONE);

            setTitle(fromMemberRenewal? getString(R.string.year_card_renewal_title)
                    : getString(R.string.year_card_list_title), true);

            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v){
        super.onClick(v);
        // Ignores clicks that arrive while the activity is closing.
        if (this.isFinishing())
            return;
        if (v.equals(mYearBuy)){
         // Users who are not logged in are sent to PhoneConfirmActivity, and nothing is paid.
         if (!CardSessionManager.getSessionManager().isLogin()){
             Intent i = new Intent(this, PhoneConfirmActivity.class);
             startActivity(i);
         } else {
             if (yearCard != null){
                 // Integer division: getSellPrice()/100 is done in whole units before maxCoupon is
                 // taken away. For example, 129900 with a 50 coupon gives 1249.0.
                 Double couponSellPrice = yearCard.getSellPrice()/100 - maxCoupon;

                   // When the coupon covers the whole price, payment goes straight through
                   // AlipayPay with the extra true argument and skips the method dialog.
                   if (couponSellPrice <= 0) {
                       AlipayPay.payYearCard(YearCardActivity.this, yearCard.getCardID(),
                               yearCard.getGID(), maxCoupon > 0? couponID : 0, true, new PayResultListener() {
                           @Override
                           public void onResult(boolean success) {
                               if (success) {
                                   //刷新年卡列表
                                   EventBus.getDefault().post(new BuySuccEvent(true));
                                   buySuccJumpMainActivity();
                               }
                           }
                       });
                   } else {
                       showPayDialog();
                   }

             }
          }
        } else if (v.equals(descAndExchangeLayout)){
            // The two text extras feed YearCardDescActivity, and nothing happens until a card is
            // loaded.
            if (yearCard != null){
                Bundle b = new Bundle();
                b.putString("jump_to_year_card_desc_activity_desc", yearCard.getDesc());
                b.putString("jump_to_year_card_desc_activity_exchange", yearCard.getProcessDesc());
                JumpCenter.Jump2Activity(this, YearCardDescActivity.class, -1, b);
            }
        } else if(v.equals(xxkuaipaoDeclare)) {
            //用户协议
            if(CardSessionManager.getSessionManager().isOnLine()) {
                if(yearCard != null && yearCard.isERP()) {
                    JumpCenter.JumpWebActivity(this, "http://www.fitness.example/user-agreement/guanjia");
                }
            } else {
                ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
            }

        } else if(v.equals(couponLayout)) {
            if (yearCard==null){
                return;
            }
            // Passes the current coupon id, the whole-unit price and the card id to
            // CouponsActivity so it can show what applies. The 1 matches the requestCode case in
            // onActivityResult.
            Bundle bundle = new Bundle();
            bundle.putLong("single_coupon_key", this.couponID);
            bundle.putInt("total_price", yearCard.getSellPrice()/100);
            bundle.putString("coupon_title_key", getString(R.string.coupons_activity_title));
            bundle.putBoolean("coupon_is_new_user", false);
            bundle.putBoolean("is_year_card", true);
            bundle.putInt("year_card_id", LangUtils.parseInt(cardID));
            JumpCenter.Jump2Activity(this, CouponsActivity.class, 1, bundle);
        }
    }

    private void showPayDialog() {
        // Prefers the stored mPrice. Otherwise it works the price out the same way the buy click
        // does.
        double price = mPrice > 0 ? mPrice : Double.valueOf(yearCard.getSellPrice()/100 - maxCoupon);
        CustomDialogHelper.showPaySelectDialog(this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the confirm button starts a payment. Any other button just closes
                        // the dialog.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }

                        int selectedPos = ((CustomDialog) dialog).getSelectedPosition();
                        // Position 0 pays through AlipayPay. Any other choice pays through WXPay.
                        if (selectedPos == 0) {
                        // 支付宝支付
                            AlipayPay.payYearCard(YearCardActivity.this, yearCard.getCardID(),
                                    yearCard.getGID(), maxCoupon > 0? couponID : 0, new PayResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        //刷新年卡列表
                                        EventBus.getDefault().post(new BuySuccEvent(true));
                                        buySuccJumpMainActivity();
                                    }
                                }

                            });
                        } else {
                            // 微信支付
                           if (wxPay == null){
                               wxPay = new WXPay(YearCardActivity.this);
                           }
                            wxPay.payYearCard(yearCard.getCardID(), yearCard.getGID(),
                                    maxCoupon > 0? couponID : 0, new PayResultListener() {
                                @Override
                                public void onResult(boolean success) {

                                }
                            });
                        }
                    }
                },
                price
        );
    }
    public void buySuccJumpMainActivity(){
        // runOnUiThread puts the dialog work on the main thread whatever thread the pay listener
        // is called from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The buy description becomes the dialog body. showYearCardBuySuccDialog keeps its
                // default text when this is empty.
                String text = yearCard.getBuyDesc();
                if (!LangUtils.isEmpty(yearCard.getPeriodDesc())){
                }
                showYearCardBuySuccDialog(text);
            }
        });
    }
    /**
     * Fills the detail views for one card and resets the coupon state. The coupon query started
     * here later updates the coupon label and the total through onResponseSuccess.
     */
    private void updateUI(CardYear yearCard) {
        if(yearCard != null) {
            cardID = yearCard.getCardID();
            // Clearing these first keeps a coupon chosen for an earlier card from being applied to
            // this one.
            maxCoupon = 0;
            couponID = 0;
            mPrice = -1;
            // Hidden until couponUpdateView or onActivityResult decides a discount is shown.
            couponTv.setVisibility(View.GONE);
            this.fetchCoupons();
            xxkuaipaoDeclare.setVisibility(yearCard.isERP() ? View.VISIBLE : View.GONE);
            //适配名称
            String title = yearCard.getTitle();
            // A long title is shrunk so that it fits within four fifths of SysUtils.WIDTH. For
            // example, a width of 1080 and 10 characters give a size of about 86 per character
            // before ViewUtils.pr is applied, and a short title keeps size 28.
            if (title.length() > 0) {
                float width = SysUtils.WIDTH*4 / (title.length()*5);
                if (title.length()*ViewUtils.rp(28) >= SysUtils.WIDTH* 4/5) {
                    gymTv.setTextSize(ViewUtils.pr(this, width));
                } else {
                    gymTv.setTextSize(28);
                }
            }

            gymTv.setText(title);
            //适配时间
            String str = String.format(CardApplication.getApplication().getResources().getString(R.string.year_card_effective_str), yearCard.getPeriodDesc());
            Spannable span = new SpannableString(str);
            // The period text and everything after it in the formatted string are coloured red.
            // With no period description, the line is blank.
            if (LangUtils.isNotEmpty(yearCard.getPeriodDesc())) {
                int length = str.indexOf(String.valueOf(yearCard.getPeriodDesc()));
                span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.privilege_present_red)), length, str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                effectiveDayTv.setText(span);
            }else {
                effectiveDayTv.setText("");
            }
            //划线价格
            if(yearCard.getOrgPrice() == -1L) {
                oldPriceTv.setVisibility(View.GONE);
            } else {
                oldPriceTv.setVisibility(View.VISIBLE);
                oldPriceTv.setText(getString(R.string.format_money, yearCard.getOrgPriceDesc()));
            }

            //售价
            sellPriceTv.setText(getString(R.string.format_money, yearCard.getSellPriceDesc()));

            // The total starts at the full sell price. Coupon results replace it later.
            totalPriceTv.setText(getString(R.string.format_money, yearCard.getSellPriceDesc()));
        }

    }

    private class YearCardItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Marks the entry from the list, so back returns to the list instead of closing the
            // screen.
            isInDetailsPage = true;
            setUIDisplay(true);

            CardYear cy = (CardYear) yearAdapter.getItem(position);
            cardID = cy.getCardID();
            if(cardID != null) {
                // If the item is in the held list, the card is looked up by id there. If not, the
                // merchant list is fetched again, and initCurrentYearCard then shows the card for
                // the new cardID.
                if(cardList.contains(cy)) {
                    for(CardYear tmpCard : cardList) {
                        if(tmpCard.getCardID().equals(cardID)) {
                            yearCard = tmpCard;
                            break;
                        }
                    }
                    updateUI(yearCard);
                } else {
                    fetchYearCard();
                }
            }

        }
    }
    private void fetchCoupons(){
        // Asks only for the first page of coupons with erpDiscount set. The loading dialog is
        // closed by whichever response handler runs.
        CouponListRequestParam param = new CouponListRequestParam();
        param.erpDiscount = true;
        param.page = 1;

        showLoadingDialog();

        startRequest(XService.CouponList, param);
    }


    @Override
    public void onBackPressed() {
        // In details mode reached from the list, back shows the list again. Otherwise the activity
        // closes as usual.
        if (isInDetailsPage){
            this.setUIDisplay(false);
            isInDetailsPage = false;
        } else {
            super.onBackPressed();
        }
    }


    private void initDeclareText() {
        // Colours four characters starting at the first place each of the two marker characters
        // appears, so that the declare text reads as links.
        String declare = getString(R.string.papaya_declare1);
        Spannable spanString = new SpannableString(declare);
        int j = declare.indexOf("使");
        int k = declare.indexOf("隐");
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_user_protocol)), j, j + 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_user_protocol)), k, k + 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        xxkuaipaoDeclare.setText(spanString);

        // Clicks on this text go to onClick, which opens the agreement page for ERP cards.
        xxkuaipaoDeclare.setOnClickListener(this);
    }

    /**
     * 处理优惠券返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns no data, and the current coupon choice then stays as it was.
        if (data != null) {
            switch (requestCode) {
                case 1:
                      // Missing extras default to -1. These two values are used as they are unless
                      // the coupon turns out to be a percentage coupon.
                      maxCoupon = data.getIntExtra("single_coupon_price", -1);
                      couponID = data.getLongExtra("single_coupon_key", -1L);
                    int valueType = data.getIntExtra("value_type", -1);
                    int discount = data.getIntExtra("discount_value", -1);
                    // A percentage coupon (valueType 3, 1 to 100) is turned into a money saving.
                    // For example, 1299.0 at 80 pays 1039.2, so maxCoupon becomes 259.8 and mPrice
                    // becomes 1039.2.
                    if (valueType==3 && discount>0 && discount <=100){
                        couponTv.setVisibility(View.VISIBLE);
                        double orgPrice = yearCard.getSellPrice()/ 100.0d;
                        double realPrice = orgPrice * (discount/100.0d);
                        couponTv.setText(getString(R.string.format_year_card_coupons_money, new DecimalFormat("0.##").format(orgPrice - realPrice)));
                        totalPriceTv.setText(getString(R.string.format_money, new DecimalFormat("0.##").format(realPrice)));
                        maxCoupon = orgPrice - realPrice;
                        mPrice = realPrice;
                    }else{
                        couponUpdateView();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void couponUpdateView(){
        // The label is shown only for a positive saving. The total is the sell price less the
        // saving, and it never goes below zero.
        couponTv.setVisibility(maxCoupon <= 0 ? View.GONE : View.VISIBLE);
        couponTv.setText(String.format(getString(R.string.format_year_card_coupons_money), new DecimalFormat("0.##").format(maxCoupon)));

        // Uses the exact price here rather than the whole units. For example, 129950 with a 50
        // coupon gives 1249.5, and a 1500 coupon is clamped to 0.
        double price = yearCard.getSellPrice()/ 100.0d - maxCoupon;
        if (price < 0) {
            price = 0;
        }
        totalPriceTv.setText(getString(R.string.format_money, new DecimalFormat("0.##").format(price)));
        // showPayDialog reads this value, though it falls back to its own calculation when the
        // value is 0.
        mPrice = price;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate, so that no merchant card events reach a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

    public void showYearCardBuySuccDialog(String desc) {
        final AlertDialog dlg = new AlertDialog.Builder(this, R.style.RoundCornerDialog).create();
        // Shown before the window is sized and given its content, so that those settings go onto
        // the window the dialog is using.
        dlg.show();
        // Only the confirm button closes it, so the user always goes on to MainActivity.
        dlg.setCanceledOnTouchOutside(false);
        int screenWidth = ViewUtils.rp(290);
        if (screenWidth > 0) {
            Window dlgWin = dlg.getWindow();
            dlgWin.setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        Window window = dlg.getWindow();
        View contentView = View.inflate(this, R.layout.dialog_buy_succ_in_year_card, null);
        TextView tv = (TextView) ViewUtils.find(contentView, R.id.textView2);
        if(LangUtils.isNotEmpty(desc)) {
            tv.setText(desc);
        }

        window.setContentView(contentView);
        window.setGravity(Gravity.CENTER);

        Button btnConfirm = (Button) window.findViewById(R.id.button_positive);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
                Intent intent = new Intent();
                intent.putExtra("key_buy_year_card_succ", true);
                // The description, card id and success flag are added only when the card has a buy
                // description. Otherwise MainActivity gets just the key_buy_year_card_succ flag.
                if(yearCard != null && LangUtils.isNotEmpty(yearCard.getBuyDesc())) {
                    intent.putExtra("bundle_key_buy_year_card_desc", yearCard.getBuyDesc());
                    // A card id that does not parse is sent as 0.
                    long cardId = LangUtils.parseLong(yearCard.getCardID(), 0);
                    intent.putExtra("card_id", cardId);
                    intent.putExtra("buy_card_success", true);
                }
                intent.setClass(YearCardActivity.this, MainActivity.class);
                YearCardActivity.this.startActivity(intent);
                // Finishing removes this screen, so back from MainActivity does not lead to a card
                // that has already been paid for.
                YearCardActivity.this.finish();
            }
        });

    }

}
