/*
 * Shows fitness totals for the user whose home page is open: hours, calories, check-in count and
 * six category bars. initUI binds the views and passes the host activity's user id and isMe to
 * updateUserID, which starts a fetch. The call to fetchData right after it in onCreateView is
 * refused while that request is in flight. fetchData chooses the own or per-user URL and records
 * the id and isMe it asked for. Its callbacks compare these with the current fields to drop stale
 * responses, store the results in fields, and redraw through updateUI(true or false) via
 * ViewUtils.runInHandlerThread.
 */
package com.dorbeza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.HistoryDiagramHorizontal;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONObject;

public class FitDataFragmentInUserHome extends BaseFragment implements View.OnClickListener{

    private View layoutContent;
    private TextView tvFitTime;
    private TextView tvFitEnergy;
    private TextView tvHistorySum;
    private LinearLayout layoutEmpty;

    private HistoryDiagramHorizontal mDiagramDanChe; // 单车
    private HistoryDiagramHorizontal mDiagramYuJia; // 瑜伽
    private HistoryDiagramHorizontal mDiagramYouYong; // 游泳
    private HistoryDiagramHorizontal mDiagramWuDao; // 舞蹈
    private HistoryDiagramHorizontal mDiagramWuShu; // 武术
    private HistoryDiagramHorizontal mDiagramQiXie; // 器械

    /**
     * -1 means no id is known, and fetchData then uses the own-history URL.
     */
    private int mUserID = -1;
    /**
     * These are written by updateUserID and fetchData and read in the request callbacks for the
     * stale check, so they are volatile.
     */
    private volatile boolean isMe = false;
    private volatile boolean isFetching = false;
    /**
     * Totals read from total_hours and total_calories. updateUI shows them with thousands grouping
     * and at most three decimals.
     */
    private double mFitTimeSum = 0;
    private double mFitEnergySum = 0;
    /**
     * Check-in total, -1 before any response. updateUI(true) draws values at or below -1 as zero
     * and shows the empty layout for exactly 0.
     */
    private int mHistorySum = -1;
    /**
     * The counts map from category_count keys "1" to "6" as QiXie, YouYong, YuJia, WuDao, Danche,
     * WuShu, and each bar shows count / mHistorySum.
     */
    private int mQiXieNum = -1;
    private int mDancheNum = -1;
    private int mYuJiaNum = -1;
    private int mYouYongNum = -1;
    private int mWuDaoNum = -1;
    private int mWuShuNum = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutContent = inflater.inflate(R.layout.fit_data_fragment_in_user_home, container, false);
        initUI();
        fetchData();

