/*
 * Shows the logged-in user's followed-circle messages in a pull-to-refresh list, switching between
 * loading, empty, load-failed and logged-out overlays. fetchCareMsgList requests one page by
 * offset and limit. It replaces or appends mDatas, records the highest message id as read, and
 * hands the list to updateListView, which pushes it into the adapter. EventBus events (session,
 * circle info, full or partial refresh, follow, draft tip) either trigger a reload or patch mDatas
 * in place; registration happens in onCreateView and removal in onDetach. Adapter item callbacks
 * open other screens or a bottom dialog for share, delete or report, and isFetching lets only one
 * list request run at a time.
 */
package com.dorbeza.fragment.circle;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.activity.circle.CircleActivity;
import com.dorbeza.activity.circle.CircleDraftsActivity;
import com.dorbeza.adapter.CircleCareMsgListAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardMessagePostManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.event.CircleCareNeedRefreshEvent;
import com.dorbeza.model.event.CircleCareNeedRefreshPartlyEvent;
import com.dorbeza.model.event.CircleCareRefreshDraftTipEvent;
import com.dorbeza.model.event.CircleInfoChangedEvent;
import com.dorbeza.model.event.FollowUserEvent;
import com.dorbeza.model.event.SessionChangedEvent;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click handler, list pull listener and adapter callback, so taps, pulls and item
 * actions all end in methods of this class.
 */
