/*
 * Lets a newly activated member choose a start date and one of the gym's not-yet-activated cards,
 * and then activate that card. onCreate sets up the date picker and the notice, then requests the
 * card list. The response stores the list and preselects the first card. A bottom dialog lets the
 * user choose another card, and chosenCard writes the chosen id into mPageParam. Submit sends the
 * date text and cardId, and success opens MainActivity, posts ActiveCardSuccessEvent and finishes.
 */
package com.dorbeza.activity.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbeza.activity.MainActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.base.view.XChosenDate;
import com.dorbeza.model.beans.MembershipCard;
import com.dorbeza.model.event.ActiveCardSuccessEvent;
import com.dorbeza.model.response.GymUnActiveCardListResponse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 会员证开通成功页面
 */
public class UserActiveSuccessActivity extends BaseActivity implements XChosenDate.OnDateChosenHandler {

    /**
     * Month-day pattern used only for the two dates in the notice text.
     */
    private static final String FORMAT = "MM月dd日";

    /**
     * Number of days from today to the end date shown in the notice.
     */
    private static final int MAX_DAY = 30;

    /**
     * Caps the number of visible rows in the card dialog; one less than this is also passed to the
     * date picker.
     */
    private static final int MAX_ITEM_SIZE = 7;

    private static final int ITEM_HEIGHT = ViewUtils.rp(40);

    @From(R.id.btn_submit)
    private Button btnSubmit;

    @From(R.id.choose_date_picker)
    private XChosenDate datePicker;

    @From(R.id.ll_choose_gym)
    private LinearLayout llChooseGym;

    @From(R.id.ll_container)
    private LinearLayout llContainer;

    /**
     * Built on the first open and reused on later opens.
     */
    private Dialog mDialog;

    @XAnnotation
    UserActiveSuccessPageParam mPageParam;

    /**
     * Stays null until the card list response arrives.
     */
    private ArrayList<MembershipCard> mUnActiveCards;

    @From(R.id.tv_active_date)
    private TextView tvActiveCardDate;

    @From(R.id.tv_gym)
    private TextView tvGym;