        return layoutContent;
    }

    @Override
    public void onClick(View v) {

    }

    private void initUI() {
        layoutEmpty = (LinearLayout) layoutContent.findViewById(R.id.usr_home_fit_data_layout_empty);
        tvFitTime = (TextView) ViewUtils.find(layoutContent, R.id.tv_fit_time_in_user_home);
        tvFitEnergy = (TextView) ViewUtils.find(layoutContent, R.id.tv_fit_energy_in_user_home);
        tvHistorySum = (TextView) ViewUtils.find(layoutContent, R.id.tv_history_sum);

        mDiagramDanChe = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_dan_che);
        mDiagramYuJia = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_yu_jia);
        mDiagramYouYong = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_you_yong);
        mDiagramWuDao = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_wu_dao);
        mDiagramWuShu = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_wu_shu);
        mDiagramQiXie = (HistoryDiagramHorizontal) ViewUtils.find(layoutContent, R.id.history_diagram_qixie);

        // The casts require the host to be a UserHomePageActivity; any other host throws
        // ClassCastException here.
        updateUserID(((UserHomePageActivity)getActivity()).getUserID(), ((UserHomePageActivity)getActivity()).isMe());
    }

    /**
     * Changing the user triggers a fetch. If another request is in flight, no new one is made and
     * that request fetches again for the new id when it ends.
     */
    public void updateUserID(int userID, boolean isMe) {
        this.mUserID = userID;
        this.isMe = isMe;
        fetchData();
    }

    /**
     * With bSuccess false, placeholders are shown: ".." inside the time and energy strings, "..."
     * for the count, and every bar at zero.
     */
    public void updateUI(boolean bSuccess) {
        // isAdded guards the getString calls, which need an attached fragment. A null tvHistorySum
        // means initUI has not run yet.
        if (tvHistorySum != null && isAdded()) {
            if (bSuccess) {
                if (mHistorySum <= -1) {
                    tvHistorySum.setText(LangUtils.parseString(0));
                    mDiagramDanChe.setPercent(0);
                    mDiagramYuJia.setPercent(0);
                    mDiagramYouYong.setPercent(0);
                    mDiagramWuDao.setPercent(0);
                    mDiagramWuShu.setPercent(0);
                    mDiagramQiXie.setPercent(0);
                } else {
                    // Zero check-ins shows the empty layout and leaves the count, bars and totals
                    // as they were. The branch below hides the empty layout again.
                    if (mHistorySum == 0) {
                        layoutEmpty.setVisibility(View.VISIBLE);
                    } else {
                        layoutEmpty.setVisibility(View.GONE);
                        tvHistorySum.setText(LangUtils.parseString(mHistorySum));
                        mDiagramDanChe.setPercent((float) (mDancheNum) / mHistorySum);
                        mDiagramYuJia.setPercent((float) mYuJiaNum / mHistorySum);
                        mDiagramYouYong.setPercent((float) mYouYongNum / mHistorySum);
                        mDiagramWuDao.setPercent((float) mWuDaoNum / mHistorySum);
                        mDiagramWuShu.setPercent((float) mWuShuNum / mHistorySum);
                        mDiagramQiXie.setPercent((float) (mQiXieNum) / mHistorySum);

                        // For example, 1234.5678 formats as 1,234.568: thousands are grouped and
                        // at most three decimals are kept.
                        NumberFormat doubleFormatter = new DecimalFormat("#,###,###.###");

                        String strFitTime = getString(R.string.fit_data_detail_fit_time, doubleFormatter.format(mFitTimeSum));
                        String strFitTimeUnit = getString(R.string.fit_data_detail_fit_time_unit);
                        SpannableString spanFitTime = new SpannableString(strFitTime);
                        // Everything from the unit text to the end of the string is drawn at size
                        // rp(12). This relies on the unit appearing in the formatted string,
                        // because indexOf returns -1 otherwise and setSpan rejects a negative
                        // start.
                        spanFitTime.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(12)), strFitTime.indexOf(strFitTimeUnit), strFitTime.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvFitTime.setText(spanFitTime);

                        String strFitEnergy = getString(R.string.fit_data_detail_fit_energy, doubleFormatter.format(mFitEnergySum));
                        String strFitEnergyUnit = getString(R.string.fit_data_detail_fit_energy_unit);
                        SpannableString spanFitEnergy = new SpannableString(strFitEnergy);
                        spanFitEnergy.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(12)), strFitEnergy.indexOf(strFitEnergyUnit), strFitEnergy.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvFitEnergy.setText(spanFitEnergy);

                    }
                }
            } else {

                tvFitTime.setText(getString(R.string.fit_data_detail_fit_time, ".."));
                tvFitEnergy.setText(getString(R.string.fit_data_detail_fit_energy, ".."));
                tvHistorySum.setText("...");
                mDiagramDanChe.setPercent(0);
                mDiagramYuJia.setPercent(0);
                mDiagramYouYong.setPercent(0);
                mDiagramWuDao.setPercent(0);
                mDiagramWuShu.setPercent(0);
                mDiagramQiXie.setPercent(0);
            }
        }
    }

    private void fetchData() {
        // A call made during an in-flight request is not queued. The callbacks' id check makes up
        // for any updateUserID calls made in the meantime.
        if (!isFetching && CardSessionManager.getSessionManager().isLogin()) {

            String url = "/client/fitness/history";
            // isMe wins over the id: the user's own page always uses the base URL, and so does an
            // id of -1. For example, id 42 with isMe false gives "/client/fitness/history/42".
            if (!isMe && mUserID > -1) {
                url = "/client/fitness/history/" + LangUtils.parseString(mUserID);
            }
            UrlRequest urlRequest = new UrlRequest(url);
            LogUtils.d("2525 fetchData url=%s", urlRequest.getUrl());
            isFetching = true;
            // A snapshot of the target this request was made for. Both callbacks compare it with
            // the fields that updateUserID may have changed meanwhile.
            final int userID = mUserID;
            final boolean me = isMe;
            urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(UrlRequest request) {
                    // The flag is cleared before the stale check, so the refetch below is not
                    // refused.
                    isFetching = false;
                    // A response for a user replaced meanwhile is dropped and the current one
                    // fetched.
                    if (userID != mUserID || me != isMe) {
                        fetchData();
                        return;
                    }
                    JSONObject json = request.getJsonData();
                    LogUtils.d("2525 fetchData json=%s", json);
                    int code = WebUtils.getJsonInt(json, "code", -1);
                    // A non-zero code shows placeholders. Code 0 with empty or missing data
                    // neither updates the fields nor redraws.
                    if (code == 0) {
                        final JSONObject data = WebUtils.getJsonObject(json, "data");
                        if (data != null && data.length() > 0) {
                            mFitTimeSum = WebUtils.getJsonDouble(data, "total_hours", 0);
                            mFitEnergySum = WebUtils.getJsonDouble(data, "total_calories", 0);
                            // total_checkin defaults to 0, which updateUI shows as the empty
                            // layout.
                            mHistorySum = WebUtils.getJsonInt(data, "total_checkin", 0);
                            JSONObject categoryCountJson = WebUtils.getJsonObject(data, "category_count");
                            // If category_count is missing or empty, the counts keep their earlier
                            // values, which may come from an earlier response.
                            if (categoryCountJson != null && categoryCountJson.length() > 0) {
                                mQiXieNum = WebUtils.getJsonInt(categoryCountJson, "1", 0);
                                mYouYongNum = WebUtils.getJsonInt(categoryCountJson, "2", 0);
                                mYuJiaNum = WebUtils.getJsonInt(categoryCountJson, "3", 0);
                                mWuDaoNum = WebUtils.getJsonInt(categoryCountJson, "4", 0);
                                mDancheNum = WebUtils.getJsonInt(categoryCountJson, "5", 0);
                                mWuShuNum = WebUtils.getJsonInt(categoryCountJson, "6", 0);
                            }

                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {

                                    updateUI(true);
                                }
                            });
                        }
                    } else {
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                updateUI(false);
                            }
                        });
                    }
                }

                @Override
                public void requestFailed(UrlRequest request, int statusCode) {
                    isFetching = false;
                    LogUtils.d("2525 fetchData requestFailed statusCode=%s", statusCode);
                    // This is the same stale check as in requestFinished: a failure for a replaced
                    // user starts a fetch for the current one instead of showing placeholders.
                    if (userID != mUserID || me != isMe) {
                        fetchData();
                        return;
                    }
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUI(false);
                        }
                    });
                }
            });

            urlRequest.start();
        }
    }

}
