/*
 * Shows the shower balance for one gym: minutes left, free time and a paged list of past usage
 * records. It also links to the QR, recharge and rule screens. Two requests, one for the balance
 * and one for the first page of records, share a single success callback that tells them apart by
 * URL. Later pages are fetched from the next-page URL returned by the previous page. Refresh,
 * retry and a purchase event posted on the event bus all clear the list and start both requests
 * again.
 */
package com.dorbeza.activity.shower;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.adapter.RecorderAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.net.XRequest;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.data.ShowerBalanceRequest;
import com.dorbeza.data.ShowerBalanceResponse;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.model.event.BuySuccEvent;
import com.dorbeza.model.response.ShowerHistory;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShowerBalanceActivity extends BaseActivity implements
        XListView.IXListViewListener {

    /**
     * Page size sent as per_page with the first records request.
     */
    private static final int LIMIT = 10;

    @From(R.id.shower_free_minutes)
    private TextView freeTime;

    @From(R.id.account_details_num)
    private TextView leftMinutes;

    @From(R.id.account_msg_list)
    private XListView listView;

    @From(R.id.use_shower_btn)
    private Button useShower;

    @From(R.id.shower_buy_btn)
    private TextView rechargeBtn;

    @From(R.id.empty_layout)
    private RelativeLayout emptyLayout;

    @From(R.id.layout_load_failed)
    private LinearLayout loadFailed;

    @From(R.id.recorder_title)
    private TextView recorderTitle;

    private Button loadBtn;

    private ShowerBalanceResponse response;
    private ShowerHistory recorder;
    private RecorderAdapter recorderAdapter;
    /**
     * Records from every page loaded so far are appended here in order. Refresh and retry clear
     * the list before requesting again.
     */
    public ArrayList<ShowerHistory.ShowerDataItems> historyArrayList;

    private long gymID = -1;
    /**
     * Next-page URL from the last records response. Load-more does nothing while it is null or
     * empty.
     */
    private String moreUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shower_balance_layout);
        setTitle(getString(R.string.shower_balance_title), true);
        setRight(R.string.shower_balance_right_title);
        mTitleBar.setBackgroundResource(R.color.white);
        mRightText.setTextColor(getResources().getColor(R.color.text_color_gray_66));
        mTitleBar.setTitleColor(getResources().getColor(R.color.text_color_gray_66));
        mTitleBar.setBackPressedImageResource(R.drawable.btn_back_black);

        // Registration happens before the extras check, so an activity that finishes early is
        // still unregistered in onDestroy.
        EventBus.getDefault().register(this);

        Bundle b = getIntent().getExtras();
        if (b == null) {
            finish();
            return;
        }
        // Bundle.getLong returns 0 when the key is absent, so gymID then becomes 0 rather than
        // keeping -1.
        gymID = b.getLong("single_card_merchant_id");
        initUI();
    }

    private void initUI() {
        loadBtn = (Button) ViewUtils.find(loadFailed, R.id.btn_load_again);
        loadBtn.setOnClickListener(this);
        useShower.setOnClickListener(this);
        rechargeBtn.setOnClickListener(this);
        historyArrayList = new ArrayList<ShowerHistory.ShowerDataItems>();
        recorderAdapter = new RecorderAdapter(this, historyArrayList);
        getRightTv().setOnClickListener(this);
        listView.setAdapter(recorderAdapter);
        listView.setPullLoadEnable(false);
        // Loading more is disabled until a records response returns a next-page URL.
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        showLoadingDialog();
        startRequest();
    }

    private void startRequest() {
        refreshBalance();
        refreshRecorder();
    }

    private void refreshBalance() {
        ShowerBalanceRequest request = new ShowerBalanceRequest();
        request.addUrlParams(gymID);
        startRequest(XService.ShowerBalance, request);
    }

    private void refreshRecorder() {
        BaseRequestParam requestParam = new BaseRequestParam() {
            @Override
            protected void addRequestParams() {
                addParam("per_page", LIMIT);
            }
        };
        requestParam.addUrlParams(gymID);
        startRequest(XService.ShowerRecorder, requestParam);
    }

    private void loadMoreRecorder() {
        if (!LangUtils.isEmpty(moreUrl)) {
            XRequest.startRequest(this, moreUrl, ShowerHistory.class);
        }
    }

    private void refreshUI() {
        if (response != null && response.data != null) {
            // A negative timeLeft marks an overdue balance and opens the warning dialog as soon as
            // the balance arrives.
            leftMinutes.setText(LangUtils.stringValue(Long.valueOf(response.data.timeLeft)));
            freeTime.setText(getString(R.string.user_today_fit_time,
                    LangUtils.stringValue(Long.valueOf(response.data.freeTime))));
            if (response.data.timeLeft < 0) {
                showShowerDialog(response.data.timeLeft);
            }
        }
    }

    @Override
    protected void onResponseError(UrlRequest request, int code, String message) {
        super.onResponseError(request, code, message);
        dismissLoadingDialog();
        listView.stopLoadMore();
        listView.stopRefresh();
    }

    @Override
    protected void onNetError(UrlRequest request, int statusCode) {
        super.onNetError(request, statusCode);
        dismissLoadingDialog();
        listView.stopLoadMore();
        listView.stopRefresh();
        showNetFailedLayout();
    }

    @Override
    protected void onResponseSuccess(UrlRequest request, BaseResult data) {
        super.onResponseSuccess(request, data);
        // The loading dialog and both list indicators are stopped by whichever response arrives
        // first.
        dismissLoadingDialog();
        listView.stopLoadMore();
        listView.stopRefresh();
        if (isSameUrl(XService.ShowerBalance, request)) {
            response = (ShowerBalanceResponse) data;
            refreshUI();
        } else if (isSameUrl(XService.ShowerRecorder, request)
                || (moreUrl != null && moreUrl.equals(request.getUrl()))) {
            recorder = (ShowerHistory) data;
            if (recorder.data.records != null) {
                // Pages are appended. This keeps accumulating only because refresh and retry clear
                // the list before calling startRequest.
                historyArrayList.addAll(recorder.data.records);
            }
            moreUrl = recorder.data.nextPageUrl;
            listView.setPullLoadEnable(LangUtils.isNotEmpty(recorder.data.nextPageUrl));
            showerEmptyLayout(LangUtils.isEmpty(historyArrayList));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (!isFinishing()) {
            if (v == useShower) {
                // An overdue balance sends the user to the warning dialog instead of the QR
                // screen. If the balance has not loaded yet, the QR screen opens anyway.
                if (response != null && response.data != null && response.data.timeLeft < 0) {
                    showShowerDialog(response.data.timeLeft);
                } else {
                    Bundle b = new Bundle();
                    b.putLong("key_shower_balance_gy_id", gymID);
                    JumpCenter.Jump2Activity(this, ShowerQRActivity.class, -1, b);
                }
            } else if (v == rechargeBtn) {
                // The recharge screen needs the gym's unit price, so without a loaded balance a
                // toast is shown instead.
                if (response != null && response.data != null) {
                    Bundle b = new Bundle();
                    b.putLong("key_shower_unit_price", response.data.gym.unitPrice);
                    b.putLong("key_shower_balance_gy_id", gymID);
                    startActivity(ShowerRechargeActivity.class, b);
                } else {
                    ViewUtils.showToast("拉取淋浴信息失败，请重新拉取", Toast.LENGTH_LONG);
                }
            } else if (v == getRightTv()) {
                startActivity(ShowerRuleActivity.class);
            } else if (v == loadBtn) {
                historyArrayList.clear();
                startRequest();
            }
        }
    }

    @Override
    public void onRefresh() {
        historyArrayList.clear();
        startRequest();
    }

    @Override
    public void onLoadMore() {
        loadMoreRecorder();
    }

    /**
     * overdueValue is negative and its negation is shown, so -30 appears as 30. The dialog's
     * button reads response.data.gym.unitPrice, so it relies on a balance response having already
     * loaded.
     */
    private void showShowerDialog(long overdueValue) {
        CustomDialog.Builder b = new CustomDialog.Builder(this)
                .setCloseButton("black", null)
                .setTitleImg(R.drawable.shower_layer_pic)
                .setMessage(
                        getString(R.string.shower_overdue_bill_warn, String.valueOf(
                                -overdueValue)))
                .setPositiveButton(R.string.shower_overdue_bill_warn_btn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle b = new Bundle();
                                b.putLong("key_shower_unit_price",
                                        response.data.gym.unitPrice);
                                b.putLong("key_shower_balance_gy_id", gymID);
                                JumpCenter.Jump2Activity(ShowerBalanceActivity.this,
                                        ShowerRechargeActivity.class, -1, b);
                            }
                        });
        b.create().show();
    }

    private void showerEmptyLayout(boolean isEmpty) {
        loadFailed.setVisibility(View.GONE);
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        recorderTitle.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        // The adapter is handed the list only when it is non-empty. When it is empty, the list
        // view is hidden.
        if (!isEmpty) {
            recorderAdapter.setDatas(historyArrayList);
        }
    }

    private void showNetFailedLayout() {
        emptyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        // The records title keeps its current visibility, while the empty layout and list are
        // hidden.
        loadFailed.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBuySuccEventThread(BuySuccEvent event) {
        // onRefresh also calls startRequest, which requests the balance again after clearing the
        // records.
        refreshBalance();
        onRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
