/*
 * Shows the user's balance and a pull-to-refresh list of balance records loaded from the server.
 * fetchBalance builds a request either from the default path or from a paging URL. Its delegate
 * parses the reply into the shared msg list, which the adapter also holds, and shows the first
 * record's remain value as the balance. moreUrl carries paging state between replies: onRefresh
 * clears it to restart from the first page, and onLoadMore passes it on.
 */
package com.dorbeza.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.adapter.BalanceAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.BalanceMessage;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class BalanceActivity extends BaseActivity implements XListView.IXListViewListener {

    private Button balanceAddBtn;

    private BalanceAdapter balanceAdapter;

    private LinearLayout loadFailedLayout;

    private RelativeLayout emptyView;
    private RelativeLayout layoutContent;

    private Button loadBtn;

    private XListView msgListView;
    /**
     * Record list shared with balanceAdapter; it is replaced on a first-page load and appended to
     * on a paging load.
     */
    private List<BalanceMessage> msg;

    /**
     * Next-page URL from the last reply's more_url; null or empty makes the next fetch use the
     * default path and restart the list.
     */
    private String moreUrl;

    private TextView balanceDetail;
    private TextView balanceIntro;

    //取得余额信息  get
    private String BALANCE_GET_URL   = "/client/user/balance-detail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);

        initBalanceViews();

        // The dialog is closed by whichever delegate callback runs for this request.
        showLoadingDialog();
        fetchBalance(null);

    }

    @SuppressLint("ResourceAsColor")
	private void initBalanceViews() {

        setTitle(getString(R.string.balance_title), true);
        mTitleBar.setTitleColor(getResources().getColor(R.color.text_color_gray_black));
        mTitleBar.setBackgroundColor(Color.WHITE);
        mTitleBar.setBackPressedImageResource(R.drawable.btn_back_black);

        msgListView = ViewUtils.find(this,R.id.account_msg_list);//消息list
        balanceDetail = ViewUtils.find(this, R.id.account_details_num);//余额
        balanceAddBtn = ViewUtils.find(this, R.id.account_add_btn);
        balanceIntro = ViewUtils.find(this,R.id.account_details_explain);
        emptyView = ViewUtils.find(this, R.id.empty_layout);
        loadFailedLayout = ViewUtils.find(this, R.id.layout_load_failed);
        loadBtn = ViewUtils.find(loadFailedLayout, R.id.btn_load_again);
        layoutContent =ViewUtils.find(this,R.id.layout_content);

        balanceAddBtn.setOnClickListener(this);
        msg = new ArrayList<BalanceMessage>();
        //消息listview下拉刷新事件
        msgListView.setXListViewListener(this);
        msgListView.setPullRefreshEnable(true);
        // Load-more stays off until a reply reports has_more together with a non-empty more_url.
        msgListView.setPullLoadEnable(false);

        balanceIntro.setOnClickListener(this);
        loadBtn.setOnClickListener(this);

        balanceAdapter = new BalanceAdapter(this,msg);
        msgListView.setAdapter(balanceAdapter);

    }

    private void doInviteMyFriend(){
        CardSessionManager sessionManager = CardSessionManager.getSessionManager();
        // A user who is not logged in is sent to phone confirmation instead of the share screen.
        if (!sessionManager.isLogin()){
            Intent i = new Intent(BalanceActivity.this,PhoneConfirmActivity.class);
            startActivity(i);
            return;
        }
        JumpCenter.Jump2Activity(BalanceActivity.this,ShareActivity.class, -1,null);
    }

    private void fetchBalance(final String url) {
        UrlRequest mRequest;
        // An empty url means a first-page load; any other value is a paging URL taken from a
        // previous reply's more_url.
        if (LangUtils.isEmpty(url)) {
            mRequest = new UrlRequest(BALANCE_GET_URL);
        } else {
            mRequest = new UrlRequest(url);
        }
        mRequest.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, final int statusCode, String errorString) {

                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        loadFailedLayout.setVisibility(View.VISIBLE);
                        msgListView.setVisibility(View.GONE);
                        // On failure the list is hidden and the balance shows 0.00, but the
                        // records already in msg are kept.
                        balanceDetail.setText("0.00");
                    }
                });
            }

            @Override
            public void requestFinished(UrlRequest request) {
                ViewUtils.runInHandlerThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        loadFailedLayout.setVisibility(View.GONE);
                        msgListView.setVisibility(View.VISIBLE);
                        msgListView.stopLoadMore();
                        msgListView.stopRefresh();
                    }
                });

                JSONObject jsonData = request.getJsonData();
                if (jsonData != null) {
                    boolean hasMore = WebUtils.getJsonBoolean(jsonData, "has_more", false);
                    moreUrl = WebUtils.getJsonString(jsonData, "more_url",null);
                    JSONArray itemsArray = WebUtils.getJsonArray(jsonData, "items");

                    int nCount = 0;
                    // With items present, a first-page load clears first and a paging load
                    // appends, e.g. 10 records then a next page of 5 gives 15. With no items array
                    // the list is emptied whatever page was asked for.
                    if (itemsArray != null) {
                        nCount = itemsArray.size();
                        if (LangUtils.isEmpty(url)) {
                            msg.clear();
                        }
                    } else {
                        msg.clear();
                    }

                    for (int i = 0; i < nCount; i++) {
                        JSONObject jsonMsg = (JSONObject) itemsArray.get(i);
                        msg.add(BalanceMessage.fromJson(jsonMsg));
                    }

                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty list shows 0.00 on a white background; otherwise the
                            // balance is read from the first record, so appended pages never
                            // change the shown figure.
                            if (LangUtils.isEmpty(msg)) {
                                layoutContent.setBackgroundResource(R.color.white);
                                balanceDetail.setText("0.00");
                            } else {
                                layoutContent.setBackgroundResource(R.color.transparency);
                                balanceDetail.setText(String.valueOf(msg.get(0).getRemain()));
                            }

                            msgListView.setPullLoadEnable(hasMore && LangUtils.isNotEmpty(moreUrl));
                            balanceAdapter.setData(msg);
                            emptyView.setVisibility(msg.size() == 0 ? View.VISIBLE:View.GONE);
                        }
                    });
                }
            }
        });
        mRequest.start();
    }

    /**
     * Dispatches on the identity of the clicked view; balanceIntro opens the questions detail
     * screen at item position 2.
     */
    public void onClick (View v) {
        if (v == balanceAddBtn) {
            doInviteMyFriend();
        } else if (v ==  balanceIntro) {
            Intent intent = new Intent(this, CustomQuestionsDetailsActivity.class);
            intent.putExtra("activity_questions_chose_pos", 2);
            startActivity(intent);
        } else if (v == loadBtn) {
            // Retry restarts from the first page.
            fetchBalance(null);
        }
    }
    @Override
    public void onRefresh() {
        // Clearing moreUrl before the call makes fetchBalance take the default path and replace
        // the list.
        moreUrl = null;
        fetchBalance(moreUrl);
    }

    @Override
    public void onLoadMore() {
        // Reachable only after load-more was enabled, which requires a non-empty moreUrl.
        fetchBalance(moreUrl);
    }
}
