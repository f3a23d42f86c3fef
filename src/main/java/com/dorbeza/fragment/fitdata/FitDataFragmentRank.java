/*
 * Shows the user's monthly ranking card: a seek bar placed at the rank percent, the rank number
 * and a tip line from the server. onCreateView inflates the layout, binds views in initUI and
 * calls fetchRankBrief. Its callback stores the three values in fields and hands updateUI to
 * ViewUtils.runInHandlerThread. currentRankNum starting at -1 marks that no data has arrived, and
 * both updateUI and showShareDialog wait on it. The share icon opens a dialog with a copy of the
 * card, while tapping the card opens the ranking screen for logged-in users.
 */
package com.dorbeza.fragment.fitdata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.RankingActivity;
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
import com.dorbeza.view.RankSeekBar;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.Date;

public class FitDataFragmentRank extends BaseFragment implements View.OnClickListener {
    /**
     * Preference key that receives the current time in milliseconds, as a string, after each
     * successful non-empty fetch.
     */
    private static final String LAST_FETCH_FIT_DATA_RANK_TIME = "last_fetch_fit_data_rank";
    private View layoutContent;
    private ImageView ivRankShare;
    private TextView tvRankTitle;
    private TextView tvRankNum;
    private TextView tvRankNumTip;
    /**
     * Null until the first successful fetch; after that a missing desc reads as an empty string.
     */
    private String strRankTip;
    private RankSeekBar mRankSeekBar;
    private int currentRankPercent = -1;
    private int currentRankNum = -1;
    /**
     * Set before the request starts and cleared in both callbacks, so overlapping fetches are
     * skipped; volatile since the callbacks write it.
     */
    private volatile boolean isFetching = false;

    public FitDataFragmentRank() {
    }

    // 新建一个视图
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutContent = inflater.inflate(R.layout.ui_fit_data_month_ranking, container, false);
        initUI();
        fetchRankBrief();
        return layoutContent;
    }

    private void initUI() {
        ivRankShare = (ImageView) ViewUtils.find(layoutContent, R.id.fit_data_iv_share);
        tvRankTitle = (TextView) ViewUtils.find(layoutContent, R.id.fit_data_view_pager_title);
        tvRankTitle.setText(R.string.tab_user_viewpager_ranking_title);
        ivRankShare.setOnClickListener(this);
        layoutContent.setOnClickListener(this);

        mRankSeekBar = (RankSeekBar) ViewUtils.find(layoutContent, R.id.rank_seek_bar);
        tvRankNum = (TextView) ViewUtils.find(layoutContent, R.id.tv_rank_num);
        tvRankNumTip = (TextView) ViewUtils.find(layoutContent, R.id.tv_rank_num_tip);
    }

    private void updateUI() {
        // Drawing waits until a fetch has set currentRankNum; a response without user_rank still
        // passes, since its default 0 is above -1.
        if (mRankSeekBar != null && currentRankNum > -1) {
            // The percent is passed against a maximum of 100f, e.g. 35 places the bar at 35 of
            // 100.
            mRankSeekBar.setProgress(currentRankPercent, 100f);
            tvRankNum.setText(LangUtils.parseString(currentRankNum));
            if (strRankTip != null) {
                tvRankNumTip.setText(strRankTip);
            }
        }
    }

    private void fetchRankBrief() {
        if (!isFetching && CardSessionManager.getSessionManager().isLogin()) {
            UrlRequest r = new UrlRequest("client/fitness/rank/my-brief");
            LogUtils.d("2525 fetchRankBrief url=%s", r.getUrl());
            isFetching = true;
            r.setDelegate(new UrlRequest.RequestDelegate() {
                @Override
                public void requestFinished(UrlRequest request) {
                    isFetching = false;
                    JSONObject data = request.getJsonData();
                    // Null or empty data leaves all fields, the saved time and the UI as they
                    // were.
                    if (data != null && data.size() > 0) {
                        currentRankPercent = WebUtils.getJsonInt(data, "user_rank_percent", 0);
                        currentRankNum = WebUtils.getJsonInt(data, "user_rank", 0);
                        strRankTip = WebUtils.getJsonString(data, "desc", "");
                        IOUtils.savePreferenceValue(LAST_FETCH_FIT_DATA_RANK_TIME, String.valueOf(new Date().getTime()));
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
                    // Failure only clears the flag and logs; the card keeps whatever it showed
                    // before.
                    isFetching = false;
                    LogUtils.d("2525 fetchRankBrief requestFailed statusCode=%s", statusCode);
                }
            });
            r.start();
        }
    }


    @Override
    public void onClick(View v) {
        // The event is logged on every tap of the share icon, even when showShareDialog opens
        // nothing because the user is logged out or no data has arrived.
        if (v == ivRankShare) {
            showShareDialog();
            CardManager.logUmengEvent("rank_share_click");
        } else if (v == layoutContent) {
            if (CardSessionManager.getSessionManager().isLogin()) {
                JumpCenter.Jump2Activity(getActivity(), RankingActivity.class, -1, null);
                CardManager.logUmengEvent("friends_ranking_click");
            } else {
                CardManager.logUmengEvent("friends_ranking_click");
            }
        }
    }

    private void showShareDialog() {
        // Inflates a separate dialog layout whose locals shadow the card's fields, fills it with
        // the same stored values and passes it to FitDataDialogHelper with the rank title.
        if (CardSessionManager.getSessionManager().isLogin() && currentRankNum > -1) {
            View showView = getActivity().getLayoutInflater().inflate(R.layout.dialog_share_fit_data_month_ranking, null);
            RankSeekBar mRankSeekBar = (RankSeekBar) ViewUtils.find(showView, R.id.rank_seek_bar);
            TextView tvRankNum = (TextView) ViewUtils.find(showView, R.id.tv_rank_num);
            TextView tvRankNumTip = (TextView) ViewUtils.find(showView, R.id.tv_rank_num_tip);
            mRankSeekBar.setProgress(currentRankPercent, 100f);
            tvRankNum.setText(LangUtils.parseString(currentRankNum));
            if (strRankTip != null) {
                tvRankNumTip.setText(strRankTip);
            }
            FitDataDialogHelper helper = new FitDataDialogHelper(getActivity());
            helper.showShareDialog(showView, getActivity().getString(R.string.tab_user_viewpager_rank_dialog_title));
        }
    }
}
