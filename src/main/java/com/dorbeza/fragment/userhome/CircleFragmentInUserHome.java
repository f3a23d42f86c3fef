/*
 * Shows the circle messages of the user whose home page hosts this fragment, in a paged
 * pull-to-refresh list, and fetches them one of two ways: the signed-in user's own messages
 * through a direct my_messages request, and anyone else's through CardDataManager. Both paths
 * share mDatas and mNextOffset: a reply that arrives while the offset is 0 replaces the list, a
 * later one appends to it, and updateListView then syncs the adapter and the loading, empty and
 * failed overlays. The host activity must be a UserHomePageActivity, which supplies the user ID
 * and isMe flag during view creation and receives data-changed notices. Taps coming back from the
 * adapter open message details, the avatar viewer, or a bottom sheet for sharing, deleting or
 * reporting.
 */
package com.dorbeza.fragment.userhome;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.dorbeza.activity.PhotoViewPagerActivity;
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.activity.circle.CircleActivity;
import com.dorbeza.adapter.CircleMineMsgListAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardCircle;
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

public class CircleFragmentInUserHome extends BaseFragment implements View.OnClickListener, XListView.IXListViewListener, CircleMineMsgListAdapter.CircleMsgListListener {

    /**
     * Page size sent with every fetch from either path; for example, a first page asks for items
     * starting at offset 0, 10 at a time.
     */
    private static final int                LIMIT         = 10;

    private View                            layoutContent;
    private XListView                       lvMine;

    private TextView                        tvEmpty;
    private RelativeLayout                  layoutLoading;
    private RelativeLayout                  layoutEmpty;
    private LinearLayout                    layoutLoadFailed;
    private Button                          btnLoadAgain;

    private CircleMineMsgListAdapter        mAdapter;

    /**
     * Messages currently backing the adapter. Both fetch paths fill it, refreshListPartly edits it
     * in place, and the whole list is handed to the adapter after each change.
     */
    private List<CardCircle>                mDatas        = new ArrayList<CardCircle>();

    /**
     * Offset for the next onLoadMore request. A value of 0 makes the next reply count as a first
     * page, which clears mDatas before adding, so every refresh path resets it before fetching.
     */
    private volatile int                    mNextOffset   = 0;
    /**
     * True while a my_messages request is outstanding; fetchMineMsgList does nothing while it is
     * set, and both request callbacks clear it.
     */
    private volatile boolean                isFetchingMine = false;
    /**
     * Together with mFetchingUserID this guards the other-user path: a new request starts unless
     * one is already running for the same user ID, and a reply whose user ID no longer matches is
     * dropped.
     */
    private volatile boolean                isFetchingOther = false;
    private volatile int                    mFetchingUserID = -1;

    /**
     * Created in initShare with default texts; the author's share action overwrites them with the
     * chosen message's own titles, descriptions and URLs.
     */
    private ShareHelper                     mShareHelper;

    // 用于判断目前显示的用户是否是自己，以区别用不同方式获取数据。
    private int                             mUserID       = -1;
    /**
     * Read again inside the callbacks, so a reply from the path that no longer matches the shown
     * user is dropped.
     */
    private volatile boolean                isMe          = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d("2424 CircleFragmentMine onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        layoutContent = inflater.inflate(R.layout.circle_fragment_in_user_home, container, false);
        // initUI must run after inflation, since it looks up its views in layoutContent, and it
        // ends by starting the first fetch.
        initUI();
        initShare();
        return layoutContent;
    }

