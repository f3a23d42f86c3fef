/*
 * Shows the logged-in user's monthly fitness ranking as a card. onCreateView inflates the layout,
 * binds the widgets and sends one rank-brief request. On success the callback stores the percent,
 * rank and tip in fields, saves the fetch time to preferences and posts updateUI. Taps are routed
 * through onClick, and the share dialog copies the same stored fields into a separate inflated
 * layout. While currentRankNum is still -1, neither updateUI nor the share dialog shows anything.
 */
package com.dorbeza.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

import org.json.JSONObject;

public class FitDataFragmentRank extends BaseFragment implements View.OnClickListener{

	private static final String LAST_FETCH_FIT_DATA_RANK_TIME = "last_fetch_fit_data_rank";
	
	private View layoutContent;
	private RankSeekBar mRankSeekBar;
	
	private TextView tvRankTitle;
	private ImageView ivRankShare;
	
	private TextView tvRankNum;
	private TextView tvRankNumTip;
	
	/**
	 * Starts at -1 until a response arrives. After that it holds user_rank_percent, or 0 if that
	 * key is missing.
	 */
	private int currentRankPercent = -1;
	
	/**
	 * -1 means nothing has loaded yet, and both updateUI and showShareDialog check for this. A
	 * response without user_rank sets it to 0, which passes the check and displays "0".
	 */
	private int currentRankNum = -1;
	
	private String strRankTip;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutContent = inflater.inflate(R.layout.ui_fit_data_month_ranking, container, false);
		// initUI must run before fetchRankBrief, because the callback's updateUI uses the widgets
		// bound here.
		initUI();
		fetchRankBrief();
		return layoutContent;
	}
	
	private void initUI() {
		ivRankShare = ViewUtils.find(layoutContent, R.id.fit_data_iv_share);
		tvRankTitle = ViewUtils.find(layoutContent, R.id.fit_data_view_pager_title);
		tvRankTitle.setText(R.string.tab_user_viewpager_ranking_title);
		ivRankShare.setOnClickListener(this);
		layoutContent.setOnClickListener(this);
		mRankSeekBar = ViewUtils.find(layoutContent, R.id.rank_seek_bar);
		tvRankNum = ViewUtils.find(layoutContent, R.id.tv_rank_num);
		tvRankNumTip = ViewUtils.find(layoutContent, R.id.tv_rank_num_tip);
	}
	
	private void updateUI() {
		if (mRankSeekBar != null && currentRankNum > -1) {
			// The percent is drawn against a maximum of 100f, so a user_rank_percent of 35 fills
			// 35 of 100.
			mRankSeekBar.setProgress(currentRankPercent, 100f);
			tvRankNum.setText(LangUtils.parseString(currentRankNum));
			if (strRankTip != null) {
				tvRankNumTip.setText(strRankTip);
			}
		}
	}
	
	
	/**
	 * Set to true just before start and cleared in both callbacks, so a call made while a request
	 * is pending sends nothing.
	 */
	private volatile boolean isFetching = false;
	/**
	 * 1.该接口返回当前月份中，当前用户排名简报信息，用于健身数据
	 * 2.给出排名在百分之几的答复
	 */
	private void fetchRankBrief() {
		// When the user is not logged in, no request is sent and the rank fields keep their -1
		// values.
		if (!isFetching && CardSessionManager.getSessionManager().isLogin()) {
		  UrlRequest briefRequest = new UrlRequest("client/fitness/rank/my-brief");
          LogUtils.d("2525 fetchRankBrief url=%s", briefRequest.getUrl());
          isFetching = true;
          briefRequest.setDelegate(new UrlRequest.RequestDelegate(){
              public void requestFinished(UrlRequest request) {
            	  isFetching = false;
                  JSONObject json = request.getJsonData();
                  LogUtils.d("2525 fetchRankBrief json=%s", json);
                  int code = WebUtils.getJsonInt(json, "code", -1);
                  // Only code 0 with a non-empty data object changes the fields. Any other
                  // response leaves the earlier values and the screen as they were.
                  if (code == 0) {
                      JSONObject data = WebUtils.getJsonObject(json, "data");
                      if (data != null && data.length() > 0) {
                    	  currentRankPercent = WebUtils.getJsonInt(data, "user_rank_percent", 0);
                    	  currentRankNum = WebUtils.getJsonInt(data, "user_rank", 0);
                    	  strRankTip = WebUtils.getJsonString(data, "desc", "");
                    	  // Saves the fetch time as epoch milliseconds, in string form, under
                    	  // LAST_FETCH_FIT_DATA_RANK_TIME.
                    	  IOUtils.savePreferenceValue(LAST_FETCH_FIT_DATA_RANK_TIME,  String.valueOf(new Date().getTime()));
                    	  // updateUI is posted through ViewUtils.runInHandlerThread rather than
                    	  // called directly from the request callback.
                    	  ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								updateUI();
							}
						});
                      }
                  }
              }

              public void requestFailed(UrlRequest request, int statusCode) {
            	  // On failure only the flag is cleared, so a later fetchRankBrief call can send
            	  // the request again.
            	  isFetching = false;
                  LogUtils.d("2525 fetchRankBrief requestFailed statusCode=%s", statusCode);
              }
          });
          briefRequest.start();
		}
	}
	
	
	@Override
	public void onClick(View v) {
		if (v == ivRankShare) {
			showShareDialog();
			CardManager.logUmengEvent("rank_share_click");
		}else if (v == layoutContent) {
			// Tapping the card opens RankingActivity for a logged-in user. Otherwise it only logs
			// an event.
			if(CardSessionManager.getSessionManager().isLogin()){
				JumpCenter.Jump2Activity(getActivity(), RankingActivity.class, -1, null);
			} else {
				CardManager.logUmengEvent("friends_ranking_click");
			}
		}
	}
	
	
	private void showShareDialog() {
		// Needs both a login and a loaded rank, so tapping share before a successful fetch does
		// nothing.
		if(CardSessionManager.getSessionManager().isLogin() && currentRankNum > -1) {
			View showView = (View) getActivity().getLayoutInflater().inflate(R.layout.dialog_share_fit_data_month_ranking, null);
			// These locals shadow the fields and belong to the dialog's own view, so the card's
			// widgets stay unchanged.
			RankSeekBar mRankSeekBar = ViewUtils.find(showView, R.id.rank_seek_bar);
			TextView tvRankNum = ViewUtils.find(showView, R.id.tv_rank_num);
			TextView tvRankNumTip = ViewUtils.find(showView, R.id.tv_rank_num_tip);
			mRankSeekBar.setProgress(currentRankPercent, 100f);
			tvRankNum.setText(LangUtils.parseString(currentRankNum));
			if (strRankTip != null) {
				tvRankNumTip.setText(strRankTip);
			}
				new FitDataDialogHelper(getActivity()).showShareDialog(showView, getActivity().getString(R.string.tab_user_viewpager_rank_dialog_title));
		}
	}
	
	
}
