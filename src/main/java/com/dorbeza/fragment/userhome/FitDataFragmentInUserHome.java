/*
 * Shows a user's fitness totals (hours, calories, check-in count) and each category's share of
 * check-ins as horizontal bars. onCreateView inflates the layout and initUI binds the views and
 * reads the user id and isMe from the hosting UserHomePageActivity. Both initUI and onCreateView
 * then call fetchData, and the isFetching flag turns the second call into a no-op while the first
 * request runs. fetchData requests the history, parses the totals into fields and posts updateUI
 * through ViewUtils.runInHandlerThread, so updateUI renders only from those fields. updateUserID
 * swaps the user and fetches again.
 */
package com.dorbeza.fragment.userhome;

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

import com.alibaba.fastjson.JSONObject;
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

public class FitDataFragmentInUserHome extends BaseFragment implements View.OnClickListener {

    /**
     * -1 means no particular user: fetchData then requests the bare history path without an id
     * suffix.
     */
    private int mUserID = -1;
    /**
     * Read and written both here and in the request callbacks; volatile makes each write visible
     * to whichever thread runs next.
     */
    private volatile boolean isMe = false;
    private volatile boolean isFetching = false;

    private double mFitTimeSum = 0.0;
    private double mFitEnergySum = 0.0;
    /**
     * -1 means no response has stored a total yet; updateUI checks for this before it computes any
     * ratio.
     */
    private int mHistorySum = -1;
    /**
     * Per-category check-in counts, read from the response's category_count object under the keys
     * "1" to "6". They stay -1 until a response has a non-empty category_count.
     */
    private int mQiXieNum = -1;
    private int mDancheNum = -1;
    private int mYuJiaNum = -1;
    private int mYouYongNum = -1;
    private int mWuDaoNum = -1;
    private int mWuShuNum = -1;


    private TextView tvFitTime, tvFitEnergy, tvHistorySum;
    private HistoryDiagramHorizontal mDiagramDanChe, mDiagramYuJia, mDiagramYouYong, mDiagramWuDao, mDiagramWuShu, mDiagramQiXie;

    private LinearLayout layoutEmpty;
    private View layoutContent;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutContent must be set before initUI, because every lookup there searches inside it.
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