    @From(R.id.tv_other_notice)
    private TextView tvNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_active_success);
        setTitle("", true);
        mTitleBar.setBackPressedImageResource(R.drawable.ic_back_pressed);
        mTitleBar.setBackgroundColor(getResources().getColor(R.color.white));
        initUI();
        fetchUnActiveCardList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initUI() {
        Date date = new Date();
        // Defaults the start date to today in the same text form that activeCard sends, until the
        // picker changes it.
        tvActiveCardDate.setText(LangUtils.formatAlldayTime(date));
        String nowDate = LangUtils.formatDate(date, FORMAT);
        Date endDate = LangUtils.dateByAddingTimeDay(date, MAX_DAY);
        String endDateStr = LangUtils.formatDate(endDate, FORMAT);
        String format = "注：目前可选择开卡时间为%s-%s";
        String notice = String.format(format, nowDate, endDateStr);
        tvNotice.setText(notice);
        // The 30 here is a literal that matches MAX_DAY's value; changing one does not change the
        // other.
        datePicker.setData(date, 30, MAX_ITEM_SIZE - 1);
        datePicker.setDateChosenHandler(this);

        llChooseGym.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    private void fetchUnActiveCardList() {
        BaseRequestParam params = new BaseRequestParam();
        // 仅仅从 健身房id来获取
        params.addParam("status", 0);
        params.addParam("gym_id", mPageParam.gymId);
        params.addParam("per_page", 100);
        startRequest(XService.GymUnActiveCardList, params);
        showLoadingDialog();
    }

    @Override
    protected void onNetError(UrlRequest url, int errorNo) {
        super.onNetError(url, errorNo);
        dismissLoadingDialog();
    }

    @Override
    protected void onResponseError(UrlRequest url, int code, String msg) {
        super.onResponseError(url, code, msg);
        dismissLoadingDialog();
    }

    @Override
    protected void onResponseSuccess(UrlRequest url, BaseResult result) {
        super.onResponseSuccess(url, result);
        dismissLoadingDialog();
        if (isSameUrl(XService.GymUnActiveCardList, url)) {
            GymUnActiveCardListResponse response = (GymUnActiveCardListResponse) result;
            mUnActiveCards = response.cardItems;
            // Preselects the first card; an empty list leaves tvGym and cardId unchanged.
            chosenCard(0);
        } else if (isSameUrl(XService.ActiveMembershipCard, url)) {
            gotoMainPage();
        }
    }

    @Override
    public void onClick(View v) {
        if (!isFinishing() && v != null) {
            if (v == btnSubmit) {
                activeCard();
            } else if (v == llChooseGym) {
                showDialog();
            }
        }
    }

    /**
     * Sends whatever cardId chosenCard last stored, or the page parameter's initial value if no
     * card was chosen. Unlike the list fetch, this shows no loading dialog.
     */
    private void activeCard() {
        BaseRequestParam params = new BaseRequestParam();
        params.addParam("start_date", tvActiveCardDate.getText());
        params.addUrlParams(mPageParam.cardId);
        params.addParam("status", 1);
        startRequest(XService.ActiveMembershipCard, params);
    }

    /**
     * Zero-pads the values, so month 3 and day 7 become 03 and 07 in the yyyy-MM-dd text sent as
     * start_date.
     */
    @Override
    public void chosenDate(int year, int month, int day) {
        StringBuilder builder = new StringBuilder();
        builder.append(year);
        builder.append("-");
        builder.append(getDateStr(month));
        builder.append("-");
        builder.append(getDateStr(day));
        tvActiveCardDate.setText(builder.toString());
    }

    private String getDateStr(int d) {
        return (d < 10 ? "0" + d : "" + d);
    }

    /**
     * Passes 22 as intent_type unchanged and posts an event carrying the activated cardId.
     */
    private void gotoMainPage() {
        Intent bundle = new Intent(this, MainActivity.class);
        bundle.putExtra("intent_type", 22);
        startActivity(bundle);
        ActiveCardSuccessEvent event = new ActiveCardSuccessEvent(false);
        event.cardId = mPageParam.cardId;
        EventBus.getDefault().post(event);
        finish();
    }

    private void showDialog() {
        // The card list is filled only when the dialog is first built, so cards that arrive after
        // the first open are not shown.
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(this, R.style.DialogTheme).create();
            Window dialogWindow = mDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            dialogWindow.setWindowAnimations(R.style.shareDiaLogWindowAnim); // 添加动画
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // show runs before setContentView so that the custom layout replaces the content the
            // dialog builds while showing.
            mDialog.show();
            mDialog.setContentView(R.layout.ui_choose_gym);
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            ListView llContent = (ListView) mDialog.findViewById(R.id.ll_content);
            addGyms(llContent);
            mDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        } else {
            mDialog.show();
        }
    }

    private void addGyms(ListView llContent) {
        if (mUnActiveCards != null && !LangUtils.isEmpty(mUnActiveCards)) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llContent.getLayoutParams();
            // For example, 9 cards fix the height at 7 rows of 40 plus 3, and the list scrolls; 7
            // or fewer cards keep the layout's own height.
            if (mUnActiveCards.size() > MAX_ITEM_SIZE) {
                params.height = (ITEM_HEIGHT * MAX_ITEM_SIZE + ViewUtils.rp(3));
            }
            llContent.setLayoutParams(params);
            ArrayList<String> gymNames = new ArrayList<String>();
            for (int i = 0; i < mUnActiveCards.size(); i++) {
                gymNames.add(mUnActiveCards.get(i).name);
            }

            ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, R.layout.item_gym_name, gymNames);
            llContent.setAdapter(mAdapter);
            llContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mDialog.dismiss();
                    chosenCard(position);
                }
            });
        }
    }

    private void chosenCard(int i) {
        // Ignores out-of-range positions and an empty or null list, so the preselect in
        // onResponseSuccess is harmless when no cards exist.
        if (!LangUtils.isEmpty(mUnActiveCards) && i < mUnActiveCards.size()) {
            MembershipCard card = mUnActiveCards.get(i);
            if (card != null) {
                tvGym.setText(card.name);
                mPageParam.cardId = card.id;
            }
        }
    }

    private List<String> getTestData() {
        ArrayList<String> gymNames = new ArrayList<String>();
        gymNames.add("测试门店A");
        gymNames.add("测试门店B");
        gymNames.add("测试门店C");
        gymNames.add("测试门店B");
        gymNames.add("测试门店C");
        gymNames.add("测试门店C");
        return gymNames;
    }

    public static class UserActiveSuccessPageParam extends BasePageParam {
        /** 健身房id */
        public long gymId;

        public long cardId;
    }
}
