package com.dorbeza.activity.circle;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dorbeza.activity.MainActivity;
import com.dorbeza.adapter.MessageAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardActivityManager;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardMessage;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user's messages in 1-based pages and clears the unread marker once a page arrives.
 */
public class MessageActivity extends BaseActivity implements XListView.IXListViewListener{
	XListView mListView;
	private View emptyView;

	private List<CardMessage> msgs;
	private MessageAdapter mAdapter;
	private int mPageNum = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		setTitle(getString(R.string.my_msg), true);
		initUI();
		LogUtils.d("messageActivity %s", getApplication());
	}

	private void initUI(){
		mListView = (XListView) findViewById(R.id.msg_list);
		emptyView = findViewById(R.id.layout_empty);
		msgs = new ArrayList<CardMessage>();
		mAdapter = new MessageAdapter(this, msgs);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(emptyView);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		
		// Nothing is fetched when logged out, so the empty view stays.
		if (CardSessionManager.getSessionManager().isLogin()) {
			showLoadingDialog();
			fetchMsg();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	public void fetchMsg() {
		CardDataManager.fetchMessageList(new CardDataManager.DataResultListener() {

			@Override
			public void onFinish(boolean ret, Object... params) {
				if (ret && params != null && params.length > 0) {
					final List<CardMessage> result = (List<CardMessage>) params[0];
					// params[1] is the total page count and is read as an Integer.
					final int pageTotal = (Integer) params[1];
					
					if (LangUtils.isNotEmpty(result)) {
						if (msgs == null) {
							msgs = new ArrayList<CardMessage>();
						}

						// Page 1 replaces the list; later pages are appended.
						if (mPageNum == 1) {
							msgs.clear();
						}

						msgs.addAll(result);
						
						ViewUtils.runInHandlerThread(new Runnable() {
							
							@Override
							public void run() {
								// For example, page 2 of 3 keeps load-more on, and page 3 of 3
								// turns it off.
								if (mPageNum < pageTotal) {
									mListView.setPullLoadEnable(true);
								} else {
									mListView.setPullLoadEnable(false);
								}
								
								mAdapter.setList(msgs);
								
								// The first message in the list is stored as the last one read.
								CardSessionManager.getSessionManager().setLastReadMsgId(msgs.get(0).getMsgId());
								
								CardSessionManager.getSessionManager().markHasUnreadMessage(false);
								
								// The main screen's circle badge is refreshed only when it is the
								// active activity.
								Activity a = CardActivityManager.getActiveActivity();
								if (a != null && a instanceof MainActivity) {
									((MainActivity) a).updateUserTabCircle();
								}
								
								dismissLoadingDialog();
								mListView.stopRefresh();
								mListView.stopLoadMore();
							}
						});
					}else {
						if (mPageNum > 1) mPageNum -= 1;
						// Every outcome, even an empty or failed fetch, ends the loading dialog
						// and both list indicators.
						ViewUtils.runInHandlerThread(new Runnable() {
							
							@Override
							public void run() {
								dismissLoadingDialog();
								mListView.stopRefresh();
								mListView.stopLoadMore();
							}
						});
					}
				} else {
					if (mPageNum > 1) mPageNum -= 1;
					ViewUtils.runInHandlerThread(new Runnable() {
						
						@Override
						public void run() {
							dismissLoadingDialog();
							mListView.stopRefresh();
							mListView.stopLoadMore();
						}
					});
				}
			}
		}, mPageNum);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onRefresh() {
		mPageNum = 1;
		msgs.clear();
		fetchMsg();
	}

	@Override
	public void onLoadMore() {
		// The page number is advanced before the request, and fetchMsg reads it when it runs.
		mPageNum++;
		fetchMsg();
	}
}
