/*
 * Shows a summary of the user's fitness check-in history: a total count and six horizontal
 * diagrams, each filled with one category's share of that total. onCreateView inflates the layout,
 * binds the views in initUI and starts fetchHistoryBrief. The fetch callback stores the counts in
 * fields and then hands updateUI to ViewUtils.runInHandlerThread. The count fields start at -1 to
 * mark that no fetch has filled them, and isFetching keeps a second request from starting while
 * one is pending. Clicks on the card open the history detail screen for logged-in users and
 * otherwise only log an event.
 */
package com.dorbeza.fragment.fitdata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.HistoryDetailActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.FitDataDialogHelper;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.HistoryDiagramHorizontal;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.Date;

public class FitDataFragmentHistory extends BaseFragment implements View.OnClickListener {
    /**
     * Preference key under which each successful non-empty fetch stores the current time in
     * milliseconds, as a string.
     */
    private static final String LAST_FETCH_FIT_DATA_HISTORY_TIME = "last_fetch_fit_data_history_time";
    private View layoutContent;
    private ImageView ivHistoryArrow;
    private TextView tvHistorySum;
    /**
     * Total check-ins from the last fetch; -1 means no fetch has filled it yet, and both updateUI
     * and showShareDialog test against it.
     */
    private int mHistorySum = -1;
    private HistoryDiagramHorizontal mDiagramWuShu;
    private HistoryDiagramHorizontal mDiagramWuDao;
    private HistoryDiagramHorizontal mDiagramQiXie;
    private HistoryDiagramHorizontal mDiagramYouYong;
    private HistoryDiagramHorizontal mDiagramDanChe;
    private HistoryDiagramHorizontal mDiagramYuJia;

    /**
     * Per-category counts filled from the category_count keys "1" to "6"; each stays -1 until a
     * response containing that object arrives.
     */
    private int mQiXieNum = -1;  //器械
    private int mDancheNum = -1;  // 单车
    private int mYuJiaNum = -1;  // 瑜伽
    private int mYouYongNum = -1;  // 游泳
    private int mWuDaoNum = -1;    // 舞蹈
    private int mWuShuNum = -1;    // 武术

    /**
     * Set true just before the request starts and cleared in both delegate callbacks, so a new
     * fetch is skipped while one is in flight; volatile since the callbacks write it and
     * fetchHistoryBrief reads it.
     */
    private volatile boolean isFetching = false;

    public FitDataFragmentHistory() {
    }

    // 新建一个视图
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d("2525 FitDataFragmentHistory onCreateView");
        // attachToRoot is false: the container only supplies layout parameters, and the returned
        // view is attached by the framework.
        layoutContent = inflater.inflate(R.layout.ui_fit_data_history, container, false);
        initUI();
        // The fetch starts after initUI, so the views are bound by the time updateUI runs from the
        // callback.
        fetchHistoryBrief();

