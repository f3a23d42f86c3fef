/*
 * Shows the logged-in user's check-in history as a total count and six horizontal bars, one per
 * category. onCreateView inflates the layout, binds the views in initUI and starts
 * fetchHistoryBrief. The request callback parses the JSON into the int fields, saves the fetch
 * time to preferences and hands updateUI to ViewUtils.runInHandlerThread, and updateUI redraws
 * from those fields. The counts start at -1 so that "not loaded" differs from a real zero, and
 * isFetching stops a second request while one is in flight. A click on the card opens
 * HistoryDetailActivity when logged in and otherwise only logs an event.
 */
package com.dorbeza.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

import org.json.JSONObject;

public class FitDataFragmentHistory extends BaseFragment implements View.OnClickListener{

    private View layoutContent;
    private ImageView ivHistoryArrow;
    private TextView tvHistorySum;

    private HistoryDiagramHorizontal mDiagramDanChe; // 单车
    private HistoryDiagramHorizontal mDiagramYuJia; // 瑜伽
    private HistoryDiagramHorizontal mDiagramYouYong; // 游泳
    private HistoryDiagramHorizontal mDiagramWuDao; // 舞蹈
    private HistoryDiagramHorizontal mDiagramWuShu; // 武术
    private HistoryDiagramHorizontal mDiagramQiXie; // 器械

    /**
     * Total check-ins from the last successful response, -1 before that. updateUI draws any value
     * at or below zero as the empty state, so the ratios below never divide by zero.
     */
    private int mHistorySum = -1;
    /**
     * The per-category counts are filled from category_count keys "1" to "6" in the order QiXie,
     * YouYong, YuJia, WuDao, Danche, WuShu. Each bar's share is its count divided by mHistorySum.
     */
    private int mQiXieNum = -1;
    private int mDancheNum = -1;
    private int mYuJiaNum = -1;
    private int mYouYongNum = -1;
    private int mWuDaoNum = -1;
    private int mWuShuNum = -1;
    /**
     * The flag is written where a request starts and again in both request callbacks, so it is
     * volatile.
     */
    private volatile boolean isFetching = false;

    /**
     * Preference key under which the time of the last successful fetch is saved as a string of
     * epoch milliseconds.
     */
    private static final String LAST_FETCH_FIT_DATA_HISTORY_TIME = "last_fetch_fit_data_history_time";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d("2525 FitDataFragmentHistory onCreateView");
        // The layout is inflated without attaching, because the fragment returns the view and the
        // system adds it to the container.
        layoutContent = inflater.inflate(R.layout.ui_fit_data_history, container, false);
        initUI();
        // The fetch starts after initUI, so the views that updateUI writes to are already bound
        // when a response arrives.
        fetchHistoryBrief();

