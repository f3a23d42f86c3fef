/*
 * Shows one circle message with its replies and the avatars of users who liked it, and lets the
 * user post replies. onCreate reads the message id and reply target from the intent, then
 * initCircleViews, initSettings and initData build the list and call fetchMsgDetails. When that
 * succeeds it starts fetchReply and fetchLikeAvatar, whose network callbacks post their UI work to
 * the handler thread. Replies go out through uploadReplys, from the publish button or from text
 * returned by UserCommentActivity, with replyTo and replyParent choosing what they answer.
 * bDataChanged collects whether anything shown changed, and onBackPressed hands it back to the
 * caller with the updated message.
 */
package com.dorbeza.activity.circle;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.activity.user.UserCommentActivity;
import com.dorbeza.adapter.AvatarGridAdapter;
import com.dorbeza.adapter.CircleCommentsAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.CardCircleComments;
import com.dorbeza.model.CardUser;
import com.dorbeza.utils.CircleDataSetItem;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.KeyboardLayout;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the list's pull listener (onRefresh and onLoadMore) and as the adapter's action listener
 * (onPublish), so taps inside list rows come back through onPublish.
 */
@SuppressLint("ResourceAsColor")
public class CircleActivity extends BaseActivity implements XListView.IXListViewListener,
        CircleCommentsAdapter.PublishCommentsListener {
    
    private XListView mListView;
    private CircleCommentsAdapter ccAdapter;
    private List<CardCircleComments> cccLists;
    /**
     * Reply offset sent to the server rather than a page index. 0 asks for the start, and after
     * each non-empty page it becomes the server's next_offset.
     */
    private int currentPage = 0;
    private TextView mPublishBtn;
    /**
     * User id the next reply is addressed to. It is 0 when replying to the message itself, as set
     * by tapping the edit box or by onPublish type 2.
     */
    private long replyTo = 0;
    /**
     * Id of the reply the next reply hangs under. It is 0 for a top-level reply.
     */
    private long replyParent = 0;
    /**
     * Request code for UserCommentActivity. onActivityResult only acts on results carrying this
     * code.
     */
    public static final int COMMENT_PAGE_CODE = 809;
    private CircleDataSetItem mSetItem;
    private FrameLayout editLayout;
    private LinearLayout loadFailedLayout;
    private Button loadBtn;
    private RelativeLayout deleteLayout;
    private KeyboardLayout mainView;
    /**
     * Counts passed in by the caller, -1 when absent. They are compared with the fetched avatar
     * and reply lists to decide bDataChanged.
     */
    private int likeNum;
    private int replyNum;
    /**
     * Message to show, from the intent's unread_msg_id. It is -1 when the intent does not carry
     * one.
     */
    private long mMsgID = -1;
    /**
     * Reply the user arrived for. Once it turns up in a loaded page, fetchReply aims the edit box
     * at its author.
     */
    private long mReplyID = -1;
    /**
     * Not typed into here: tapping it opens UserCommentActivity, whose result text is posted in
     * onActivityResult.
     */
    private TextView et;
    /**
     * True only after fetchMsgDetails returned a parsable message. Until then the ETWatcher keeps
     * the publish button unclickable.
     */
    private boolean hasMsg = false;
    private boolean fromReply = false;
    /**
     * Set by any reply, like, deletion, follow change or count mismatch. onBackPressed reports it
     * to the caller.
     */
    private boolean bDataChanged = false;
    private boolean isDeleted = false;
    private boolean isFollowed = false;
    /**
     * Set after the user's own reply succeeds, so later reloads stop re-aiming the reply at
     * mReplyID's author.
     */
    private boolean hasReplyed = false;
    int height = 0;
    boolean isLike = false;

    private static final String CIRCLE_MSG_ID = "msg_id";
    /**
     * Same request key as CIRCLE_MSG_ID; both send the message id as "msg_id".
     */
    private static final String CIRCLE_LIKE_MSG_ID = "msg_id";
    /**
     * Page size: each fetchReply asks for at most 10 replies.
     */
    private static final int CIRCLE_REPLY_NUM_LIMIT = 10;
    private static final String CIRCLE_REPLY_LIMIT_TITLE = "limit";
    private static final String CIRCLE_REPLY_OFFSET_TITLE = "offset";

    // --圈子消息相关-----------------------------
    private CardCircle mCardCircleData;
    /**
     * Follow state as first loaded. onBackPressed compares the current state against it to detect
     * a follow or unfollow.
     */
    private boolean bOriginFollowState = false;

    // --评论头像相关-----------------------------
    private AvatarGridAdapter mAvatarAdapter;
    private List<LikeAvatarData> mGridAvatars;

    /**
     * One liker shown in the avatar grid: id is the user id and logo the avatar URL. Both are
     * taken from the [id, url] pairs in fetchLikeAvatar.
     */
    public static class LikeAvatarData {
        public int id;
        public String logo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Stored as an int extra and widened to the long field. It is the initial reply target
            // when nothing else overrides it.
            replyTo = bundle.getInt("current_user_id", 0);
            mMsgID = bundle.getLong("unread_msg_id", -1);
            // Read as an int and widened to long. The default of -1 means there is no reply to
            // jump to.
            mReplyID = bundle.getInt("unread_reply_id", -1);
            fromReply = bundle.getBoolean("from_reply", false);
            // Starts replies under the unread reply so that answering it nests correctly, even
            // before fetchReply finds its author.
            replyParent = mReplyID;
            likeNum = bundle.getInt("circle_like_count", -1);
            replyNum = bundle.getInt("circle_reply_count", -1);
        }
        initCircleViews();
        // mCardCircleData is filled only by the detail request's callback. Otherwise the id from
        // the intent is marked as read.
        if (mCardCircleData != null) {
            CardDataManager.markCircleMsgHasRead(mCardCircleData.getCircleID());
        } else {
            CardDataManager.markCircleMsgHasRead(mMsgID);
        }
    }

    @SuppressLint("NewApi")
    private void setDelLayout(boolean noMsg) {
        // noMsg true swaps the list for the "deleted" placeholder on a white background. False
        // restores the list on the gray background.
        if (noMsg) {
            deleteLayout.setVisibility(View.VISIBLE);
            // Places the placeholder a fifth of the way down the screen using integer math. For
            // example, a HEIGHT of 1920 gives 384.
            deleteLayout.setY(SysUtils.HEIGHT * 1 / 5);
            mainView.setBackgroundResource(R.color.white);
            mListView.setVisibility(View.GONE);
        } else {
            deleteLayout.setVisibility(View.GONE);
            mainView.setBackgroundResource(R.color.gray_pressed);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    private void initCircleViews() {
        setTitle(getString(R.string.circle_title), true);
        mListView = (XListView) ViewUtils.find(this, R.id.comments_coments_list);
        mPublishBtn = (TextView) ViewUtils.find(this, R.id.comments_publish_btn);
        et = (TextView) ViewUtils.find(this, R.id.comments_publish_edit);
        editLayout = (FrameLayout) ViewUtils.find(this, R.id.comments_publish_layout);
        mainView = (KeyboardLayout) ViewUtils.find(this, R.id.keyboardLayout1);
        deleteLayout = (RelativeLayout) ViewUtils.find(this, R.id.comments_has_deleted_layout);
        loadFailedLayout = (LinearLayout) ViewUtils.find(this, R.id.layout_load_failed);
        loadBtn = (Button) ViewUtils.find(loadFailedLayout, R.id.btn_load_again);

        // All three views share this activity as listener, and onClick tells them apart by
        // reference.
        mPublishBtn.setOnClickListener(this);
        loadBtn.setOnClickListener(this);
        et.setOnClickListener(this);
        initSettings();
    }

    private void initSettings() {
        // Keeps the reply bar drawn above the list inside their shared parent.
        editLayout.bringToFront();
        // Arriving from a reply notification opens the editor at once. Its text is only sent from
        // onActivityResult if the message has loaded by then.
        if (fromReply) {
            startActivity(UserCommentActivity.class, COMMENT_PAGE_CODE);
        }
        initData();
    }

    /**
     * The message has not been fetched yet here, so the adapter and mSetItem start empty.
     * fetchMsgDetails and fetchLikeAvatar fill them in through setCardCircle and setAvatarAdapter.
     */
    private void initData() {
        cccLists = new ArrayList<CardCircleComments>();
        ccAdapter = new CircleCommentsAdapter(this, cccLists, mCardCircleData);
        mListView.setAdapter(ccAdapter);
        ccAdapter.setListener(this);
        mSetItem = new CircleDataSetItem(mCardCircleData, mAvatarAdapter);
        ccAdapter.setCardCircle(mSetItem);
        mListView.setOnItemClickListener(new ItemClickListener());
        // Load-more stays off until a reply page reports has_more == 1, while pull-to-refresh is
        // always available.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);
        mGridAvatars = new ArrayList<LikeAvatarData>();
        mAvatarAdapter = new AvatarGridAdapter(this, mGridAvatars);
        fetchMsgDetails();
    }

    private static final String CIRCLE_MSG_DETAIL_URL = "/xxquan/message";

    /**
     * Loads the message by mMsgID behind a loading dialog. A null body or missing message shows
     * the deleted placeholder, and a failed request shows the retry layout.
     */
    private void fetchMsgDetails() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(CIRCLE_MSG_ID, mMsgID);
        UrlRequest r = new UrlRequest(CIRCLE_MSG_DETAIL_URL, params);
        LogUtils.d("2626 fetchMsgDetails url=%s", new Object[] { r.getUrl() });
        showLoadingDialog();
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(final UrlRequest request) {
                JSONObject data = request.getJsonData();

                // A response with no JSON body is treated as the message being gone.
                if (data == null) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            setDelLayout(true);
                        }
                    });
                } else {
                    JSONObject msg = WebUtils.getJsonObject(data, "msg");
                    // is_followed is read before parsing and kept twice: as the baseline in
                    // bOriginFollowState and as the message's live state.
                    isFollowed = WebUtils.getJsonBoolean(msg, "is_followed", false);
                    mCardCircleData = CardCircle.fromJson(msg);
                    bOriginFollowState = isFollowed;
                    if (mCardCircleData != null) {
                        mCardCircleData.setFollow(isFollowed);
                    }

                    // Replies and likers are fetched only once a message exists, since both
                    // requests need its circle id.
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            loadFailedLayout.setVisibility(View.GONE);
                            mListView.setVisibility(View.VISIBLE);
                            if (mCardCircleData == null) {
                                hasMsg = false;
                                setDelLayout(true);
                            } else {
                                hasMsg = true;
                                setDelLayout(false);
                                mSetItem.setCardCircle(mCardCircleData);
                                ccAdapter.setCardCircle(mSetItem);
                                fetchReply();
                                fetchLikeAvatar();

                            }
                        }
                    });
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String erroString) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        ViewUtils.showToast(getString(R.string.circle_net_failed), Toast.LENGTH_SHORT);
                        // The retry button in this layout calls fetchMsgDetails again through
                        // onClick.
                        loadFailedLayout.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    }

                });

            }
        });
        r.start();
    }

    private static final String CIRCLE_REPLY_URL = "/xxquan/replys";
    /**
     * Guards against double posting. It is set in uploadReplys and cleared in that request's
     * callbacks, hence volatile.
     */
    private volatile boolean isReplyUploading = false;

    /**
     * Requests up to 10 replies starting at currentPage, then updates load-more, the list and the
     * reply target in three posted steps.
     */
    private void fetchReply() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(CIRCLE_MSG_ID, mCardCircleData.getCircleID());
        params.put(CIRCLE_REPLY_LIMIT_TITLE, CIRCLE_REPLY_NUM_LIMIT);
        params.put(CIRCLE_REPLY_OFFSET_TITLE, currentPage);
        UrlRequest r = new UrlRequest(CIRCLE_REPLY_URL, params);
        r.setDelegate(new UrlRequest.RequestDelegate() {

            @Override
            public void requestFinished(final UrlRequest request) {

                JSONObject data = request.getJsonData();
                final int total = WebUtils.getJsonInt(data, "total", 0);
                // Missing fields fall back to defaults. With has_more absent (-1), load-more is
                // disabled.
                final int hasMore = WebUtils.getJsonInt(data, "has_more", -1);
                final int nextOffset = WebUtils.getJsonInt(data, "next_offset", -1);
                final JSONArray array = WebUtils.getJsonArray(data, "replys");

                ViewUtils.runInHandlerThread(new Runnable() {

                    @Override
                    public void run() {
                        if (hasMore == 1) {
                            mListView.setPullLoadEnable(true);
                        } else {
                            mListView.setPullLoadEnable(false);
                        }
                    }
                });

                ViewUtils.runInHandlerThread(new Runnable() {

                    @Override
                    public void run() {
                // An empty page leaves both the list and the offset untouched. At offset 0 the
                // list is cleared first, so a refresh replaces rather than duplicates. For
                // example, offset 0 returns 10 replies with next_offset 10, and the next
                // onLoadMore sends offset 10 and appends.
                if (array.size() > 0) {
                    if (currentPage == 0) {
                        cccLists.clear();
                    }

                    currentPage = nextOffset;
                    for (int index = 0; index < array.size(); index++) {
                        JSONObject j = (JSONObject) array.get(index);
                        CardCircleComments mCardCircleComments = CardCircleComments.fromJson(j);
                        cccLists.add(mCardCircleComments);
                    }
                }
                    }
                });
                // Posted after the runnable that fills cccLists, so when the posts run in order
                // the adapter gets the updated list.
                ViewUtils.runInHandlerThread(new Runnable() {

                    @Override
                    public void run() {
                        // A loaded count that differs from the caller's replyNum means the
                        // caller's summary is stale. Note that replyNum is -1 when it was not
                        // passed.
                        if (cccLists.size() != replyNum) {
                            bDataChanged = true;
                        }
                        ccAdapter.setTotalNum(total);
                        ccAdapter.setData(cccLists);
                        ccAdapter.setReplyFinish(true);
                        mListView.stopLoadMore();
                        mListView.stopRefresh();

                        // Until the user has replied, this searches the loaded pages for the
                        // unread reply and, if found, shows "reply to <name>" and targets its
                        // author under that reply. If it is not in the loaded pages, the targets
                        // keep their earlier values.
                        if (mReplyID != -1l && !hasReplyed) {
                            for (CardCircleComments m : cccLists) {
                                if (m.getCircleID() == mReplyID) {
                                    et.setHint(String.format(getResources().getString(R.string.circle_reply_who),
                                            m.getName()));
                                    replyTo = m.getUserID();
                                    replyParent = mReplyID;
                                    break;
                                }
                            }
                        }
                    }
                });
            }

            // On failure the current list is kept and only the refresh and load-more indicators
            // are stopped.
            @Override
            public void requestFailed(UrlRequest request, int statusCode, String erroString) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.showToast(getString(R.string.circle_net_failed), Toast.LENGTH_SHORT);
                        ccAdapter.setReplyFinish(true);
                        ccAdapter.setData(cccLists);
                        mListView.stopLoadMore();
                        mListView.stopRefresh();
                    }
                });
            }
        });
        r.start();
    }

    private static final String CIRCLE_LIKE_AVATAR_URL = "/xxquan/like_users";

    /**
     * Marks likes as loading, then rebuilds the avatar list from the like_users response.
     */
    private void fetchLikeAvatar() {
        ccAdapter.setLikeFinish(false);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(CIRCLE_LIKE_MSG_ID, mCardCircleData.getCircleID());
        UrlRequest r = new UrlRequest(CIRCLE_LIKE_AVATAR_URL, params);
        LogUtils.d("241 fetchLikeAvatar url=%s", r.getUrl());
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(final UrlRequest request) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                // The list is rebuilt from scratch each time. Each element is a two-item array:
                // index 0 is the user id and index 1 is the avatar URL.
                mGridAvatars.clear();
                JSONArray data = request.getJsonArrayData();

                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        JSONArray jo = (JSONArray) data.get(i);
                        String avatarUrl = jo.getString(1);
                        int userId = jo.getIntValue(0);
                        LikeAvatarData likeAvatarData = new LikeAvatarData();
                        likeAvatarData.id = userId;
                        likeAvatarData.logo = avatarUrl;
                        mGridAvatars.add(likeAvatarData);
                    }

                }
                    }
                });
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        // Like this, a liker count that differs from the caller's likeNum marks
                        // the data as changed.
                        if (mGridAvatars.size() != likeNum) {
                            bDataChanged = true;
                        }
                        mAvatarAdapter.setDatas(mGridAvatars);
                        mSetItem.setAvatarAdapter(mAvatarAdapter);
                        ccAdapter.setLikeFinish(true);
                        ccAdapter.setCardCircle(mSetItem);
                    }
                });
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String erroString) {
                ViewUtils.showToast(getString(R.string.circle_net_failed_pull_avatar), Toast.LENGTH_SHORT);
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the previous avatars stay and only the loading flag is
                        // cleared.
                        ccAdapter.setLikeFinish(true);
                    }
                });
            }
        });
        r.start();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * id is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v == mPublishBtn) {
            // A user without a nickname must set one first. The dialog's success path then posts
            // the pending text from et itself.
            if (LangUtils.isEmpty(CardManager.getCardUser().getNickname())) {
                showUserNameDialog();
            } else {
                String reply = et.getText().toString().trim();
                if (!LangUtils.isEmpty(reply)) {
                    uploadReplys(mCardCircleData.getCircleID(), reply, replyTo, replyParent);
                } else {
                    ViewUtils.showToast(getString(R.string.circle_publish_empty_warning), Toast.LENGTH_SHORT);
                }
            }
        } else if (v == loadBtn) {
            fetchMsgDetails();
        } else if (v == et) {
            // Tapping the edit box resets the targets, so the comment goes to the message itself
            // rather than to a reply.
            replyTo = 0;
            replyParent = 0;
            startActivity(UserCommentActivity.class, COMMENT_PAGE_CODE);
        }
    }

    CardUser mCardUser = null;

    private void showUserNameDialog() {
        // Prefers the locally saved user JSON, falling back to CardManager's user when nothing is
        // stored or it does not parse.
        String localString = IOUtils.getPreferenceValue("card_user_json_data");
        if (LangUtils.isNotEmpty(localString)) {
            JSONObject data = WebUtils.parseJsonObject(localString);
            mCardUser = CardUser.getCardUserByJson(data);
        }
        if (mCardUser == null) {
            mCardUser = CardManager.getCardUser();
        }
        LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.usr_info_name_edit, null);
        final EditText e = (EditText) layout.findViewById(R.id.usr_name_edit);
        e.setText(mCardUser.getNickname() == null ? "" : mCardUser.getNickname());
        e.requestFocus();
        // Moves the cursor to the end of the prefilled nickname.
        int pos = e.getText().length();
        e.setSelection(pos);
        final CustomDialog.Builder b = new CustomDialog.Builder(this);

        b.setTitle(R.string.circle_usr_info_change_reply_name).setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String tmpStr = e.getText().toString();
                        // An empty or unchanged name returns before the upload and before
                        // b.dismiss() are reached.
                        if (LangUtils.isEmpty(tmpStr)) {
                            ViewUtils.showToast(getString(R.string.usr_info_change_name_empty_tip), 1);
                            return;
                        } else if (tmpStr.equals(mCardUser.getNickname())) {

                            return;
                        }
                        // 昵称过长时只保留前15个字符
                        if (tmpStr.length() > 15) {
                            // Longer names are cut to 15 characters. For example, a 20-character
                            // name keeps characters 0 to 14 and a toast is shown.
                            tmpStr = tmpStr.substring(0, 15);
                            ViewUtils.showToast(getString(R.string.usr_info_change_name_tip), 1);
                        }
                        final String nicknameTemp = tmpStr;
                        // Passing -1 for age and sex makes uploadUserInfo leave out those fields,
                        // so only the nickname is sent.
                        uploadUserInfo(-1, -1, tmpStr, new UrlRequest.RequestDelegate() {

                            @Override
                            public void requestFinished(UrlRequest request) {
                                ViewUtils.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success the nickname is saved locally and the session
                                        // refreshed, then the text waiting in et is posted as the
                                        // reply.
                                        mCardUser.setNickname(nicknameTemp);
                                        mCardUser.saveJsonData();
                                        CardSessionManager.getSessionManager().getLocalUserInfo();
                                        CardSessionManager.getSessionManager().updateUserInfo();
                                        String reply = et.getText().toString().trim();
                                        if (!LangUtils.isEmpty(reply)) {
                                            uploadReplys(mCardCircleData.getCircleID(), reply, replyTo, replyParent);
                                        } else {
                                            ViewUtils.showToast(getString(R.string.circle_publish_empty_warning),
                                                    Toast.LENGTH_SHORT);
                                        }
                                    }
                                });

                                ViewUtils.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoadingDialog();
                                    }
                                });
                            }

                            @Override
                            public void requestFailed(UrlRequest request, int statusCode, String erroString) {
                                ViewUtils.showToast(getString(R.string.upload_nickname_failed), 1);
                                ViewUtils.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoadingDialog();
                                    }
                                });
                            }
                        });
                        // The dialog closes as soon as the upload starts. The loading dialog shown
                        // by uploadUserInfo covers the wait.
                        b.dismiss();
                    }
                });
        b.setView(layout);
        b.show();

    }

    /**
     * Negative ageType or sexType leaves that field out. When mCardUser is null nothing is sent
     * and no loading dialog is shown, so the delegate never runs.
     */
    private void uploadUserInfo(int ageType, int sexType, String nickname, UrlRequest.RequestDelegate rd) {
        if (mCardUser == null) {
            return;
        }

        UrlRequest r = new UrlRequest("client/update_user_info");
        if (ageType >= 0) {
            r.addPostParam("age", LangUtils.parseString(ageType));
        }
        if (sexType >= 0) {
            r.addPostParam("sex", LangUtils.parseString(sexType));
        }
        r.addPostParam("nickname", nickname);
        LogUtils.d("#### uploadUserInfo url=%s", r.getUrl());
        showLoadingDialog();
        r.setDelegate(rd);
        r.startImmediate();
    }

    private static final String CIRCLE_REPLY_CIRCLE_UPLOAD_URL = "/xxquan/reply";

    /**
     * Only one upload can run at a time: a second call during an upload just shows a toast.
     */
    private void uploadReplys(long msgID, String reply, long replyTo, long replyParent) {
        if (isReplyUploading) {
            ViewUtils.showToast(getString(R.string.circle_reply_upload_again_warning), Toast.LENGTH_SHORT);
            return;
        }
        UrlRequest r = new UrlRequest(CIRCLE_REPLY_CIRCLE_UPLOAD_URL);
        r.addPostParam(CIRCLE_MSG_ID, msgID);
        r.addPostParam("content", reply);
        r.addPostParam("reply_to", replyTo);
        r.addPostParam("reply_parent", replyParent);
        isReplyUploading = true;
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, int statusCode, String erroString) {
                isReplyUploading = false;
                ViewUtils.showToast(getString(R.string.circle_net_failed), Toast.LENGTH_SHORT);
            }

            @Override
            public void requestFinished(UrlRequest request) {
                // A reply id of -1 is taken to mean the message no longer exists, so the
                // placeholder is shown. Otherwise the local reply count goes up by one and the
                // replies reload from offset 0 so the new reply appears.
                final int replyID = request.getJsonInt();
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (replyID == -1) {
                            setDelLayout(true);
                        } else {
                            setDelLayout(false);
                            mCardCircleData.setReplyNum(mCardCircleData.getReplyNum() + 1);
                            mSetItem.setCardCircle(mCardCircleData);
                            ccAdapter.setCardCircle(mSetItem);
                            currentPage = 0;
                            // Locks the reply target so the reload does not re-aim it at
                            // mReplyID's author.
                            hasReplyed = true;
                            fetchReply();
                        }
                        // Either outcome changes what the caller shows, so both mark the data as
                        // changed.
                        bDataChanged = true;
                    }
                });
                // Cleared right after the UI work is posted, so a new upload may start before that
                // work runs.
                isReplyUploading = false;
            }
        });
        r.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The comment is sent with whatever replyTo and replyParent were set before the editor was
        // opened: by tapping the edit box, by tapping a row, or by onPublish.
        if (resultCode == RESULT_OK && requestCode == COMMENT_PAGE_CODE) {
            String comment = "";
            if (data != null) {
                comment = data.getStringExtra("user_comment");
            }
            // A result that arrives before the message has loaded is dropped, because the circle
            // id is needed.
            if (!LangUtils.isEmpty(comment) && mCardCircleData != null) {
                LogUtils.e("user comment = " + comment);
                uploadReplys(mCardCircleData.getCircleID(), comment, replyTo, replyParent);
            }
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {

        @SuppressLint("NewApi")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The first two positions start no reply. A position p maps to adapter item p-1, so
            // tapping position 3 answers item 2.
            if (position == 0 || position == 1) {
                return;
            } else {
                CardCircleComments ccc = ccAdapter.getItem(position - 1);
                // Targets the row's author, nested under that row's reply id.
                replyTo = ccc.getUserID();
                replyParent = ccc.getCircleID();
                startActivity(UserCommentActivity.class, COMMENT_PAGE_CODE);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Resetting the offset makes fetchReply clear the list before adding the first page.
        currentPage = 0;
        fetchReply();
    }

    @Override
    public void onLoadMore() {
        // Continues from the next_offset stored by the previous page.
        fetchReply();
    }

    /**
     * Enables the publish button only when there is text and a loaded message, and warns once the
     * text reaches 500 characters.
     */
    private class ETWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s != null && s.length() > 0 && hasMsg) {
                mPublishBtn.setTextColor(getResources().getColor(R.color.btn_circle_publish));
                mPublishBtn.setClickable(true);
                if (s.length() >= 500) {
                    ViewUtils.showToast(getString(R.string.comments_500_beyond_warning), Toast.LENGTH_SHORT);
                }
            } else {
                mPublishBtn.setTextColor(getResources().getColor(R.color.edit_hint_gray));
                mPublishBtn.setClickable(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Adapter actions by type code: 1 like, 2 comment on the message, 4 message deleted, 5 show
     * the placeholder, 6 open the author's page. Other codes are ignored.
     */
    @Override
    public void onPublish(int type) {
        switch (type) {
            case 1:
                // like
                fetchLikeAvatar();
                bDataChanged = true;
                break;
            case 2:
                // comment on the message itself
                replyParent = 0;
                replyTo =0;
                startActivity(UserCommentActivity.class, COMMENT_PAGE_CODE);

                break;
            case 4:
                // message deleted
                bDataChanged = true;
                isDeleted = true;

                // Leaves right away so onBackPressed returns the deleted flag to the caller.
                onBackPressed();

                break;
            case 5:
                // Only switches to the placeholder and does not mark the data as changed, unlike
                // type 4.
                setDelLayout(true);
                break;
            case 6:
                // open the author's home page
                Bundle bundle = new Bundle();
                bundle.putInt("current_user_id", mCardCircleData.getUserID());
                JumpCenter.Jump2Activity(this, UserHomePageActivity.class, 1171, bundle);
                break;
            default:
                break;
        }
    }

    /**
     * Always returns RESULT_OK. The updated message and the deleted flag are attached only when
     * something changed, including a follow state that differs from the one first loaded.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        if (mCardCircleData!=null&&mCardCircleData.isFollowed() != bOriginFollowState) {
            bDataChanged = true;
        }
        i.putExtra("circle_detail_changed", bDataChanged);
        if (bDataChanged) {
            i.putExtra("circle_detail_data", mCardCircleData);
            i.putExtra("circle_detail_deleted", isDeleted);
        }
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

}