public class CircleFragmentCare extends BaseFragment implements View.OnClickListener, //
		XListView.IXListViewListener, CircleCareMsgListAdapter.CircleMsgListListener {

	/**
	 * Page size sent as "limit" with every list request.
	 */
	private static final int LIMIT = 10;

	private View layoutContent;
	private XListView lvCare;
	private CircleCareMsgListAdapter mAdapter;
	private View tvPostFailedTip;

	private RelativeLayout layoutEmpty;
	private TextView tvEmptyTip;
	private RelativeLayout layoutLoading;
	private LinearLayout layoutLoadFailed;
	private Button btnLoadAgain;

	/**
	 * The single list backing the adapter. A response for offset 0 clears it, later pages append
	 * to it, event handlers patch it in place, and each change is handed back through setList.
	 */
	private List<CardCircle> mDatas = new ArrayList<CardCircle>();

	/**
	 * Set from the stored mNextOffset each time a response is merged, then read right away to
	 * decide whether to scroll back to the top.
	 */
	private volatile boolean currentPageIndexBeyond0 = false;
	/**
	 * Holds the server's next_offset after a page with has_more=1 and 0 otherwise; onLoadMore
	 * sends it as the offset.
	 */
	private volatile int mNextOffset = 0;
	/**
	 * Set just before a request starts and cleared in both callbacks; while it is true, a new
	 * fetch only shows a toast and returns.
	 */
	private volatile boolean isFetching = false;

	private boolean hasBeenInit = false;
	private RelativeLayout layoutLogout;
	private TextView tvLogin;

	/**
	 * Built in initShare with default texts; sharing a message the user wrote overwrites them with
	 * that message's texts.
	 */
	private ShareHelper mShareHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.d("#### circleFragmentCare onCreateView");
		layoutContent = inflater.inflate(R.layout.circle_fragment_care, container, false);
		hasBeenInit = true;
		initUI();
		initShare();
		// Must follow initUI, because refreshLogState returns early until layoutLogout has been
		// found.
		refreshLogState();
		// Guards against registering twice when the view is created again, since unregistering
		// happens only in onDetach.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		return layoutContent;
	}

	private void initUI() {
		lvCare = (XListView) layoutContent.findViewById(R.id.lv_circle_care);
		// Load-more stays off until a response reports has_more=1.
		lvCare.setPullLoadEnable(false);

		tvPostFailedTip = layoutContent
				.findViewById(R.id.tv_post_circle_fail_tip);
		tvPostFailedTip.setOnClickListener(this);

		layoutEmpty = (RelativeLayout) layoutContent
				.findViewById(R.id.layout_empty);
		tvEmptyTip = (TextView) layoutContent.findViewById(R.id.tv_empty);

		layoutLoading = (RelativeLayout) layoutContent
				.findViewById(R.id.layout_loading);
		// Passing null still marks the view clickable, so the loading overlay swallows touches
		// meant for the list beneath it.
		layoutLoading.setOnClickListener(null);

		layoutLoadFailed = (LinearLayout) layoutContent
				.findViewById(R.id.layout_load_failed);
		// Clicks on this layout reach onClick, which matches none of its branches, so taps there
		// are consumed without any action.
		layoutLoadFailed.setOnClickListener(this);
		btnLoadAgain = (Button) layoutContent.findViewById(R.id.btn_load_again);
		btnLoadAgain.setOnClickListener(this);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvEmptyTip
				.getLayoutParams();
		// The empty tip is half the stored width, e.g. a width of 1080 gives 540.
		params.width = SysUtils.WIDTH / 2;
		tvEmptyTip.setLayoutParams(params);

		lvCare.setXListViewListener(this);
		// The adapter reports item taps back through onClickItemInMsgList.
		mAdapter = new CircleCareMsgListAdapter(getActivity());
		lvCare.setAdapter(mAdapter);
		mAdapter.setCircleMsgListener(this);

		layoutLogout = (RelativeLayout) layoutContent
				.findViewById(R.id.layout_fragment_circle_log_out);

		tvLogin = (TextView) layoutContent.findViewById(R.id.tv_login);
		tvLogin.setOnClickListener(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogUtils.d("242242 circleFragmentCare isVisibleToUser=%s",
				isVisibleToUser);
		if (isVisibleToUser) {
			// Can run before onCreateView, which is why refreshLogState tolerates a missing
			// layout.
			refreshLogState();
		}
	}

	// 监听登录状态变化
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSessionChangedEventMainThread(SessionChangedEvent event) {
		boolean bLogin = false;
		LogUtils.d(">>>> CircleFragmentCare onSessionChangedEventMainThread event.sessionStatus=%s", event.sessionStatus);
		if (event.sessionStatus.equals(CardSessionManager.SessionStatus.Login)) {
			bLogin = true;
		}
		// The overlay is updated before the reload so it hides as soon as the user logs in.
		refreshLogState();
		
		// 登录之后强制刷新列表
		if (bLogin) {
			refreshList(true);
		}
	}

	// 监听圈的信息改变
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCircleInfoChangedEventMainThread(CircleInfoChangedEvent event) {
		LogUtils.d(">>>> CircleFragmentCare onCircleInfoChangedEventMainThread");
		refreshList(true);

	}

	// 更新关注的Msg
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCircleCareNeedRefreshEventMainThread(
			CircleCareNeedRefreshEvent event) {
		LogUtils.d(
				">>>> CircleFragmentCare onCircleCareNeedRefreshEventMainThread CircleCareNeedRefreshEvent.bForceUpdate = %s",
				event.bForceUpdate);
		refreshList(event.bForceUpdate);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserFollowMainThread(FollowUserEvent events) {
		// Only successful follow results are applied; every message by that user gets the new
		// state, then the adapter is given the list again.
		if (events.bResult) {

			if (LangUtils.isNotEmpty(mDatas)) {
				for (CardCircle cc : mDatas) {
					if (cc.getUserID() == events.getUserID()) {
						cc.setFollow(events.isFollowed());
					}
				}
			}
			mAdapter.setList(mDatas);

		}
	}

	/**
	 * Does nothing unless the user is logged in. Reloads from offset 0 with the loading overlay
	 * when forced, when the followed count changed, when the list is empty, or when unread
	 * messages exist. For example, unforced with 10 items and 3 unread still reloads.
	 */
	private void refreshList(boolean bForceUpdate) {
		if (CardSessionManager.getSessionManager().getSessionStatus()
				== CardSessionManager.SessionStatus.Login) {
			boolean isUserFavorCountChanged = CardSessionManager
					.getSessionManager().isUserCareGymCountChanged();

			if (bForceUpdate
					|| isUserFavorCountChanged
					|| LangUtils.isEmpty(mDatas)
					|| CardSessionManager.getSessionManager()
							.getUnreadCareMsgCount() > 0) {
				// Clears the changed flag before fetching, so a later unforced call does not
				// reload again for the same change.
				CardSessionManager.getSessionManager()
						.setUserCareGymCountChanged(false);

				fetchCareMsgList(0, true);
			}
		}
	}

	// 更新关注的Msg
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCircleCareNeedRefreshPartlyEventMainThread(
			CircleCareNeedRefreshPartlyEvent event) {
		LogUtils.d(
				">>>> CircleFragmentCare onCircleCareNeedRefreshPartlyEventMainThread CircleCareNeedRefreshPartlyEvent");
		refreshListPartly(event.cardCircle, event.isDeleteNow);
	}

	/**
	 * Patches the first message whose circle id matches cc, or removes it when isDelete is set. A
	 * follow change is then spread to every message by the same user. If the list is empty or cc
	 * is null, it falls back to a forced full reload.
	 */
	private void refreshListPartly(CardCircle cc, boolean isDelete) {
		if (LangUtils.isNotEmpty(mDatas) && cc != null) {
			// 如果这条消息存在，则更新此消息
			boolean isFollowStateChanged = false;

			Iterator<CardCircle> iterator = mDatas.iterator();
			CardCircle data;
			while (iterator.hasNext()) {
				data = iterator.next();
				if (data.getCircleID() == cc.getCircleID()) {
					if (isDelete) {
						// Removing through the iterator keeps the ongoing iteration valid.
						iterator.remove();
					} else {

						LogUtils.d(
								"2424 cc.isFollowed()=%s; cc.getLikeNum()=%s; cc.isLike()=%s; cc.getReplyNum()=%s",
								cc.isFollowed(), cc.getLikeNum(), cc.isLike(),
								cc.getReplyNum());

						// Compared before setFollow overwrites the old value; otherwise no change
						// would ever be seen.
						if (cc.isFollowed() != data.isFollowed())
							isFollowStateChanged = true;
						data.setFollow(cc.isFollowed());
						data.setLikeNum(cc.getLikeNum());
						data.setLike(cc.isLike());
						data.setReplyNum(cc.getReplyNum());
					}
					// Circle ids are treated as unique, so the scan stops at the first hit.
					break;
				}
			}
			// 这条消息如果有关注&取关操作
			if (isFollowStateChanged) {

				// Second pass: the author's other messages must show the same follow state as the
				// patched one.
				Iterator<CardCircle> iterator1 = mDatas.iterator();

				while (iterator1.hasNext()) {
					data = iterator1.next();
					if (data.getUserID() == cc.getUserID()) {
						data.setFollow(cc.isFollowed());
					}
				}
			}
			if (mAdapter != null) {
				mAdapter.setList(mDatas);
			}
		} else {
			refreshList(true);
		}
	}

	/**
	 * Posted through ViewUtils so the view changes run on the handler's thread. On success it
	 * refreshes the adapter, toggles the empty overlay and re-checks the draft tip. Both outcomes
	 * hide the loading overlay and end the list's pull animations.
	 */
	private void updateListView(final boolean bSuccess) {
		ViewUtils.runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				if (bSuccess) {
					layoutLoadFailed.setVisibility(View.GONE);

					mAdapter.setList(mDatas);

					if (LangUtils.isEmpty(mDatas)) {
						layoutEmpty.setVisibility(View.VISIBLE);

					} else {
						layoutEmpty.setVisibility(View.GONE);
					}

					// Passes false, so the tip still depends on drafts and on the one-time skip
					// flag.
					refreshDraftsTip(false);
				} else {
					layoutLoadFailed.setVisibility(View.VISIBLE);
				}
				layoutLoading.setVisibility(View.GONE);
				lvCare.stopLoadMore();
				lvCare.stopRefresh();
			}
		});

	}

	/**
	 * Requests one page starting at nextOffset. Offset 0 replaces the list; any other offset
	 * appends to it. bShowLoading controls the full-screen overlay and, on success, the scroll
	 * back to the top.
	 */
	private void fetchCareMsgList(final int nextOffset,
			final boolean bShowLoading) {
		if (isFetching) {
			ViewUtils.showToast(
					getString(R.string.circle_care_fetching),
					Toast.LENGTH_LONG);
			return;
		}
		// The request runs only after initUI has found the views; before that the call does
		// nothing and isFetching stays false.
		if (layoutLoading != null) {
			if (bShowLoading) {
				if (layoutLoading.getVisibility() != View.VISIBLE) {
					layoutLoading.setVisibility(View.VISIBLE);
				}

			}
			layoutLoadFailed.setVisibility(View.GONE);
			HashMap<String, Object> params = new HashMap<String, Object>();
			// 设置分页参数
			params.put("offset", nextOffset);
			params.put("limit", LIMIT);
			UrlRequest r = new UrlRequest("xxquan/list", params);
			LogUtils.d("2626 fetchCareMsgList url=%s", r.getUrl());

			// Set before start so any call made while this request is pending is rejected.
			isFetching = true;
			r.setDelegate(new UrlRequest.RequestDelegate() {

				@Override
				public void requestFinished(UrlRequest request) {
					isFetching = false;
					JSONObject data = request.getJsonData();
					// A null or empty body counts as failure and shows the load-failed layout.
					if (data != null && data.size() > 0) {

						boolean bHasMore;

						// Only the value 1 enables load-more; a missing key reads as 0 and
						// disables it.
						int has_more = WebUtils.getJsonInt(data, "has_more", 0);
						if (has_more == 1) {
							bHasMore = true;
						} else {
							bHasMore = false;
						}

						if (isAdded()) {

							final boolean hasMoreValue = bHasMore;

							ViewUtils.runInHandlerThread(new Runnable() {

								@Override
								public void run() {
									lvCare.setPullLoadEnable(hasMoreValue);
								}
							});
						}

						JSONArray msgsArray = WebUtils.getJsonArray(data,
								"msgs");
						if (msgsArray != null) {

							List<CardCircle> msgs = new ArrayList<CardCircle>();

							// Tracks the largest circle id in this page. If it is above the stored
							// last-read id, that id is saved, the unread count is zeroed and the
							// host activity is told to update its tab. This requires the host to
							// be MainActivity.
							long maxMsgId = 0;

							for (int i = 0; i < msgsArray.size(); i++) {
								JSONObject j = WebUtils.getJsonObject(
										msgsArray, i);
								CardCircle cc = CardCircle.fromJson(j);
								msgs.add(cc);
								if (cc.getCircleID() > maxMsgId) {
									maxMsgId = cc.getCircleID();
								}
							}
							// 更新一下最新已读id
							if (maxMsgId > CardSessionManager
									.getSessionManager()
									.getLastReadCircleCareMsgId()) {
								CardSessionManager.getSessionManager()
										.setLastReadCircleCareMsgId(maxMsgId);

								CardSessionManager.getSessionManager()
										.setUnreadCareMsgCount(0);
								if (isAdded()) {
									ViewUtils
											.runInHandlerThread(new Runnable() {

												@Override
												public void run() {
													((MainActivity) getActivity())
															.updateCircleTabCircle();
												}
											});
								}
							}

							if (nextOffset == 0) {
								mDatas.clear();
							}

							// Reads the field, which still holds the offset stored by the previous
							// response. For example, if that response set 10, a refreshList reload
							// (bShowLoading true) scrolls to the top, while a pull refresh
							// (bShowLoading false) does not.
							if (mNextOffset != 0) {
								currentPageIndexBeyond0 = true;
							} else {
								currentPageIndexBeyond0 = false;
							}
							mDatas.addAll(msgs);

							if (isAdded()) {
								updateListView(true);
								if (bShowLoading && currentPageIndexBeyond0) {
									ViewUtils
											.runInHandlerThread(new Runnable() {

												@Override
												public void run() {
													lvCare.setSelection(0);
												}
											});
								}
							}

							// With no more pages the offset returns to 0, and load-more was
							// disabled above.
							if (bHasMore) {
								mNextOffset = WebUtils.getJsonInt(data,
										"next_offset", 0);
							} else {
								mNextOffset = 0;// 如果没有更多,重置mNextOffset
							}
						} else if (isAdded()) {
							updateListView(false);
						}
					} else if (isAdded()) {
						updateListView(false);
					}
				}

				@Override
				public void requestFailed(UrlRequest request, int statusCode,
						String errorString) {
					LogUtils.d(
							"#### fetchCareMsgList requestFailed statusCode=%s",
							statusCode);
					// Cleared before any UI work so a retry is possible even if that work fails.
					isFetching = false;
					if (isAdded()) {
						ViewUtils.showToast(
								getString(R.string.fetch_circle_care_failed_tip),
								Toast.LENGTH_LONG);
						// Any exception raised while scheduling the view update is printed and
						// ignored.
						try {
							updateListView(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			r.start();
		}
	}

	public void refreshLogState() {
		// 和登录相关的变量如果没有，直接返回。
		if (layoutLogout == null) {
			return;
		}

		// The logged-out overlay covers the list whenever the session is not in the Login state.
		if (CardSessionManager.getSessionManager().getSessionStatus()
				== CardSessionManager.SessionStatus.Login) {
			layoutLogout.setVisibility(View.GONE);
		} else {
			layoutLogout.setVisibility(View.VISIBLE);

		}

	}

	@Override
	public void onClick(View v) {
		// Views are compared directly; the load-failed layout matches none of these branches.
		if (v.equals(btnLoadAgain)) {
			fetchCareMsgList(0, true);
		} else if (v.equals(tvPostFailedTip)) {
			JumpCenter.Jump2Activity(getActivity(),
					CircleDraftsActivity.class,
					2271, null);

		} else if (v.equals(tvLogin)) {
			Intent i = new Intent(getActivity(), PhoneConfirmActivity.class);
			getActivity().startActivity(i);
		}
	}

	@Override
	public void onRefresh() {
		// Asks the session manager to check unread messages, then reloads page 0 without the
		// overlay, since the list shows its own pull header.
		CardSessionManager.getSessionManager().checkUnreadCircle(true);
		fetchCareMsgList(0, false);
	}

	/**
	 * One-time skip: the next refreshDraftsTip call clears it and leaves the tip unchanged.
	 */
	private volatile boolean bNotRefreshDraftsTipThisTime = false;

	public void setNotRefreshDraftsTipThisTime(
			boolean bNotRefreshDraftsTipThisTime) {
		this.bNotRefreshDraftsTipThisTime = bNotRefreshDraftsTipThisTime;
	}

	// 监听草稿提示的刷新
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCircleCareRefreshDraftTipEventMainThread(
			CircleCareRefreshDraftTipEvent event) {
		LogUtils.d(
				">>>> CircleFragmentCare onCircleCareRefreshDraftTipEventMainThread .postSuccess = %s",
				event.postSuccess);
		// The event either arms the skip or refreshes the tip, never both.
		if (event.bNotRefreshDraftsTipThisTime) {
			setNotRefreshDraftsTipThisTime(true);
		} else {
			refreshDraftsTip(event.postSuccess);
		}
	}

	private void refreshDraftsTip(boolean postSuccess) {
		// Only acts once the view exists and the user is logged in.
		if (tvPostFailedTip != null && CardSessionManager.getSessionManager().isLogin()) {
			if (bNotRefreshDraftsTipThisTime) {
				// 本次跳过刷新，并复位标记
				bNotRefreshDraftsTipThisTime = false;

			} else if (postSuccess // 发送成功。
					|| LangUtils.isEmpty(CardMessagePostManager.getInstance()
					.getUnPostMsgs())) {
				// 发送成功或没有草稿时不显示提示。
				tvPostFailedTip.setVisibility(View.GONE);
			} else {
				// 延迟2秒后再按草稿情况决定是否显示提示
				ViewUtils.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Reads the drafts again after the delay, since they may have been posted
						// or removed in those 2 seconds.
						if (LangUtils.isNotEmpty(CardMessagePostManager
								.getInstance().getUnPostMsgs())) {
							tvPostFailedTip.setVisibility(View.VISIBLE);
						} else {
							tvPostFailedTip.setVisibility(View.GONE);
						}

					}
				}, 2000);
			}
		}
	}

	@Override
	public void onLoadMore() {
		// Continues from the offset the last page returned.
		fetchCareMsgList(mNextOffset, false);
	}

	@Override
	public void onClickItemInMsgList(int position, int type) {
		// Ignores positions past the current list, e.g. a tap reported after the list shrank.
		if (LangUtils.isEmpty(mDatas) || position >= mDatas.size()) {
			return;
		}
		CardCircle uc = mDatas.get(position);
		if (uc != null) {
			// Types 0 and 2 open the circle, with 2 also setting from_reply. Type 3 opens the more
			// dialog, 5 shows a toast, 6 opens the user's home page and 7 posts a follow event.
			// Any other type is ignored.
			switch (type) {
			case 0:
				// 跳转到圈子
				LogUtils.d("#### onItemClick pos=%s, uc=%s", position, uc);
				if (uc != null) {
					Bundle bundle = new Bundle();

					bundle.putLong("unread_msg_id",
							uc.getCircleID());
					// 有些字段需要压入bundle
					bundle.putInt("circle_reply_count", uc.getReplyNum());
					bundle.putInt("circle_like_count", uc.getLikeNum());

					JumpCenter.Jump2Activity(getActivity(),
							CircleActivity.class, 1112, bundle);
				}
				break;
			case 2:
				// 跳转到圈子,并弹出键盘
				Bundle bundle = new Bundle();
				bundle.putLong("unread_msg_id", uc.getCircleID());
				// 有些字段需要压入bundle
				bundle.putBoolean("from_reply", true);
				bundle.putInt("circle_reply_count", uc.getReplyNum());
				bundle.putInt("circle_like_count", uc.getLikeNum());

				JumpCenter.Jump2Activity(getActivity(), CircleActivity.class,
						1112, bundle);
				break;
			case 3:
				showMoreDialog(uc);
				break;
			case 5:
				ViewUtils.showToast(
						getString(R.string.circle_like_msg_missed),
						Toast.LENGTH_LONG);
				break;
				case 6:
					Bundle bundle1 = new Bundle();
					bundle1.putInt("current_user_id", uc.getUserID());
					JumpCenter.Jump2Activity(getActivity(), UserHomePageActivity.class, 1171, bundle1);
					break;
			case 7:
				// Built with a true result, so this class's own onUserFollowMainThread also marks
				// all of that user's messages as followed.
				FollowUserEvent event=new FollowUserEvent(true);
				event.setFollowState(true);
				event.setUserID(uc.getUserID());
				EventBus.getDefault().post(event);
				break;
			}
		}
	}

	/**
	 * Bottom dialog for one message. Its author can share or delete it; other users get a class
	 * invitation (message type 0 only) and a report.
	 */
	private void showMoreDialog(final CardCircle uc) {
		final AlertDialog dlg = new AlertDialog.Builder(getActivity(),
				R.style.BkgAlphaBlackDialog).create();
		// Shown before the window is sized and filled, so the width set here is not replaced when
		// the dialog lays itself out on show.
		dlg.show();

		dlg.setCanceledOnTouchOutside(true);
		int screenWidth = SysUtils.WIDTH;
		// A width of 0 or less leaves the dialog at its default width.
		if (screenWidth > 0) {
			dlg.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		Window btnwindow = dlg.getWindow();
		btnwindow.setContentView(R.layout.ui_circle_delete_layout);
		btnwindow.setGravity(Gravity.BOTTOM);

		TextView btnShareOrOrder = (TextView) btnwindow
				.findViewById(R.id.ui_circle_share);
		TextView delete = (TextView) btnwindow
				.findViewById(R.id.ui_circle_delete);
		TextView cancel = (TextView) btnwindow
				.findViewById(R.id.ui_circle_cancel);

		// For non-authors the delete button becomes report, and the share button becomes a class
		// invitation that stays visible only for message type 0.
		if (!uc.isAuthor()) {

			delete.setText(getActivity().getResources().getString(
					R.string.circle_report));
			btnShareOrOrder.setText(getActivity().getResources().getString(
					R.string.circle_invite_go_gym));

			if (uc.getMsgType() != 0) {
				btnShareOrOrder.setVisibility(View.GONE);
			}
		}

		btnShareOrOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The message's own texts replace the defaults set in initShare before sharing.
				if (uc.isAuthor()) {
					mShareHelper.setWxFriendShareDec(uc.getStrWeiXinTitle(),
							uc.getStrWeiXinDesc());
					mShareHelper.setWxAllShareDec(uc.getStrPYQTitle(),
							uc.getStrPYQDesc());
					mShareHelper.setQQShareDec(uc.getStrQQTitle(),
							uc.getStrQQDesc());
					mShareHelper.setWeiboShareDec(uc.getStrWeiboTitle() + "\n"
							+ uc.getStrWeiboDesc());

					mShareHelper.inviteMerchantOrClass(uc.getStrQQUrl(),
							uc.getStrWeiboUrl(), uc.getStrWeiXinUrl(),
							uc.getStrPYQUrl());
				} else {

					// 跳转到用户点击的班级
					if (uc.getMsgType() == 0) {

						// The class screen opens only when the message carries a non-empty class
						// id; the dialog closes either way.
						if (LangUtils.isNotEmpty(uc.getClassID())) {

							Bundle b = new Bundle();
							b.putString("single_card_class_id",
									uc.getClassID());

							Intent i = new Intent();
							i.setClass(getActivity(), ClassInfoActivity.class);
							i.putExtras(b);
							getActivity().startActivity(i);
						}
					}
				}
				dlg.dismiss();
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (uc.isAuthor()) {
					delMSG(uc);
				} else {
					uploadReport();
				}
				dlg.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}

	/**
	 * Sends msg_id to the delete endpoint. On success it toasts with a title chosen by message
	 * type (empty for types other than 0, 1 and 2) and calls notifyCircleInfoChanged on the
	 * session manager.
	 */
	private void delMSG(final CardCircle uc) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("msg_id", uc.getCircleID());

		UrlRequest r = new UrlRequest("/xxquan/del_message", params);
		r.setDelegate(new UrlRequest.RequestDelegate() {

			@Override
			public void requestFinished(UrlRequest request) {
				String title = "";
				if (uc.getMsgType() == 1) {
					title = ViewUtils
							.getString(R.string.msg_title_punch);
				} else if (uc.getMsgType() == 0) {
					title = ViewUtils
							.getString(R.string.msg_title_invite);
				} else if (uc.getMsgType() == 2) {
					title = ViewUtils
							.getString(R.string.msg_title_new);
				}

				if (isAdded()) {
					ViewUtils
							.showToast(
									getActivity()
											.getResources()
											.getString(
													R.string.circle_del_msg_succ,
													title), Toast.LENGTH_SHORT);

					ViewUtils.runInHandlerThread(new Runnable() {

						@Override
						public void run() {
							CardSessionManager.getSessionManager()
									.notifyCircleInfoChanged();
						}
					});
				}

			}

			@Override
			public void requestFailed(UrlRequest request, int statusCode,
					String errorString) {
				// On failure, type 1 gets the punch title and every other type gets the invite
				// title.
				String title;
				if (uc.getMsgType() == 1) {
					title = ViewUtils.getString(R.string.msg_title_punch);
				} else {
					title = ViewUtils.getString(R.string.msg_title_invite);
				}

				if (isAdded()) {
					ViewUtils
							.showToast(
									getActivity()
											.getResources()
											.getString(
													R.string.circle_del_msg_failed,
													title), Toast.LENGTH_SHORT);
				}
			}
		});
		r.start();

	}

	/**
	 * When online, a success toast appears after 300 ms; when offline, a failure toast appears at
	 * once.
	 */
	private void uploadReport() {
		if (CardSessionManager.getSessionManager().isOnLine()) {
			// 在线时延迟显示举报结果
			ViewUtils.postDelayed(new Runnable() {

				@Override
				public void run() {
					// 显示举报成功
					ViewUtils.showToast(
							getActivity().getResources().getString(
									R.string.circle_report_succ),
							Toast.LENGTH_SHORT);
				}
			}, 300);
		}else{
			ViewUtils
			.showToast(
					getActivity().getResources().getString(
							R.string.circle_report_failed),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Loads the default share texts for each channel; they stay in place until an author's own
	 * share replaces them.
	 */
	private void initShare() {
		mShareHelper = new ShareHelper(getActivity());

		// 默认分享文案
		String strQQDesc = ViewUtils
				.getString(R.string.share_qq_desc_default);
		String strQQTitle = ViewUtils
				.getString(R.string.share_qq_title_default);
		String strWeiboDesc = ViewUtils
				.getString(R.string.share_weibo_desc_default);
		String strWeiboTitle = ViewUtils
				.getString(R.string.share_weibo_title_default);
		String strWeiXinDesc = ViewUtils
				.getString(R.string.share_weixin_desc_default);
		String strWeiXinTitle = ViewUtils
				.getString(R.string.share_weixin_title_default);
		String strPYQDesc = ViewUtils
				.getString(R.string.share_pyq_desc_default);
		String strPYQTitle = ViewUtils
				.getString(R.string.share_pyq_title_default);

		mShareHelper.setWxFriendShareDec(strWeiXinTitle, strWeiXinDesc);
		mShareHelper.setWxAllShareDec(strPYQTitle, strPYQDesc);
		mShareHelper.setQQShareDec(strQQTitle, strQQDesc);
		// This channel takes one string, so title and description are joined with a newline.
		mShareHelper.setWeiboShareDec(strWeiboTitle + "\n" + strWeiboDesc);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onCreateView.
		EventBus.getDefault().unregister(this);
	}
}