        // Requires the host activity to be UserHomePageActivity; with any other host this cast
        // throws ClassCastException.
        mUserID = ((UserHomePageActivity) getActivity()).getUserID();
        isMe = ((UserHomePageActivity) getActivity()).isMe();
        fetchData();
    }

    /**
     * The fields change even when a fetch is already running; then this call's fetchData returns
     * without starting a new request, and the running one fetches again for the new user when it
     * ends.
     */
    public void updateUserID(int userID, boolean me) {
        this.mUserID = userID;
        this.isMe = me;
        fetchData();
    }

    public void updateUI(boolean bSuccess) {
        // All views are assigned together in initUI, so a null here means the view is not built
        // yet and nothing is touched; neither is anything once the fragment has left its activity.
        if (tvHistorySum != null && isAdded()) {
            if (!bSuccess) {
                tvFitTime.setText(getString(R.string.fit_data_detail_fit_time, ".."));
                tvFitEnergy.setText(getString(R.string.fit_data_detail_fit_energy, ".."));
                tvHistorySum.setText("...");

                mDiagramDanChe.setPercent(0.0F);
                mDiagramYuJia.setPercent(0.0F);
                mDiagramYouYong.setPercent(0.0F);
                mDiagramWuDao.setPercent(0.0F);
                mDiagramWuShu.setPercent(0.0F);
                mDiagramQiXie.setPercent(0.0F);
            } else {
                // No response has set the total yet, so the count shows 0 and every bar is
                // cleared.
                if (mHistorySum <= -1) {
                    tvHistorySum.setText(LangUtils.parseString(0));
                    mDiagramDanChe.setPercent(0.0F);
                    mDiagramYuJia.setPercent(0.0F);
                    mDiagramYouYong.setPercent(0.0F);
                    mDiagramWuDao.setPercent(0.0F);
                    mDiagramWuShu.setPercent(0.0F);
                    mDiagramQiXie.setPercent(0.0F);
                } else if (mHistorySum == 0) {
                    // With zero check-ins only the empty layout is shown; the texts and bars keep
                    // whatever they showed before.
                    layoutEmpty.setVisibility(View.VISIBLE);
                } else {
                    layoutEmpty.setVisibility(View.GONE);
                    tvHistorySum.setText(LangUtils.parseString(mHistorySum));
                    // Each bar is that category's fraction of all check-ins, for example 5 cycling
                    // check-ins out of 20 gives 0.25.
                    mDiagramDanChe.setPercent((float) mDancheNum / (float) mHistorySum);
                    mDiagramYuJia.setPercent((float) mYuJiaNum / (float) mHistorySum);
                    mDiagramYouYong.setPercent((float) mYouYongNum / (float) mHistorySum);
                    mDiagramWuDao.setPercent((float) mWuDaoNum / (float) mHistorySum);
                    mDiagramWuShu.setPercent((float) mWuShuNum / (float) mHistorySum);
                    mDiagramQiXie.setPercent((float) mQiXieNum / (float) mHistorySum);

                    // Groups thousands and keeps at most three decimals, so 1234.5 is formatted as
                    // "1,234.5".
                    NumberFormat doubleFormatter = new DecimalFormat("#,###,###.###");
                    String strFitTime = getString(R.string.fit_data_detail_fit_time, doubleFormatter.format(mFitTimeSum));
                    String strFitTimeUnit = getString(R.string.fit_data_detail_fit_time_unit);

                    // shrink the unit suffix
                    SpannableString spanFitTime = new SpannableString(strFitTime);
                    // The formatted text must contain the unit string. indexOf finds its first
                    // occurrence, and the span from there to the end is drawn at ViewUtils.rp(12).
                    spanFitTime.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(12)), strFitTime.indexOf(strFitTimeUnit),
                            strFitTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    tvFitTime.setText(spanFitTime);

                    String strFitEnergy = getString(R.string.fit_data_detail_fit_energy,
                            doubleFormatter.format(mFitEnergySum));

                    String strFitEnergyUnit = getString(R.string.fit_data_detail_fit_energy_unit);

                    SpannableString spanFitEnergy = new SpannableString(strFitEnergy);
                    // The unit part of the energy text gets the same shrinking as the time text
                    // above.
                    spanFitEnergy.setSpan(new AbsoluteSizeSpan(ViewUtils.rp(12)), strFitEnergy.indexOf(strFitEnergyUnit),
                            strFitEnergy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    tvFitEnergy.setText(spanFitEnergy);

                }
            }
        }
    }

    /**
     * Starts nothing while a request is running or while no user is logged in.
     */
    private void fetchData() {
        if (isFetching || !CardSessionManager.getSessionManager().isLogin()) {
            return;
        }

        String uri = "/client/fitness/history";
        // Another user's history is addressed by id, so user 42 gives
        // "/client/fitness/history/42"; the user's own history uses the bare path.
        if (!isMe && mUserID > -1) {
            uri += "/" + LangUtils.parseString(mUserID);
        }
        UrlRequest r = new UrlRequest(uri);

        LogUtils.d("2525 fetchData url=%s", r.getUrl());
        // Set before start so any call made before the callback returns starts no request of its
        // own.
        isFetching = true;
        // Captures the user this request is for, so the callbacks can tell whether the fragment
        // switched users meanwhile.
        final int userID = mUserID;
        final boolean me = isMe;
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest _r) {
                // Cleared first, so the fetchData call for a changed user just below is not
                // blocked by this request.
                isFetching = false;
                // A response for a user replaced meanwhile is dropped and the current one fetched.
                if (userID != mUserID || me != isMe) {
                    fetchData();
                    return;
                }
                JSONObject data = _r.getJsonData();
                // An empty response leaves every field and view as it was.
                if (data == null || data.size() <= 0) {
                    return;
                }

                mFitTimeSum = WebUtils.getJsonDouble(data, "total_hours", 0.);
                mFitEnergySum = WebUtils.getJsonDouble(data, "total_calories", 0.);
                // A missing total_checkin defaults to 0, so updateUI then shows the empty layout.
                mHistorySum = WebUtils.getJsonInt(data, "total_checkin", 0);

                JSONObject categoryCountJson = WebUtils.getJsonObject(data, "category_count");
                if (categoryCountJson != null && categoryCountJson.size() > 0) {
                    mQiXieNum = WebUtils.getJsonInt(categoryCountJson, "1", 0);
                    mYouYongNum = WebUtils.getJsonInt(categoryCountJson, "2", 0);
                    mYuJiaNum = WebUtils.getJsonInt(categoryCountJson, "3", 0);
                    mWuDaoNum = WebUtils.getJsonInt(categoryCountJson, "4", 0);
                    mDancheNum = WebUtils.getJsonInt(categoryCountJson, "5", 0);
                    mWuShuNum = WebUtils.getJsonInt(categoryCountJson, "6", 0);
                }

                // The fields are all written before this post, so updateUI reads the new values.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI(true);
                    }
                });
            }

            @Override
            public void requestFailed(UrlRequest _r, int statusCode, String error) {
                isFetching = false;
                LogUtils.d("2525 fetchData requestFailed statusCode=%s", statusCode);
                // A failure for a user who has been replaced leads to a new fetch instead of
                // showing placeholders for the current user.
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

        r.start();
    }
}
