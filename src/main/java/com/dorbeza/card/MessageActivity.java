/*
 * Shows the logged-in user's messages in a paged pull-to-refresh list, fetching one page per
 * request through CardDataManager. mPageNum is shared by the refresh and load-more callbacks and
 * by the fetch callback, which appends results to msgs and pushes them to the adapter on the
 * handler thread. A successful non-empty fetch also marks messages as read and refreshes the main
 * screen's user tab indicator.
 */
package com.dorbeza.card;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dorbeza.adapter.MessageAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.CardMessage;
import com.dorbeza.manager.CardActivityManager;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {
	XListView mListView;
	private MessageAdapter mAdapter;
	private View emptyView;
	private List<CardMessage> msgs;
	/**
	 * Page last requested, starting at 1; load-more advances it before fetching, and a failed or
	 * empty fetch steps it back.
	 */
	private int mPageNum = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		setLeft("");
		setTitle(getString(R.string.my_msg));
		initUI();
		LogUtils.d("messageActivity %s", getApplication());
	}

	private void initUI() {
		mListView = (XListView) findViewById(R.id.msg_list);
		emptyView = findViewById(R.id.layout_empty);
		msgs = new ArrayList<CardMessage>();
		mAdapter = new MessageAdapter(this, msgs);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(emptyView);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		// Without a login no request is made, so the list stays on its empty view until the user
		// pulls to refresh.
		if (CardSessionManager.getSessionManager().isLogin()) {
			showLoadingDialog();
			fetchMsg();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void fetchMsg() {
		CardDataManager.fetchMessageList(new CardDataManager.DataResultListener() {

			@Override
			public void onFinish(boolean ret, Object... params) {
				if (ret && params != null && params.length > 0) {
					List<CardMessage> result = (List<CardMessage>) params[0];
					final int pageTotal = (Integer) params[1];
					if (LangUtils.isNotEmpty(result)) {
						if (msgs == null) {
							msgs = new ArrayList<CardMessage>();
						}
						// Page 1 replaces the list and later pages append, so loading page 2 after
						// page 1 leaves both pages' messages in msgs.
						if (mPageNum == 1) {
							msgs.clear();
						}
						msgs.addAll(result);
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								// Load-more stays enabled only while pages remain: with pageTotal
								// 3, pages 1 and 2 enable it and page 3 disables it.
								if (mPageNum < pageTotal) {
									mListView.setPullLoadEnable(true);
								} else {
									mListView.setPullLoadEnable(false);
								}
								mAdapter.setList(msgs);
								
								//设置消息为已读
								CardSessionManager.getSessionManager().setLastReadMsgId(msgs.get(0).getMsgId());
								// Along with the first message's id stored above as the last read
								// one, clearing the unread flag lets the main activity redraw its
								// user tab indicator.
								CardSessionManager.getSessionManager().markHasUnreadMessage(false);
								Activity activity = CardActivityManager.getActiveActivity();
								if (activity != null && activity instanceof MainActivity) {
									((MainActivity) activity).updateUserTabCircle();
								}
								
								dismissLoadingDialog();
								mListView.stopRefresh();
								mListView.stopLoadMore();
							}
						});
					} else {
						// Stepping back makes the next load-more ask for the same page again; for
						// example an empty page 3 leaves mPageNum at 2. Page 1 is never lowered.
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
	public void onClick(View v) {

	}

	@Override
	public void onRefresh() {
		mPageNum = 1;
		msgs.clear();
		fetchMsg();
	}

	@Override
	public void onLoadMore() {
		mPageNum += 1;
		fetchMsg();
	}

}