        return layoutContent;
    }

    private void initUI() {
        ivHistoryArrow = (ImageView) ViewUtils.find(layoutContent, R.id.iv_fit_data_history_arrow);
        ivHistoryArrow.setOnClickListener(this);
        // The arrow and the whole card share this listener, and onClick treats both taps alike.
        layoutContent.setOnClickListener(this);
        tvHistorySum = (TextView) ViewUtils.find(layoutContent, R.id.tv_history_sum);
        mDiagramDanChe = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_dan_che);
        mDiagramYuJia = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_yu_jia);
        mDiagramYouYong = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_you_yong);
        mDiagramWuDao = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_wu_dao);
        mDiagramWuShu = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_wu_shu);
        mDiagramQiXie = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_qixie);

    }

    /**
     * Public and guarded by tvHistorySum, so a call before onCreateView has bound the views does
     * nothing.
     */
    public void updateUI() {
        if (tvHistorySum != null) {
            // A total of 0 or still -1 shows 0 and empties every diagram, which also keeps the
            // division below from using a zero total.
            if (mHistorySum <= 0) {
                tvHistorySum.setText(LangUtils.parseString(0));
                mDiagramDanChe.setPercent(0);
                mDiagramYuJia.setPercent(0);
                mDiagramYouYong.setPercent(0);
                mDiagramWuDao.setPercent(0);
                mDiagramWuShu.setPercent(0);
                mDiagramQiXie.setPercent(0);
            } else {
                tvHistorySum.setText(LangUtils.parseString(mHistorySum));
                // Math.max turns a count still at -1 into 0; e.g. a total of 20 with mDancheNum 5
                // gives 5 / 20 = 0.25.
                mDiagramDanChe.setPercent((float) Math.max(0, mDancheNum) / (float) mHistorySum);
                mDiagramYuJia.setPercent((float) Math.max(0, mYuJiaNum) / (float) mHistorySum);
                mDiagramYouYong.setPercent((float) Math.max(0, mYouYongNum) / (float) mHistorySum);
                mDiagramWuDao.setPercent((float) Math.max(0, mWuDaoNum) / (float) mHistorySum);
                mDiagramWuShu.setPercent((float) Math.max(0, mWuShuNum) / (float) mHistorySum);
                mDiagramQiXie.setPercent((float) Math.max(0, mQiXieNum) / (float) mHistorySum);
            }
        }
    }

    private void fetchHistoryBrief() {
        // A logged-out user gets no request, so the fields keep their -1 markers and the card
        // stays at 0.
        if (!isFetching && CardSessionManager.getSessionManager().isLogin()) {
            UrlRequest r = new UrlRequest("/client/fitness/history");
            LogUtils.d("2525 fetchHistoryBrief url=%s", r.getUrl());
            isFetching = true;
            r.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(UrlRequest request) {
                    isFetching = false;
                    JSONObject data = request.getJsonData();
                    // A null or empty response changes nothing: counts stay as they were, no time
                    // is saved and updateUI is not scheduled.
                    if (data != null && data.size() > 0) {
                        // A missing total_checkin reads as 0, which still lifts mHistorySum above
                        // -1 and so enables showShareDialog.
                        mHistorySum = WebUtils.getJsonInt(data, "total_checkin", 0);
                        JSONObject categoryCountJson = WebUtils.getJsonObject(data, "category_count");
                        // When category_count is absent or empty, the six counts keep their
                        // previous values and only the total is replaced.
                        if (categoryCountJson != null && categoryCountJson.size() > 0) {
                            mQiXieNum = WebUtils.getJsonInt(categoryCountJson, "1", 0);
                            mYouYongNum = WebUtils.getJsonInt(categoryCountJson, "2", 0);
                            mYuJiaNum = WebUtils.getJsonInt(categoryCountJson, "3", 0);
                            mWuDaoNum = WebUtils.getJsonInt(categoryCountJson, "4", 0);
                            mDancheNum = WebUtils.getJsonInt(categoryCountJson, "5", 0);
                            mWuShuNum = WebUtils.getJsonInt(categoryCountJson, "6", 0);
                        }
                        IOUtils.savePreferenceValue(LAST_FETCH_FIT_DATA_HISTORY_TIME, String.valueOf(new Date().getTime()));
                        // View updates go through ViewUtils.runInHandlerThread instead of being
                        // made directly inside the delegate callback.
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                updateUI();
                            }
                        });
                    }
                }

                @Override
                public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                    // Failure only clears the flag and logs the status; earlier values and the UI
                    // stay as they were, and no retry is made here.
                    isFetching = false;
                    LogUtils.d("2525 fetchHistoryBrief requestFailed statusCode=%s", statusCode);
                }
            });
            r.start();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layoutContent || v == ivHistoryArrow) {
            // A logged-out tap does not navigate; it only records history_data_click.
            if (CardSessionManager.getSessionManager().isLogin()) {
                // 已登录，进入历史页面
                JumpCenter.Jump2Activity(getActivity(), HistoryDetailActivity.class, -1, null);
            } else {
                // 未登录，友盟记录
                CardManager.logUmengEvent("history_data_click");
            }
        }
    }

    /**
     * Builds a separate copy of the history card from its own dialog layout and passes it to
     * FitDataDialogHelper with the history title; requires login and a completed fetch, i.e.
     * mHistorySum above -1.
     */
    private void showShareDialog() {
        if (CardSessionManager.getSessionManager().isLogin() && mHistorySum > -1) {
            View showView = getActivity().getLayoutInflater().inflate(R.layout.dialog_share_fit_data_history, null);
            // These locals shadow the fields of the same names, so the on-screen card is not
            // touched while the dialog copy is filled.
            TextView tvHistorySum = (TextView) ViewUtils.find(showView, R.id.tv_history_sum);
            HistoryDiagramHorizontal mDiagramDanChe = (HistoryDiagramHorizontal) ViewUtils.find(showView, R.id.history_diagram_dan_che);
            HistoryDiagramHorizontal mDiagramYuJia = (HistoryDiagramHorizontal) ViewUtils.find(showView, R.id.history_diagram_yu_jia);
            HistoryDiagramHorizontal mDiagramYouYong = (HistoryDiagramHorizontal) ViewUtils.find(showView, R.id.history_diagram_you_yong);
            HistoryDiagramHorizontal mDiagramWuDao = (HistoryDiagramHorizontal) ViewUtils.find(showView, R.id.history_diagram_wu_dao);
            HistoryDiagramHorizontal mDiagramWuShu = (HistoryDiagramHorizontal) ViewUtils.find(showView, R.id.history_diagram_wu_shu);
            HistoryDiagramHorizontal mDiagramQiXie = (HistoryDiagramHorizontal) ViewUtils.find(showView, R.id.history_diagram_qixie);
            if (mHistorySum <= 0) {
                tvHistorySum.setText(LangUtils.parseString(0));
                mDiagramDanChe.setPercent(0);
                mDiagramYuJia.setPercent(0);
                mDiagramYouYong.setPercent(0);
                mDiagramWuDao.setPercent(0);
                mDiagramWuShu.setPercent(0);
                mDiagramQiXie.setPercent(0);
            } else {
                tvHistorySum.setText(LangUtils.parseString(mHistorySum));
                // Each share is the stored count divided by the total, e.g. 3 of 12 gives 0.25.
                mDiagramDanChe.setPercent((float) mDancheNum / (float) mHistorySum);
                mDiagramYuJia.setPercent((float) mYuJiaNum / (float) mHistorySum);
                mDiagramYouYong.setPercent((float) mYouYongNum / (float) mHistorySum);
                mDiagramWuDao.setPercent((float) mWuDaoNum / (float) mHistorySum);
                mDiagramWuShu.setPercent((float) mWuShuNum / (float) mHistorySum);
                mDiagramQiXie.setPercent((float) mQiXieNum / (float) mHistorySum);
            }
            FitDataDialogHelper helper = new FitDataDialogHelper(getActivity());
            helper.showShareDialog(showView, getActivity().getString(R.string.tab_user_viewpager_history_dialog_title));
        }
    }

}