        return layoutContent;
    }

    private void initUI() {
        ivHistoryArrow = (ImageView) ViewUtils.find(layoutContent, R.id.iv_fit_data_history_arrow);
        ivHistoryArrow.setOnClickListener(this);
        // The arrow and the whole card share this listener, and onClick tells them apart by
        // comparing v with each one.
        layoutContent.setOnClickListener(this);

        tvHistorySum = (TextView) ViewUtils.find(layoutContent, R.id.tv_history_sum);

        mDiagramDanChe = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_dan_che);
        mDiagramYuJia = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_yu_jia);
        mDiagramYouYong = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_you_yong);
        mDiagramWuDao = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_wu_dao);
        mDiagramWuShu = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_wu_shu);
        mDiagramQiXie = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_qixie);
    }

    public void updateUI() {
        // tvHistorySum is null until initUI has run, so an early call to updateUI does nothing.
        if (tvHistorySum != null) {
            if (mHistorySum <= 0) {
                tvHistorySum.setText(LangUtils.parseString(0));
                mDiagramDanChe.setPercent(0);
                mDiagramYuJia.setPercent(0);
                mDiagramYouYong.setPercent(0);
                mDiagramWuDao.setPercent(0);
                mDiagramWuShu.setPercent(0);
                mDiagramQiXie.setPercent(0);
            } else {
                // For example, with total_checkin 20 and category "5" at 5, the DanChe bar gets 5
                // / 20 = 0.25. The float cast prevents integer division, which would give 0.
                tvHistorySum.setText(LangUtils.parseString(mHistorySum));
                mDiagramDanChe.setPercent((float) (mDancheNum) / mHistorySum);
                mDiagramYuJia.setPercent((float) mYuJiaNum / mHistorySum);
                mDiagramYouYong.setPercent((float) mYouYongNum / mHistorySum);
                mDiagramWuDao.setPercent((float) mWuDaoNum / mHistorySum);
                mDiagramWuShu.setPercent((float) mWuShuNum / mHistorySum);
                mDiagramQiXie.setPercent((float) (mQiXieNum) / mHistorySum);

            }
        }
    }

    private void fetchHistoryBrief() {
        // The call is skipped while a request is out or the user is logged out. A skipped call is
        // not queued, so the old values stay on screen.
        if (!isFetching && CardSessionManager.getSessionManager().isLogin()) {
            UrlRequest urlRequest = new UrlRequest("/client/fitness/history");
            LogUtils.d("2525 fetchHistoryBrief url=%s", urlRequest.getUrl());
            // The flag is set before start(), so a call made during the request is refused.
            isFetching = true;
            urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(UrlRequest request) {
                    // The flag is cleared first, so a later fetch can run whatever this response
                    // contains.
                    isFetching = false;
                    JSONObject json = request.getJsonData();
                    LogUtils.d("2525 fetchHistoryBrief json=%s", json);
                    int code = WebUtils.getJsonInt(json, "code", -1);
                    // Only code 0 is handled. A missing code reads as -1, and any non-zero code,
                    // like an empty or missing data object, leaves the fields and the view
                    // unchanged.
                    if (code == 0) {
                        final JSONObject data = WebUtils.getJsonObject(json, "data");
                        if (data != null && data.length() > 0) {
                            // total_checkin defaults to 0 when absent, and updateUI draws 0 as the
                            // empty state.
                            mHistorySum = WebUtils.getJsonInt(data, "total_checkin", 0);
                            JSONObject categoryCountJson = WebUtils.getJsonObject(data, "category_count");
                            // If category_count is missing or empty, the six counts keep their
                            // earlier values, which are -1 before any response.
                            if (categoryCountJson != null && categoryCountJson.length() > 0) {
                                mQiXieNum = WebUtils.getJsonInt(categoryCountJson, "1", 0);
                                mYouYongNum = WebUtils.getJsonInt(categoryCountJson, "2", 0);
                                mYuJiaNum = WebUtils.getJsonInt(categoryCountJson, "3", 0);
                                mWuDaoNum = WebUtils.getJsonInt(categoryCountJson, "4", 0);
                                mDancheNum = WebUtils.getJsonInt(categoryCountJson, "5", 0);
                                mWuShuNum = WebUtils.getJsonInt(categoryCountJson, "6", 0);
                            }

                            // The time is saved only when the data object is non-empty, the same
                            // case in which the fields are refreshed.
                            IOUtils.savePreferenceValue(LAST_FETCH_FIT_DATA_HISTORY_TIME, String.valueOf(new Date().getTime()));
                            // The fields are written in the callback itself, and only the redraw
                            // is handed to runInHandlerThread.
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateUI();
                                }
                            });
                        }
                    }
                }

                @Override
                public void requestFailed(UrlRequest request, int statusCode) {
                    isFetching = false;
                    LogUtils.d("2525 fetchHistoryBrief requestFailed statusCode=%s", statusCode);
                }
            });

            urlRequest.start();
        }
    }

    @Override
    public void onClick(View v) {
        // Only these two views are registered here, and this check keeps any other view from
        // starting navigation.
        if (v == layoutContent || v == ivHistoryArrow) {
            if (CardSessionManager.getSessionManager().isLogin()) {
                JumpCenter.Jump2Activity(getActivity(),
                        HistoryDetailActivity.class,
                        -1,
                        null);
            } else {
                // Logged-out users are not navigated anywhere; only the click event is recorded.
                CardManager.logUmengEvent("history_data_click");
            }
        }
    }

    /**
     * Builds a separate copy of the history card for sharing. The locals shadow the fields, so the
     * on-screen views are not touched. The same ratio rules as updateUI are applied to the
     * inflated dialog layout before FitDataDialogHelper shows it.
     */
    private void showShareDialog() {
        // mHistorySum > -1 requires at least one successful fetch, so the -1 start values are
        // never drawn into the dialog.
        if (CardSessionManager.getSessionManager().isLogin() && mHistorySum > -1) {
            // The layout is inflated with no parent because it goes to the dialog helper, not into
            // this fragment's hierarchy.
            View showView = getActivity().getLayoutInflater().inflate(R.layout.dialog_share_fit_data_history, null);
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
                mDiagramDanChe.setPercent((float) (mDancheNum) / mHistorySum);
                mDiagramYuJia.setPercent((float) mYuJiaNum / mHistorySum);
                mDiagramYouYong.setPercent((float) mYouYongNum / mHistorySum);
                mDiagramWuDao.setPercent((float) mWuDaoNum / mHistorySum);
                mDiagramWuShu.setPercent((float) mWuShuNum / mHistorySum);
                mDiagramQiXie.setPercent((float) (mQiXieNum) / mHistorySum);
            }
            new FitDataDialogHelper(getActivity()).showShareDialog(showView, getActivity().getString(R.string.tab_user_viewpager_history_dialog_title));
        }
    }

}
