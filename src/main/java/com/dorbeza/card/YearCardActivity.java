/*
 * Shows the year cards that the server returns for the merchant id passed in the intent, either as
 * a list or as the details of one card, and lets the user buy the shown card or call. onCreate
 * calls initYearViews, which reads the ids from the intent, binds the adapter to cardList and
 * starts fetchYearCard. The request callback builds a new card list and picks yearCard by cardID.
 * It then refills cardList on the handler thread and chooses the list or the details view through
 * setUIDisplay. isInDetailsPage records which view is showing, so back and left-button presses
 * leave the details for the list before leaving the screen, and the buy and pay flows act on
 * yearCard.
 */
package com.dorbeza.card;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbeza.adapter.YearCardAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.CardApplication;
import com.dorbeza.card.model.CardYear;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.dialog.CustomDialogHelper;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.pay.AlipayPay;
import com.dorbeza.pay.PayResultListener;
import com.dorbeza.pay.WXPay;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.CollapsibleTextViewMerchant;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class YearCardActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Relative path of the card-info request; fetchYearCard sends it with the single parameter
     * "gid".
     */
    private String YEAR_CARD_MESSAGE_URL = "/client/gym_cards_info";

    private CollapsibleTextViewMerchant cardDescTv;
    private CollapsibleTextViewMerchant processDescTv;
    private TextView gymTv;
    private TextView effectiveDayTv;
    private TextView oldPriceTv;
    private TextView sellPriceTv;
    private RelativeLayout mYearCall;
    private TextView mYearBuy;
    private ScrollView yearcardScrollview;
    private LinearLayout btnLayout;
    /**
     * Card shown in the details view and paid for; it stays null until a fetch or a list click
     * matches cardID.
     */
    private CardYear yearCard = null;
    private RelativeLayout yearcardLayout;
    private ListView listView;
    private YearCardAdapter yearAdapter;
    private String gymID;
    /**
     * Starts as the id from the intent and is replaced by the id of each tapped list item; after a
     * fetch it decides between list and details.
     */
    private String cardID;
    /**
     * Read by onLeftClick and onBackPressed; setUIDisplay does not change it, so every caller sets
     * it alongside.
     */
    private boolean isInDetailsPage = false;
    private WXPay wxPay;
    private ImageView arrawExchange;
    private ImageView arrawDesc;
    private RelativeLayout descLayout;
    private RelativeLayout exchangeLayout;

    
    /**
     * The same list object is handed to the adapter, and fetch results replace its contents only
     * inside the handler-thread Runnable.
     */
    private ArrayList<CardYear> cardList = new ArrayList<CardYear>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initYearViews();
    }

    /**
     * Views and click listeners are bound before fetchYearCard runs, because the fetch callback
     * and updateUI write into these fields; getExtras() must be non-null or this throws.
     */
    private void initYearViews() {
        setLeft("");
        setTitle(getString(R.string.year_card_title));

        setContentView(R.layout.activity_year_card);

        mYearCall = (RelativeLayout) ViewUtils.find(this, R.id.back_to_site);
        mYearBuy = (TextView) ViewUtils.find(this, R.id.year_buy_now);
        gymTv = (TextView) ViewUtils.find(this, R.id.year_card_gym_name);
        effectiveDayTv = (TextView) ViewUtils.find(this, R.id.year_card_gym_period_validity);
        oldPriceTv = (TextView) ViewUtils.find(this, R.id.year_card_price_old);
        sellPriceTv = (TextView) ViewUtils.find(this, R.id.year_card_price_new);
        btnLayout = (LinearLayout) ViewUtils.find(this, R.id.year_card_btn);
        arrawExchange = (ImageView) ViewUtils.find(this, R.id.iv_right_arrow_year_exchange);
        arrawDesc = (ImageView) ViewUtils.find(this, R.id.iv_right_arrow_year_desc);
        
        listView = (ListView) ViewUtils.find(this, R.id.card_year_or_other_list);

        yearcardScrollview = (ScrollView) ViewUtils.find(this, R.id.card_details_scrollview);
        yearcardLayout = (RelativeLayout) ViewUtils.find(this, R.id.card_details_layout);
        descLayout = (RelativeLayout) ViewUtils.find(this,R.id.year_card_desc_layout);
        exchangeLayout = (RelativeLayout)ViewUtils.find(this,R.id.year_card_exchange_layout);
        
        // Strikes through the original price so it reads as the pre-discount amount next to the
        // sell price.
        oldPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        
        descLayout.setOnClickListener(this);
        exchangeLayout.setOnClickListener(this);
        
        mYearCall.setOnClickListener(this);
        mYearBuy.setOnClickListener(this);
        listView.setOnItemClickListener(new YearCardItemClickListener());

        // The card id may be absent, which later leaves the screen on the list; an empty merchant
        // id stops fetchYearCard from sending any request.
        cardID = getIntent().getExtras().getString("activity_card_year_id");
        gymID = getIntent().getExtras().getString("single_card_merchant_id");

        yearAdapter = new YearCardAdapter(this, cardList);
        listView.setAdapter(yearAdapter);

        fetchYearCard();

    }

    /**
     * Switches to the details view before the card is resolved, so the details layout shows while
     * a refetch runs.
     */
    private class YearCardItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            isInDetailsPage = true;
            setUIDisplay(isInDetailsPage);

            CardYear cy= (CardYear) yearAdapter.getItem(position);
            // Overwriting cardID here makes a refetch open this same card, because the fetch
            // callback matches on cardID.
            cardID = cy.getCardID();
            if (cardID != null){
                // contains relies on CardYear's equals; if it does not match, the whole list is
                // downloaded again and the callback selects the card by id.
                if (cardList.contains(cy)){
                    //如果对应的cardId存在
                    for (CardYear tmpCard : cardList) {
                        if ( tmpCard.getCardID().equals(cardID) ) {
                            yearCard = tmpCard;
                            break;
                        }
                    }
                    updateUI(yearCard);
                }else{
                    //不在新缓存 则重新下载一下
                    fetchYearCard();
                }
            }
        }

    }

    /**
     * Does nothing when gymID is empty, so no loading dialog appears in that case. Only a response
     * whose "code" is 0 changes anything; any other code or a failed request just dismisses the
     * dialog and keeps the old list. Parsing runs in the callback, and view work is posted through
     * runInHandlerThread.
     */
    private void fetchYearCard() {

        if (LangUtils.isEmpty(gymID))
            return;

        showLoadingDialog();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("gid", gymID);
        UrlRequest urlRequest = new UrlRequest(YEAR_CARD_MESSAGE_URL, params);
        urlRequest.setDelegate(new UrlRequest.RequestDelegate() {

            @Override
            public void requestFinished(UrlRequest request) {

                JSONObject json = request.getJsonData();
                // The -1 default makes a missing "code" count as a failed response.
                int succ = WebUtils.getJsonInt(json, "code", -1);
                if (succ == 0) {
                    JSONObject info = WebUtils.getJsonObject(json, "data");
                    // load card list
                    JSONArray array = WebUtils.getJsonArray(info, "cards");
                    JSONObject gym = WebUtils.getJsonObject(info, "gym_info");

                    // 拿到新数据后清旧数据
                    final ArrayList<CardYear> newList = new ArrayList<CardYear>();
                    // Every card gets the phone and name from the single gym_info object, so all
                    // cards in one response share them.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject data = WebUtils.getJsonObject(array, i);
                        CardYear year = new CardYear(data);
                        year.setPhone(WebUtils.getJsonString(gym, "phone"));
                        year.setGYMName(WebUtils.getJsonString(gym, "name"));
                        newList.add(year);
                    }

                    // 如果选中了某一个条目
                    if (cardID != null) {
                        // yearCard is not cleared first, so when no card in newList has cardID, a
                        // card chosen earlier stays selected.
                        for (CardYear tmpCard : newList) {
                            if (tmpCard.getCardID().equals(cardID)) {
                                yearCard = tmpCard;
                                break;
                            }
                        }
                    }

                    // Views and the adapter's list are touched only inside this Runnable, after the
                    // new list has been built in the request callback.
                    ViewUtils.runInHandlerThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            cardList.clear();
                            cardList.addAll(newList);
                            // No selected card id, or no card for it, means the list view;
                            // otherwise the details view.
                            if (LangUtils.isEmpty(cardID) || yearCard == null) {
                                // 显示列表
                                isInDetailsPage = false;
                                setUIDisplay(false);
                                yearAdapter.setDatas(cardList);
                            } else {
                                setUIDisplay(true);
                                if (yearCard != null) {
                                    updateUI(yearCard);
                                }
                                yearAdapter.setDatas(cardList);
                            }
                        }
                    });
                } else {
                    dismissLoadingDialog();
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int errorCode) {
                dismissLoadingDialog();

            }
        });
        urlRequest.start();
    }

    /**
     * Only visibility, the fade-in and the title change here. Details mode shows the card layout,
     * scroll view and buttons and hides the list; list mode does the reverse.
     */
    public void setUIDisplay(boolean isDetials) {

        // 动画
        AnimationUtils.loadAnimation(this, R.anim.own_fade_out).setInterpolator(this, android.R.interpolator.accelerate_quad);

        Animation animIn = AnimationUtils.loadAnimation(this, R.anim.own_fade_in);
        animIn.setInterpolator(this, android.R.interpolator.decelerate_quad);

        if (isDetials) {
            yearcardLayout.startAnimation(animIn);
            btnLayout.setVisibility(View.VISIBLE);
            yearcardLayout.setVisibility(View.VISIBLE);
            yearcardScrollview.setVisibility(View.VISIBLE);
            setTitle(getString(R.string.year_card_title));
            listView.setVisibility(View.GONE);
        } else {
            listView.startAnimation(animIn);
            yearcardLayout.setVisibility(View.GONE);
            yearcardScrollview.setVisibility(View.GONE);
            btnLayout.setVisibility(View.GONE);
            setTitle(getString(R.string.year_card_list_title));
            listView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == mYearBuy) {
            // Without a login session the user is sent to PhoneConfirmActivity and no pay dialog
            // opens.
            if (!CardSessionManager.getSessionManager().isLogin()) {

                Intent i = new Intent(this, PhoneConfirmActivity.class);
                startActivity(i);
            } else {
                showPayDialog();
            }
        } else if (v == mYearCall) {
            showCallDialog();
        }else if (v == descLayout){
            // Taps on the whole row are forwarded to the collapsible text views, which are looked
            // up in updateUI.
            cardDescTv.performOnClick();
        }else if (v == exchangeLayout){
            processDescTv.performOnClick();
        }
    }

    private void showCallDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:000-0000-000"));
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

    /**
     * Only the positive button acts. Position 0 in the dialog pays with AlipayPay and any other
     * position with WXPay, both using yearCard's id, so a card must already be selected.
     */
    private void showPayDialog() {
        CustomDialogHelper.showPaySelectDialog(this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int selectedPos = ((CustomDialog) dialog).getSelectedPosition();
                    // 0 alipay, otherwise wechat pay
                    if (selectedPos == 0) {
                        AlipayPay.payYearCard(YearCardActivity.this, yearCard.getCardID(), new PayResultListener() {

                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // Only the AlipayPay path shows the success dialog; the WXPay
                                    // listener ignores its result.
                                    showCallSuccDialog();
                                }
                            }
                        });
                    } else {
                        // A new WXPay is created for each payment and kept in a field.
                        wxPay = new WXPay(YearCardActivity.this);
                        wxPay.payYearCard(yearCard.getCardID(), new PayResultListener() {

                            @Override
                            public void onResult(boolean success) {
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds a purchase-success dialog 290 rp wide, with the card title in the heading and one
     * bullet row per line of the process text. Example: a process text of "a\nb" adds two rows, "●
     * a" and "●  b".
     */
    public void showCallSuccDialog() {
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        int w = ViewUtils.rp(290);
        // The width is applied only when rp returns a positive value; otherwise the default dialog
        // width stays.
        if (w > 0)
            dlg.getWindow().setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
        Window window = dlg.getWindow();
        View view = View.inflate(this, R.layout.dialog_buy_succ_in_year_card, null);

        TextView tv = (TextView) ViewUtils.find(view, R.id.textView2);
        LinearLayout content = (LinearLayout) ViewUtils.find(view, R.id.buy_proccess_content);

        String[] proc = yearCard.getProcessDesc().split("\n");

        String f = "●  %s";
        for (int i = 0; i < proc.length; i++) {
            TextView tvp = new TextView(this);
            tvp.setPadding(ViewUtils.rp(20), 0, ViewUtils.rp(20), 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvp.setText(String.format(f, proc[i]));
            content.addView(tvp, params);
        }

        tv.setText(String.format(getString(R.string.year_card_buy_suc_format), yearCard.getTitle()));
        window.setContentView(view);
        // 设置弹出window位置
        window.setGravity(Gravity.CENTER);
        Button btnConfirm = (Button) window.findViewById(R.id.button_positive);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling is the only way out here, because setCanceledOnTouchOutside(false)
                // ignores taps outside the dialog.
                dlg.cancel();
            }
        });

    }

    /**
     * Fills the details view from one card. A long title gets a smaller font: four fifths of
     * SysUtils.WIDTH is divided among its characters. Example: with WIDTH 1080 and a 10-character
     * title, the threshold is 864, and if 10 * rp(28) reaches it, about 86 per character is passed
     * through ViewUtils.pr as the size; shorter titles use 28.
     */
    private void updateUI(CardYear yearCard) {
        String title = yearCard.getTitle();

        float width = SysUtils.WIDTH * 4 / (title.length() * 5);

        if (title.length() * ViewUtils.rp(28) >= (SysUtils.WIDTH * 4 / 5)) {
            gymTv.setTextSize(ViewUtils.pr(this, width));
        } else {
            gymTv.setTextSize(28);
        }
        gymTv.setText(title);

        // The collapsible views are looked up here, so the row click handlers in onClick depend on
        // updateUI having run.
        cardDescTv = (CollapsibleTextViewMerchant) ViewUtils.find(this, R.id.year_card_desc);
        processDescTv = (CollapsibleTextViewMerchant) ViewUtils.find(this, R.id.year_exchange_desc);
        String str = String.format(CardApplication.getApplication().getResources().getString(R.string.year_card_effective_str), yearCard.getPeriodDesc());
        SpannableString span = new SpannableString(str);
        if (LangUtils.isNotEmpty(yearCard.getPeriodDesc())) {

            // The colour span covers the first occurrence of the period text and runs to the end
            // of the formatted string.
            int index = str.indexOf(String.valueOf(yearCard.getPeriodDesc()));
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.privilege_present_red)), index, str.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            effectiveDayTv.setText(span);
        } else {
            effectiveDayTv.setText("");
        }

        // An original price of -1 hides the struck-through price; INVISIBLE keeps its space in the
        // layout.
        if (yearCard.getOrgPrice() == -1) {
            oldPriceTv.setVisibility(View.INVISIBLE);
        } else {
            oldPriceTv.setVisibility(View.VISIBLE);
            oldPriceTv.setText(getString(R.string.format_money, yearCard.getOrgPriceDesc()));
        }

        sellPriceTv.setText(getString(R.string.format_money, yearCard.getSellPriceDesc()));
        cardDescTv.setDesc(yearCard.getDesc(), TextView.BufferType.NORMAL,arrawDesc);

        // Prefixes each process line with a bullet and joins them with newlines, leaving no
        // trailing newline. Example: "a\nb" becomes "●  a\n●  b".
        String[] proc = yearCard.getProcessDesc().split("\n");
        String tmp = "";
        for (int i = 0; i < proc.length; i++) {
            if (i == proc.length - 1) {
                tmp += "●  " + proc[i];
            } else {
                tmp += "●  " + proc[i] + "\n";
            }
        }
        processDescTv.setDesc(tmp, TextView.BufferType.NORMAL,arrawExchange);
    }

    /**
     * Returns true when it moved from the details view back to the list, and false otherwise, so
     * the left button's other handling applies only on the list.
     */
    @Override
    protected boolean onLeftClick(View leftBtn) {
        if (isInDetailsPage) {
            setUIDisplay(false);
            isInDetailsPage = false;
            return true;
        }
        return false;
    }

    /**
     * Back from the details view returns to the list; only back from the list finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (isInDetailsPage) {
            setUIDisplay(false);
            isInDetailsPage = false;
        } else {
            super.onBackPressed();
        }
    }

}
