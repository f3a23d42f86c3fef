/*
 * Shows a paged list of hot circle posts handed over by a fragment, and lets the user refresh,
 * page, open, like, follow, share, delete or report them. onCreate seeds mDatas, the paging offset
 * and the has-more flag from the launching intent, and initUI binds them to an XListView through
 * the adapter. fetchFindMsgList requests "xxquan/hot_posts" pages whose results replace or extend
 * mDatas. Detail and user-home screens report back through onActivityResult, which patches single
 * rows or reloads from offset zero. On back, the list, offset, has-more flag, scroll position and
 * a changed flag go back to the caller under the same keys onCreate reads.
 */
package com.dorbeza.activity.circle;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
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
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.adapter.CircleCareMsgListAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.fragment.circle.CircleFragmentFind;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.event.NetWorkChangedEvent;
import com.dorbeza.model.event.SessionChangedEvent;
import com.dorbeza.model.event.UserInfoUpdatedEvent;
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

public class CircleFindListActivity extends BaseActivity implements
		XListView.IXListViewListener, CircleCareMsgListAdapter.CircleMsgListListener {
	/**
	 * Page size sent as "limit" with every hot_posts request.
	 */
	private final static int LIMIT = 12;

	private XListView lvFind;
	private RelativeLayout layoutLoading;
	private LinearLayout layoutLoadFailed;
	private Button btnLoadAgain;

	private CircleCareMsgListAdapter mAdapter;
	private ShareHelper mShareHelper;

	private List<CardCircle> mDatas = new ArrayList<CardCircle>();

	/**
	 * Offset for the next load-more request. Zero means the next fetch is a first page that
	 * replaces mDatas rather than appending to it. It is volatile because request callbacks write
	 * it.
	 */
	private volatile int mNextOffset = 0;
	/**
	 * Set just before a request starts and cleared in both callbacks, so only one fetch runs at a
	 * time; further calls meanwhile only show a toast.
	 */
	private volatile boolean isFetching = false;
	/**
	 * Whether the server reported more pages; it decides whether pull-to-load is enabled on the
	 * list.
	 */
	private volatile boolean bHasMore = false;

	/**
	 * Index of the first visible post passed in by the caller, used to restore the scroll position
	 * once the list is shown.
	 */
	private int visibleCircleIndex = 0;
	/**
	 * Marks that something here (likes, follows, detail edits, user home changes) should make the
	 * caller refresh; it is returned from onBackPressed.
	 */
	private boolean bDataChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_find_list);

		setTitle(getString(R.string.circle_find_tip), true);
		// Without extras the defaults stay: empty list, offset 0, no more pages and the top of the
		// list.
		if (getIntent() != null && getIntent().getExtras() != null) {
			bHasMore = getIntent().getBooleanExtra(
					"circle_find_has_more", false);
			mNextOffset = getIntent().getIntExtra(
					"circle_find_next_offset", 0);

			CircleFragmentFind.FindListData listData = (CircleFragmentFind.FindListData) getIntent()
					.getSerializableExtra(
							"circle_find_list_data");
			if (listData != null) {
				// mDatas is replaced by the list carried in the extra rather than copied into the
				// empty default list.
				mDatas = listData.listData;
			}

			visibleCircleIndex = getIntent().getIntExtra(
					"circle_find_index", 0);
			LogUtils.w(
					"242242 bHasMore=%s; mNextOffset=%s; visibleCircleIndex=%s",
					bHasMore, mNextOffset, visibleCircleIndex);
		}

		initUI();
		initShare();

		// Registering after initUI means event handlers that call fetchFindMsgList find
		// layoutLoading already bound.
		EventBus.getDefault().register(this);
	}

	private void initUI() {
		lvFind = (XListView) findViewById(R.id.lv_circle_find);
		lvFind.setPullLoadEnable(bHasMore);
		layoutLoading = (RelativeLayout) findViewById(R.id.layout_loading);
		// Passing null still marks the overlay clickable, so taps on it do not reach the list
		// underneath while loading.
		layoutLoading.setOnClickListener(null);
		layoutLoadFailed = (LinearLayout) findViewById(R.id.layout_load_failed);
		// The failed layout gets this activity as listener, but onClick acts only on btnLoadAgain,
		// so taps elsewhere on the layout do nothing.
		layoutLoadFailed.setOnClickListener(this);
		btnLoadAgain = (Button) findViewById(R.id.btn_load_again);
		btnLoadAgain.setOnClickListener(this);

		lvFind.setXListViewListener(this);
		mAdapter = new CircleCareMsgListAdapter(this);
		lvFind.setAdapter(mAdapter);
		mAdapter.setCircleMsgListener(this);
		// The adapter is handed mDatas itself, and later changes are pushed to it by calling
		// setList again.
		mAdapter.setList(mDatas);

		// Index 0 needs no jump because the list starts at the top; otherwise the jump waits 100
		// ms, and index 3, for example, selects row 4.
		if (visibleCircleIndex > 0) {
			ViewUtils.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 需要加上listView的head view
					lvFind.setSelection(visibleCircleIndex + 1);
				}
			}, 100);
		}
	}

	/**
	 * Applies a post returned from the detail screen to the row with the same circle ID: it
	 * removes the row when isDelete is set, otherwise it copies follow state, like count, like
	 * flag and reply count. When the list is empty or cc is null, it reloads the first page
	 * instead.
	 */
	public void refreshListPartly(CardCircle cc, boolean isDelete) {
		if (LangUtils.isNotEmpty(mDatas) && cc != null) {
			boolean isFollowStateChanged = false;

			for (Iterator<CardCircle> iterator = mDatas.iterator(); iterator
					.hasNext();) {
				CardCircle data = iterator.next();
				if (data.getCircleID() == cc.getCircleID()) {
					if (isDelete) {
						iterator.remove();
						break;
					}

					LogUtils.d(
							"2424 cc.isFollowed()=%s; cc.getLikeNum()=%s; cc.isLike()=%s; cc.getReplyNum()=%s",
							cc.isFollowed(), cc.getLikeNum(), cc.isLike(),
							cc.getReplyNum());
					// Follow state belongs to the author, not to one post, so a change is
					// remembered and applied to every post by that user below.
					if (cc.isFollowed() != data.isFollowed()) {
						isFollowStateChanged = true;
					}

					data.setFollow(cc.isFollowed());
					data.setLikeNum(cc.getLikeNum());
					data.setLike(cc.isLike());
					data.setReplyNum(cc.getReplyNum());
					break;
				}
			}

			// Example: following user 7 from one post's detail marks all rows whose userID is 7 as
			// followed.
			if (isFollowStateChanged) {
				for (Iterator<CardCircle> iterator = mDatas.iterator(); iterator
						.hasNext();) {
					CardCircle data = iterator.next();
					if (data.getUserID() == cc.getUserID()) {
						data.setFollow(cc.isFollowed());
					}
				}
			}

			if (mAdapter != null) {
				mAdapter.setList(mDatas);
			}
		} else {
			mNextOffset = 0;
			fetchFindMsgList(mNextOffset, true);
		}
	}

	/**
	 * Posted to the handler thread because request callbacks call it. Success rebinds mDatas and
	 * hides the error view, and failure shows that view. Both paths hide the loading overlay and
	 * stop any refresh or load-more animation.
	 */
	private void updateListView(final boolean bSuccess) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				if (bSuccess) {
					layoutLoadFailed.setVisibility(View.GONE);
					mAdapter.setList(mDatas);
				} else {
					layoutLoadFailed.setVisibility(View.VISIBLE);
				}

				layoutLoading.setVisibility(View.GONE);
				lvFind.stopLoadMore();
				lvFind.stopRefresh();
			}
		});
	}

	/**
	 * Requests one page starting at nextOffset. bShowLoading shows the full overlay, while pull
	 * gestures pass false because the list shows its own indicator. It returns without a request
	 * while a fetch is running or before initUI has bound the views.
	 */
	private void fetchFindMsgList(final int nextOffset, boolean bShowLoading) {
		if (isFetching) {
			ViewUtils.showToast(getString(R.string.circle_care_fetching),
					Toast.LENGTH_LONG);
			return;
		}

		if (layoutLoading == null) {
			return;
		}

		if (bShowLoading) {
			if (layoutLoading.getVisibility() != View.VISIBLE) {
				layoutLoading.setVisibility(View.VISIBLE);
			}
		}

		layoutLoadFailed.setVisibility(View.GONE);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("offset", nextOffset);
		params.put("limit", LIMIT);
		UrlRequest urlRequest = new UrlRequest("xxquan/hot_posts",
				params);
		LogUtils.d("2626 fetchFindMsgList url=%s", urlRequest.getUrl());

		// Set only just before the delegate and start, so early returns above never leave the flag
		// stuck on.
		isFetching = true;
		urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
			@Override
			public void requestFinished(UrlRequest request) {
				isFetching = false;

				JSONObject data = request.getJsonData();
				// A null or empty body, or one without a hot_posts array, leaves mDatas unchanged.
				if (data != null && data.size() > 0) {
					// A missing has_more counts as false, which disables pull-to-load.
					bHasMore = WebUtils.getJsonBoolean(data,
							"has_more", false);

					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							lvFind.setPullLoadEnable(bHasMore);
						}
					});

					JSONArray msgsArray = WebUtils.getJsonArray(data,
							"hot_posts");

					if (msgsArray != null) {
						List<CardCircle> msgs = new ArrayList<CardCircle>();
						long maxMsgId = 0;

						for (int i = 0; i < msgsArray.size(); i++) {
							JSONObject j = WebUtils.getJsonObject(msgsArray, i);
							CardCircle cc = CardCircle.fromJson(j);
							msgs.add(cc);

							if (cc.getCircleID() > maxMsgId) {
								maxMsgId = cc.getCircleID();
							}
						}

						// A request sent with offset 0 is a first-page load, so the list is
						// replaced, not appended. Clearing happens only after a parsed array
						// arrives, so a failed or empty response leaves the old rows showing.
						if (nextOffset == 0) {
							mDatas.clear();
						}

						// Example: has_more true with next_offset 24 makes the next onLoadMore
						// request offset 24. The nextOffset argument decides clearing, while
						// mNextOffset decides the next page.
						if (bHasMore) {
							mNextOffset = WebUtils.getJsonInt(data,
									"next_offset", 0);
						} else {
							mNextOffset = 0;
						}

						mDatas.addAll(msgs);
					}
				}
				// Also runs when the body was empty or lacked hot_posts, so the overlay and
				// animations stop and the failure view stays hidden.
				updateListView(true);
			}

			@Override
			public void requestFailed(UrlRequest request, int statusCode,
					String errorString) {
				LogUtils.d("#### fetchFindMsgList requestFailed statusCode=%s",
						statusCode);
				isFetching = false;
				ViewUtils.showToast(
						getString(R.string.fetch_circle_find_failed_tip), 1);

				try {
					updateListView(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		urlRequest.start();
	}

	@Override
	public void onClick(View v) {
		// Only the retry button reloads, starting again from the first page with the overlay.
		if (v.equals(btnLoadAgain)) {
			mNextOffset = 0;
			fetchFindMsgList(mNextOffset, true);
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh restarts from offset 0 and relies on the list's own header instead of
		// the overlay.
		mNextOffset = 0;
		fetchFindMsgList(mNextOffset, false);
	}

	@Override
	public void onLoadMore() {
		// Continues from mNextOffset as set by the last successful response.
		fetchFindMsgList(mNextOffset, false);
	}

	/**
	 * Handles adapter callbacks for the row at position, with type choosing the action. Positions
	 * out of range and null rows are ignored. Types 1 and 4 only mark data changed, 0 and 2 open
	 * the post detail under request code 1112 (2 adds from_reply), 3 opens the more dialog, 5
	 * shows a toast, 6 opens the author's home under 1171, and 7 marks the author as followed.
	 */
	@Override
	public void onClickItemInMsgList(int position, int type) {
		if (LangUtils.isEmpty(mDatas) || position >= mDatas.size()) {
			return;
		}

		CardCircle uc = mDatas.get(position);
		if (uc == null) {
			return;
		}

		switch (type) {
		case 0: {
			LogUtils.d("#### onItemClick pos=%s, uc=%s", position, uc);

			if (uc != null) {
				Bundle bundle = new Bundle();
				bundle.putLong("unread_msg_id", uc.getCircleID());
				bundle.putInt("circle_reply_count", uc.getReplyNum());
				bundle.putInt("circle_like_count", uc.getLikeNum());

				// The detail screen's result comes back to onActivityResult under request code
				// 1112.
				JumpCenter.Jump2Activity(this, CircleActivity.class,
						1112, bundle);
			}
			break;
		}
		case 1:
			bDataChanged = true;
			break;
		case 2: {
			Bundle bundle = new Bundle();
			bundle.putLong("unread_msg_id", uc.getCircleID());
			bundle.putBoolean("from_reply", true);
			bundle.putInt("circle_reply_count", uc.getReplyNum());
			bundle.putInt("circle_like_count", uc.getLikeNum());

			JumpCenter.Jump2Activity(this, CircleActivity.class,
					1112, bundle);
			break;
		}
		case 3:
			showMoreDialog(uc);
			break;
		case 4:
			bDataChanged = true;
			break;
		case 5:
			ViewUtils.showToast(getString(R.string.circle_like_msg_missed), 1);
			break;
		case 6:
			Bundle userBundle = new Bundle();
			userBundle.putInt("current_user_id", uc.getUserID());
			JumpCenter.Jump2Activity(this, UserHomePageActivity.class,
					1171, userBundle);
			break;
		case 7:
			bDataChanged = true;
			if (LangUtils.isNotEmpty(mDatas)) {
				// Example: following user 7 on one row sets follow on every row whose userID is 7,
				// then rebinds the adapter.
				for (CardCircle cc : mDatas) {
					if (cc.getUserID() == uc.getUserID()) {
						cc.setFollow(true);
					}
				}

				mAdapter.setList(mDatas);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Bottom sheet with three actions that depend on authorship. For the author they are share and
	 * delete. For others they become invite/class and report, and the first button is hidden
	 * unless the post's message type is 0.
	 */
	private void showMoreDialog(final CardCircle uc) {
		final AlertDialog dlg = new AlertDialog.Builder(this,
				R.style.BkgAlphaBlackDialog).create();
		dlg.show();
		dlg.setCanceledOnTouchOutside(true);
		// The width is applied only when SysUtils.WIDTH is known to be positive; otherwise the
		// dialog keeps its default width.
		if (SysUtils.WIDTH > 0) {
			dlg.getWindow().setLayout(SysUtils.WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		Window window = dlg.getWindow();
		window.setContentView(R.layout.ui_circle_delete_layout);
		window.setGravity(Gravity.BOTTOM);

		TextView btnShareOrOrder = (TextView) window
				.findViewById(R.id.ui_circle_share);
		TextView delete = (TextView) window.findViewById(R.id.ui_circle_delete);
		TextView cancel = (TextView) window.findViewById(R.id.ui_circle_cancel);

		if (!uc.isAuthor()) {
			// 这不是我发布的动态
			delete.setText(getResources().getString(R.string.circle_report));
			btnShareOrOrder.setText(getResources().getString(
					R.string.circle_invite_go_gym));

			if (uc.getMsgType() != 0) {
				btnShareOrOrder.setVisibility(View.GONE);
			}
		}

		btnShareOrOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The author path overwrites the default share texts from initShare with this
				// post's texts, and they stay set for later shares.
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
					// 点击约课、上课
					if (uc.getMsgType() == 0
							&& LangUtils.isNotEmpty(uc.getClassID())) {
						Bundle bundle = new Bundle();
						bundle.putString(
								"single_card_class_id",
								uc.getClassID());
						Intent i = new Intent();
						i.setClass(CircleFindListActivity.this,
								ClassInfoActivity.class);
						i.putExtras(bundle);
						startActivity(i);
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
	 * Asks the server to delete the post. On success it shows a toast titled by message type (1, 0
	 * or 2; other types get an empty title) and notifies the session manager on the handler
	 * thread. The row is not removed from mDatas here. The failure toast uses the type 1 title for
	 * type 1 and the type 0 title for every other type.
	 */
	private void delMSG(final CardCircle uc) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("msg_id", uc.getCircleID());
		UrlRequest urlRequest = new UrlRequest("/xxquan/del_message",
				params);
		urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
			@Override
			public void requestFinished(UrlRequest request) {
				String title = "";
				if (uc.getMsgType() == 1) {
					title = getString(R.string.msg_title_punch);
				} else if (uc.getMsgType() == 0) {
					title = getString(R.string.msg_title_invite);
				} else if (uc.getMsgType() == 2) {
					title = getString(R.string.msg_title_new);
				}

				ViewUtils
						.showToast(
								getResources().getString(
										R.string.circle_del_msg_succ, title),
								Toast.LENGTH_SHORT);

				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						CardSessionManager sessionManager = CardSessionManager
								.getSessionManager();
						sessionManager.notifyCircleInfoChanged();
					}
				});
			}

			@Override
			public void requestFailed(UrlRequest request, int statusCode,
					String errorString) {
				String title = "";
				if (uc.getMsgType() == 1) {
					title = getString(R.string.msg_title_punch);
				} else {
					title = getString(R.string.msg_title_invite);
				}

				ViewUtils
						.showToast(
								getResources().getString(
										R.string.circle_del_msg_failed, title),
								Toast.LENGTH_SHORT);
			}
		});
		urlRequest.start();
	}

	/**
	 * The session's online state picks the toast: online shows the success text after 300 ms,
	 * offline shows the failure text at once.
	 */
	private void uploadReport() {
		CardSessionManager sessionManager = CardSessionManager
				.getSessionManager();
		if (sessionManager.isOnLine()) {
			ViewUtils.postDelayed(new Runnable() {
				@Override
				public void run() {
					ViewUtils.showToast(getResources().getString(
							R.string.circle_report_succ), Toast.LENGTH_SHORT);
				}
			}, 300);
		} else {
			ViewUtils.showToast(
					getResources().getString(R.string.circle_report_failed),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Sets default share texts that stay in use until the author path in showMoreDialog replaces
	 * them; Weibo takes title and description joined by a newline.
	 */
	private void initShare() {
		mShareHelper = new ShareHelper(this);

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
		String strPYQDesc = ViewUtils.getString(R.string.share_pyq_desc_default);
		String strPYQTitle = ViewUtils
				.getString(R.string.share_pyq_title_default);

		mShareHelper.setWxFriendShareDec(strWeiXinTitle, strWeiXinDesc);
		mShareHelper.setWxAllShareDec(strPYQTitle, strPYQDesc);
		mShareHelper.setQQShareDec(strQQTitle, strQQDesc);
		mShareHelper
				.setWeiboShareDec(strWeiboTitle + "\n" + strWeiboDesc);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A detail result patches one row only when circle_detail_changed is set; a user home
		// result with changes reloads the first page.
		if (requestCode == 1112) {
			if (data != null && data.getExtras() != null) {
				boolean dataChanged = data.getBooleanExtra(
						"circle_detail_changed", false);
				if (dataChanged) {
					CardCircle cc = (CardCircle) data
							.getSerializableExtra("circle_detail_data");
					boolean isDelete = data
							.getBooleanExtra(
									"circle_detail_deleted",
									false);

					LogUtils.d("2424 CircleFindListAct cc=%s; isDelete=%s", cc,
							isDelete);
					refreshListPartly(cc, isDelete);
					bDataChanged = true;
				}
			}
		} else if (requestCode == 1171) {
			if (data != null && data.getExtras() != null) {
				boolean dataChanged = data.getBooleanExtra(
						"user_home_data_changed",
						false);
				LogUtils.d(
						"2424 CircleFindListAct ACTIVITY_REQUEST_USER_HOME dataChanged=%s",
						dataChanged);
				if (dataChanged) {
					bDataChanged = true;
					mNextOffset = 0;
					fetchFindMsgList(mNextOffset, true);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives it. The list is wrapped in FindListData under the key onCreate reads.
		Intent i = new Intent();
		i.putExtra("circle_find_list_data_changed",
				bDataChanged);
		i.putExtra("circle_find_list_data",
				new CircleFragmentFind.FindListData(mDatas));
		i.putExtra("circle_find_has_more", bHasMore);
		i.putExtra("circle_find_index",
				lvFind.getFirstVisiblePosition());
		i.putExtra("circle_find_next_offset",
				mNextOffset);
		setResult(RESULT_OK, i);
		super.onBackPressed();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNetWorkChangedEventMainThread(NetWorkChangedEvent event) {
		// Only a switch to online mode reloads; other session modes are ignored.
		if (event.sessionMode == CardSessionManager.SessionMode.OnLine) {
			mNextOffset = 0;
			fetchFindMsgList(mNextOffset, true);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSessionChangedEventMainThread(SessionChangedEvent event) {
		// A session change reloads the first page with the overlay, unless a fetch is already
		// running, which only shows a toast.
		mNextOffset = 0;
		fetchFindMsgList(mNextOffset, true);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserInfoUpdatedEventMainThread(UserInfoUpdatedEvent event) {
		// Updated user info reloads from offset 0 in the same way, since rows carry per-user
		// follow state.
		mNextOffset = 0;
		fetchFindMsgList(mNextOffset, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the register call in onCreate so the bus stops delivering events to a
		// destroyed activity.
		EventBus.getDefault().unregister(this);
	}
}