    private void initUI() {
        lvMine = (XListView) layoutContent.findViewById(R.id.id_stickynavlayout_innerscrollview);
        // Pull-to-load stays off until a reply reports that more data exists.
        lvMine.setPullLoadEnable(false);
        layoutEmpty = (RelativeLayout) layoutContent.findViewById(R.id.layout_empty);
        layoutLoading = (RelativeLayout) layoutContent.findViewById(R.id.layout_loading);
        // Registering even a null listener makes the overlay clickable, so taps while loading are
        // consumed instead of reaching the list beneath.
        layoutLoading.setOnClickListener(null);

        layoutLoadFailed = (LinearLayout) layoutContent.findViewById(R.id.layout_load_failed);
        // Taps on the failed layout reach onClick, which only reloads for btnLoadAgain, so the
        // rest of that layout just absorbs them.
        layoutLoadFailed.setOnClickListener(this);
        btnLoadAgain = (Button) layoutContent.findViewById(R.id.btn_load_again);
        btnLoadAgain.setOnClickListener(this);

        tvEmpty = (TextView) layoutContent.findViewById(R.id.tv_empty);
        String msgPre = getActivity().getString(R.string.circle_mine_empty_click_pre);
        String msgkey = getActivity().getString(R.string.circle_mine_empty_click_key);
        String msgSuffix = getActivity().getString(R.string.circle_mine_empty_click_suffix);
        String msg = msgPre + msgkey + msgSuffix;
        SpannableString ss = new SpannableString(msg);
        // The clickable span covers only the key part. For example, with a 5-character prefix and
        // a 3-character key it runs from index 5 up to, but not including, 8.
        int index = msgPre.length();
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Opens MainActivity with a flag telling it the launch came from the user home
                // page.
                Intent intent = new Intent();
                intent.putExtra("is_from_user_home_activity", true);
                intent.setClass(getActivity(), MainActivity.class);
                getActivity().startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link opaque black with no underline, so it reads like the rest of the
                // sentence instead of using the default link style.
                ds.setColor(0xFF000000);
                ds.setUnderlineText(false);
            }
        }, index, index + msgkey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvEmpty.setText(ss);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        tvEmpty.setMovementMethod(LinkMovementMethod.getInstance());
        lvMine.setXListViewListener(this);
        mAdapter = new CircleMineMsgListAdapter(getActivity());
        lvMine.setAdapter(mAdapter);
        mAdapter.setCircleMsgListener(this);
        // Reads the shown user and the isMe flag from the host, which must be a
        // UserHomePageActivity or the cast throws.
        updateUserID(((UserHomePageActivity) getActivity()).getUserID(), ((UserHomePageActivity) getActivity()).isMe());
    }

    /**
     * Stores the user and the mode, then reloads from the first page. It is called from initUI and
     * can be called again when the shown user changes.
     */
    public void updateUserID(int userID, boolean isMe) {
        mUserID = userID;
        this.isMe = isMe;

        // For another user the empty message becomes plain text, replacing the clickable prompt
        // that is set up in initUI.
        if (!isMe) tvEmpty.setText(R.string.circle_mine_empty_not_me);

        refreshList();
    }

    public void refreshList() {
        // Does nothing before initUI has found the list, because the fetch methods touch its
        // views.
        if (lvMine != null) {
            mNextOffset = 0;
            LogUtils.d("2424 refreshList isMe=%s; mUserID=%s", isMe, mUserID);
            if (isMe) {
                fetchMineMsgList(0, true);
            } else {
                fetchCircleMsgsList(0, true);
            }
        }
    }

    /**
     * Applies a change made elsewhere to one message without refetching. It finds the entry with
     * the same circle ID and removes it on delete; otherwise it copies the follow flag, like
     * count, like flag and reply count.
     */
    public void refreshListPartly(CardCircle cc, boolean isDelete) {

        boolean isFollowStateChanged = false;
        if (LangUtils.isNotEmpty(mDatas) && cc != null) {
            for (Iterator<CardCircle> iterator = mDatas.iterator(); iterator.hasNext();) {
                CardCircle data = iterator.next();

                if (data.getCircleID() == cc.getCircleID()) {

                    if (isDelete) {
                        iterator.remove();
                    } else {

                        LogUtils.d("2424 cc.isFollowed()=%s; cc.getLikeNum()=%s; cc.isLike()=%s; cc.getReplyNum()=%s", cc.isFollowed(), cc.getLikeNum(), cc.isLike(), cc.getReplyNum());
                        if (cc.isFollowed() != data.isFollowed()) {
                            isFollowStateChanged = true;
                        }
                        data.setFollow(cc.isFollowed());
                        data.setLikeNum(cc.getLikeNum());
                        data.setLike(cc.isLike());
                        data.setReplyNum(cc.getReplyNum());
                    }
                    break;
                }
            }

            // Follow belongs to the author, so a change is copied to every loaded message with the
            // same user ID. For example, unfollowing from one post clears the flag on that user's
            // other posts too.
            if (isFollowStateChanged) {
                for (Iterator<CardCircle> iterator = mDatas.iterator(); iterator.hasNext();) {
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
            // With nothing loaded, or no message given, it falls back to a full reload.
            refreshList();
        }
    }

    /**
     * 更新listview。
     * 
     * @param bSuccess
     *            true：成功；否则失败。
     */
    private void updateListView(final boolean bSuccess) {
        // All overlay and list changes happen inside the posted Runnable. On success the failed
        // overlay hides and the empty overlay shows only if mDatas ended up empty; on failure the
        // adapter keeps its previous contents.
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
                } else {
                    layoutLoadFailed.setVisibility(View.VISIBLE);
                }
                // Both outcomes hide the loading overlay and end the list's refresh and load-more
                // indicators, so a pull gesture does not keep spinning.
                layoutLoading.setVisibility(View.GONE);

                lvMine.stopLoadMore();
                lvMine.stopRefresh();
            }
        });
    }

    // 获取别的用户的动态。
    private void fetchCircleMsgsList(int nextOffset, final boolean bShowLoading) {
        // With no valid user ID yet, it reports failure at once without sending a request.
        if (mUserID < 0) {
            updateListView(false);
        } else if ((!isFetchingOther || mFetchingUserID != mUserID) && layoutLoading != null) {

            if (bShowLoading && layoutLoading.getVisibility() != View.VISIBLE) {
                layoutLoading.setVisibility(View.VISIBLE);
            }
            layoutLoadFailed.setVisibility(View.GONE);
            
            isFetchingOther = true;
            mFetchingUserID = mUserID;
            // Captured so the callback can tell whether it still belongs to the latest request.
            final int requestUserID = mUserID;
            CardDataManager.fetchCircleMsgsList(requestUserID, nextOffset, LIMIT, new CardDataManager.DataResultListener() {

                @Override
                public void onFinish(boolean ret, Object... params) {
                    // A newer request for a different user has replaced this one and now owns the
                    // flags, so this reply changes nothing.
                    if (requestUserID != mFetchingUserID) {
                        return;
                    }
                    isFetchingOther = false;
                    // If the page switched to the owner's view in the meantime, the result is
                    // dropped, although the busy flag is already cleared.
                    if (!isMe) {
                        // A success needs at least three params: the message list, the has-more
                        // flag and the next offset.
                        if (ret && params.length > 2) {
                            final boolean bHasMore = (boolean) params[1];
                            // isAdded guards each UI step, because the reply may arrive after the
                            // fragment has left its activity, when getString and the views are no
                            // longer usable.
                            if (CircleFragmentInUserHome.this.isAdded()) {
                                ViewUtils.runInHandlerThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        lvMine.setPullLoadEnable(bHasMore);
                                    }
                                });
                            }
                            List<CardCircle> msgs = (List<CardCircle>) params[0];

                            // A first page replaces the list instead of appending to it.
                            if (mNextOffset == 0) {
                                mDatas.clear();
                            }
                            // For example, has-more with params[2] equal to 20 makes the next
                            // load-more ask from offset 20. Without more, the offset returns to 0
                            // and pull-to-load was turned off just above.
                            if (bHasMore) {
                                mNextOffset = (int) params[2];
                            } else {
                                mNextOffset = 0;
                            }
                            mDatas.addAll(msgs);

                            if (CircleFragmentInUserHome.this.isAdded()) {
                                updateListView(true);
                            }
                        } else if (CircleFragmentInUserHome.this.isAdded()) {
                            ViewUtils.showToast(getString(R.string.fetch_user_home_photo_find_failed_tip), Toast.LENGTH_LONG);
                            updateListView(false);
                        }
                    }
                }
            });
        }
    }

    // 用于获取我的动态。
    private void fetchMineMsgList(int nextOffset, final boolean bShowLoading) {

        // Unlike the other-user path, one flag blocks every second request, so a load-more sent
        // while a refresh is running is ignored.
        if (!isFetchingMine && layoutLoading != null) {

            if (bShowLoading && layoutLoading.getVisibility() != View.VISIBLE) {
                layoutLoading.setVisibility(View.VISIBLE);
            }
            layoutLoadFailed.setVisibility(View.GONE);

            HashMap<String, Object> params = new HashMap<String, Object>();
            // The request uses the argument, not mNextOffset, although every caller passes either
            // 0 or mNextOffset.
            params.put("offset", nextOffset);
            params.put("limit", LIMIT);
            UrlRequest r = new UrlRequest("xxquan/my_messages", params);

            LogUtils.d("2626 fetchMineMsgList url=%s", r.getUrl());
            isFetchingMine = true;
            r.setDelegate(new UrlRequest.RequestDelegate() {

                @Override
                public void requestFinished(UrlRequest request) {

                    isFetchingMine = false;
                    if (isMe) {
                        JSONObject data = request.getJsonData();
                        // A missing or empty body counts as a failure.
                        if (data != null && data.size() > 0) {
                            boolean bHasMore;
                            // Only has_more equal to 1 means more pages; 0 or a missing key marks
                            // the last page.
                            if (WebUtils.getJsonInt(data, "has_more", 0) == 1) {
                                bHasMore = true;
                            } else {
                                bHasMore = false;
                            }
                            if (isAdded()) {
                                final boolean z1 = bHasMore;
                                ViewUtils.runInHandlerThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        lvMine.setPullLoadEnable(z1);
                                    }
                                });
                            }
                            JSONArray msgsArray = WebUtils.getJsonArray(data, "msgs");
                            // When msgs is absent, the list is shown unchanged but as a success.
                            if (msgsArray != null) {
                                List<CardCircle> msgs = new ArrayList<CardCircle>();
                                for (int i = 0; i < msgsArray.size(); i++) {
                                    JSONObject j = WebUtils.getJsonObject(msgsArray, i);
                                    msgs.add(CardCircle.fromJson(j));
                                }
                                if (mNextOffset == 0) {
                                    mDatas.clear();
                                }
                                if (bHasMore) {
                                    // next_offset falls back to 0 if absent, which makes the next
                                    // page replace the list instead of appending.
                                    mNextOffset = WebUtils.getJsonInt(data, "next_offset", 0);
                                } else {
                                    mNextOffset = 0;
                                }
                                mDatas.addAll(msgs);

                                if (isAdded()) {
                                    updateListView(true);
                                }
                            } else if (isAdded()) {
                                updateListView(true);
                            }
                        } else if (isAdded()) {
                            updateListView(false);
                        }
                    }
                }

                @Override
                public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                    LogUtils.d("#### fetchMineMsgList requestFailed statusCode=%s", statusCode);
                    isFetchingMine = false;
                    if (isAdded()) {
                        ViewUtils.showToast(getString(R.string.fetch_user_home_photo_find_failed_tip), Toast.LENGTH_LONG);
                        updateListView(false);
                    }
                }
            });
            r.start();
        }
    }

    @Override
    public void onClick(View v) {
        // A retry starts again from the first page, with the loading overlay shown.
        if (v.equals(btnLoadAgain)) {
            mNextOffset = 0;
            if (isMe) {
                fetchMineMsgList(mNextOffset, true);
            } else {
                fetchCircleMsgsList(mNextOffset, true);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Ignores a pull while the current mode is already fetching; that request's updateListView
        // stops the refresh indicator. Returning before the reset keeps an in-flight load-more
        // from having its reply treated as a first page.
        if (isMe ? isFetchingMine : (isFetchingOther && mFetchingUserID == mUserID)) {
            return;
        }
        mNextOffset = 0;
        if (isMe) {
            // Passes false, so the loading overlay stays hidden during a pull.
            fetchMineMsgList(mNextOffset, false);
        } else {
            fetchCircleMsgsList(mNextOffset, false);
        }
    }

    @Override
    public void onLoadMore() {
        // There is no guard here; each fetch method itself rejects a request while its path is
        // busy.
        if (isMe) {
            fetchMineMsgList(mNextOffset, false);
        } else {
            fetchCircleMsgsList(mNextOffset, false);
        }
    }

    @Override
    public void onClickItemInMsgList(int position, int type) {
        // Dispatches on the adapter's type code, but only when the position indexes mDatas. Codes
        // without a case, such as 4, do nothing.
        if (!LangUtils.isEmpty(mDatas) && position < mDatas.size()) {
            final CardCircle uc = mDatas.get(position);
            if (uc != null) {
                switch (type) {
                    case 0:
                        LogUtils.d("#### onItemClick pos=%s, uc=%s", position, uc);
                        if (uc != null) {
                            Bundle bundle = new Bundle();
                            // The detail screen receives the message ID and its current reply and
                            // like counts.
                            bundle.putLong("unread_msg_id", uc.getCircleID());
                            bundle.putInt("circle_reply_count", uc.getReplyNum());
                            bundle.putInt("circle_like_count", uc.getLikeNum());
                            JumpCenter.Jump2Activity(getActivity(), CircleActivity.class, 1112, bundle);
                        }
                        break;
                    case 1:
                        ((UserHomePageActivity) getActivity()).setDataChanged(true);
                        break;
                    case 2: {
                        Bundle bundle = new Bundle();
                        bundle.putLong("unread_msg_id", uc.getCircleID());
                        bundle.putInt("circle_reply_count", uc.getReplyNum());
                        bundle.putInt("circle_like_count", uc.getLikeNum());
                        // Same as case 0, plus the from_reply flag.
                        bundle.putBoolean("from_reply", true);
                        JumpCenter.Jump2Activity(getActivity(), CircleActivity.class, 1112, bundle);
                        break;
                    }
                    case 3:
                        showMoreDialog(uc);
                        break;
                    case 5:
                        ViewUtils.showToast(getString(R.string.circle_like_msg_missed), Toast.LENGTH_LONG);
                        break;
                    case 6:

                        // Opens the photo viewer on a one-item list holding the original avatar,
                        // but only when the author has one.
                        if (uc != null && LangUtils.isNotEmpty(uc.getUserAvatarOriginal())) {
                            PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(getActivity());
                            intent.setCurrentIndex(0);
                            ArrayList<String> imgs = new ArrayList<String>();
                            imgs.add(uc.getUserAvatarOriginal());
                            intent.setTotalPhotoes(imgs);
                            startActivity(intent);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 删除动态弹窗，网络获取删除动态。
     */
    private void showMoreDialog(final CardCircle uc) {
        try {
            // The whole dialog setup sits inside a catch for OutOfMemoryError, which only prints
            // the stack trace, so no sheet appears in that case.
            final AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.BkgAlphaBlackDialog).create();
            // The dialog is shown first, and the window's size, gravity and content are set
            // afterwards. Calling setContentView after show replaces the default AlertDialog
            // layout with the custom sheet.
            dlg.show();
            dlg.setCanceledOnTouchOutside(true);

            final int screenWidth = SysUtils.WIDTH;
            // Uses the full screen width when SysUtils.WIDTH is known, and otherwise keeps the
            // default width.
            if (screenWidth > 0) {
                dlg.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            Window window = dlg.getWindow();
            window.setContentView(R.layout.ui_circle_delete_layout);
            window.setGravity(Gravity.BOTTOM);
            TextView share = (TextView) window.findViewById(R.id.ui_circle_share);
            TextView delete = (TextView) window.findViewById(R.id.ui_circle_delete);
            TextView cancel = (TextView) window.findViewById(R.id.ui_circle_cancel);

            //是否是自己的圈动态
            if (!uc.isAuthor()) {
                // On other users' messages, the delete entry shows the report text and the share
                // entry shows the circle_invite_go_gym text.
                delete.setText(getActivity().getResources().getString(R.string.circle_report));
                share.setText(getActivity().getResources().getString(R.string.circle_invite_go_gym));

                if (uc.getMsgType() != 0) {
                    //不是邀请信息时隐藏邀请好友去馆
                    share.setVisibility(View.GONE);
                }
            }
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The author shares using the message's own per-platform texts and URLs, which
                    // replace the defaults set in initShare.
                    if (uc.isAuthor()) {
                        mShareHelper.setWxFriendShareDec(uc.getStrWeiXinTitle(), uc.getStrWeiXinDesc());
                        mShareHelper.setWxAllShareDec(uc.getStrPYQTitle(), uc.getStrPYQDesc());
                        mShareHelper.setQQShareDec(uc.getStrQQTitle(), uc.getStrQQDesc());
                        mShareHelper.setWeiboShareDec(uc.getStrWeiboTitle() + "\n" + uc.getStrWeiboDesc());
                        mShareHelper.inviteMerchantOrClass(uc.getStrQQUrl(), uc.getStrWeiboUrl(), uc.getStrWeiXinUrl(), uc.getStrPYQUrl());
                    } else {
                        //邀请信息时跳到课程详情页
                        if (uc.getMsgType() == 0 && LangUtils.isNotEmpty(uc.getClassID())) {
                            final Bundle bundle = new Bundle();
                            bundle.putString("single_card_class_id", uc.getClassID());
                            final Intent i = new Intent();
                            i.setClass(getActivity(), ClassInfoActivity.class);
                            i.putExtras(bundle);
                            getActivity().startActivity(i);
                        }
                    }

                    // Dismisses in every case, even when a non-author tap opens nothing because
                    // the message has no class ID.
                    dlg.dismiss();
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The author deletes through the server; anyone else takes the report path.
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
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }
    }

    /**
     * Deletes by circle ID; on success the whole list is reloaded rather than edited through
     * refreshListPartly.
     */
    private void delMSG(final CardCircle uc) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("msg_id", uc.getCircleID());
        UrlRequest r = new UrlRequest("/xxquan/del_message", params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {

                // The title names the kind of message in the toast: types 1, 0 and 2 map to their
                // own resources, and any other type leaves it empty.
                String title = "";
                if (uc.getMsgType() == 1) {
                    title = ViewUtils.getString(R.string.msg_title_punch);
                } else if (uc.getMsgType() == 0) {
                    title = ViewUtils.getString(R.string.msg_title_invite);
                } else if (uc.getMsgType() == 2) {
                    title = ViewUtils.getString(R.string.msg_title_new);
                }

                if (isAdded()) {
                    // 通知UserHomePage已改变数据，需要刷新
                    ((UserHomePageActivity) getActivity()).setDataChanged(true);
                    ViewUtils.showToast(getActivity().getResources().getString(R.string.circle_del_msg_succ, title), Toast.LENGTH_SHORT);
                    
                    // The reload is posted through ViewUtils because refreshList changes views.
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {

                String title = "";
                if (uc.getMsgType() == 1) {
                    title = ViewUtils.getString(R.string.msg_title_punch);
                } else if (uc.getMsgType() == 0) {
                    title = ViewUtils.getString(R.string.msg_title_invite);
                } else if (uc.getMsgType() == 2) {
                    title = ViewUtils.getString(R.string.msg_title_new);
                }
                if (isAdded()) {
                    ViewUtils.showToast(getActivity().getResources().getString(R.string.circle_del_msg_failed, title), Toast.LENGTH_SHORT);
                }
            }
        });
        r.start();
    }

    private void uploadReport() {
        // Only shows a toast: the success message after 300 ms when the session is online,
        // otherwise the failure message at once.
        if (CardSessionManager.getSessionManager().isOnLine()) {
            ViewUtils.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ViewUtils.showToast(ViewUtils.getString(R.string.circle_report_succ), Toast.LENGTH_SHORT);
                }
            }, 300L);
        } else {
            ViewUtils.showToast(getActivity().getResources().getString(R.string.circle_report_failed), Toast.LENGTH_SHORT);
        }
    }

    // 初始化分享内容。
    private void initShare() {
        // Sets default texts for each platform. Weibo takes a single string, built as the title, a
        // newline, then the description.
        mShareHelper = new ShareHelper(getActivity());

        // 设置内容
        String strQQDesc = ViewUtils.getString(R.string.share_qq_desc_default);
        String strQQTitle = ViewUtils.getString(R.string.share_qq_title_default);
        String strWeiboDesc = ViewUtils.getString(R.string.share_weibo_desc_default);
        String strWeiboTitle = ViewUtils.getString(R.string.share_weibo_title_default);
        String strWeiXinDesc = ViewUtils.getString(R.string.share_weixin_desc_default);
        String strWeiXinTitle = ViewUtils.getString(R.string.share_weixin_title_default);
        String strPYQDesc = ViewUtils.getString(R.string.share_pyq_desc_default);
        String strPYQTitle = ViewUtils.getString(R.string.share_pyq_title_default);

        mShareHelper.setWxFriendShareDec(strWeiXinTitle, strWeiXinDesc);
        mShareHelper.setWxAllShareDec(strPYQTitle, strPYQDesc);
        mShareHelper.setQQShareDec(strQQTitle, strQQDesc);
        mShareHelper.setWeiboShareDec(strWeiboTitle + "\n" + strWeiboDesc);
    }

}
