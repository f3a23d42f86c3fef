/*
 * Shows one merchant's posts as a paged list with pull-to-refresh, load-more, retry and per-item
 * actions. initData reads the merchant ID from the arguments and starts fetchMerchantComments.
 * Each response is parsed into CardCircle items. They either replace mDatas (offset 0) or are
 * appended to it, and nextOffset then moves to the server's next page. updateList then switches
 * between the empty, failed and list views before handing mDatas to the adapter. The isFetching
 * flag is shared by every entry point (refresh, load-more, retry, upload event) and lets only one
 * request run at a time.
 */
package com.dorbeza.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.activity.CircleActivity;
import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.adapter.CircleCareMsgListAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.eventbus.FollowUserEvent;
import com.dorbeza.eventbus.MerchantMomentsUploadEvents;
import com.dorbeza.eventbus.WebMerchantUnreadEvent;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardCircle;
import com.dorbeza.utils.IOUtils;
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
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantInfoMomentsFragment extends BaseFragment implements View.OnClickListener, XListView.IXListViewListener, CircleCareMsgListAdapter.CircleMsgListListener{
    // ===========================================================
    // Constants
    // ===========================================================
    private static final String MERCHANT_COMMENTS_URL = "client/gym/%s/message";

    /**
     * Page size, sent as the "limit" parameter with every fetch.
     */
    private final static int LIMIT = 20;

    // ===========================================================
    // Fields
    // ===========================================================
    private View layoutContent;
    private Button loadFailedBtn;
    private RelativeLayout emptyLayout;
    private LinearLayout loadFailedLayout;
    private XListView listView;

    /**
     * The same list object is given to the adapter each time. It is cleared only when a response
     * arrives with nextOffset at 0, and is appended to otherwise.
     */
    private List<CardCircle> mDatas;
    private CircleCareMsgListAdapter mAdapter;

    private ShareHelper mShareHelper;

    /**
     * Stays -1 unless the arguments carry a merchant ID. initData starts its first fetch only when
     * the ID is positive.
     */
    private long mCardMerchantID = -1;
    /**
     * When true, the largest post ID seen in a response is saved as this merchant's last-read ID.
     */
    private boolean isFromMerchantMomentsActivity;

    /**
     * Offset for the next request. It is 0 for a fresh page, and after a response that reports
     * more pages it holds the server's next_offset.
     */
    private int nextOffset = 0;
    /**
     * Set just before a request starts and cleared in both the success and the failure callback.
     * While it is set, any further fetch is refused with a toast.
     */
    private boolean isFetching = false;

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must be inflated before initUI looks up children in it.
        layoutContent = inflater.inflate(R.layout.fragment_merchant_info_moments, container, false);

        // initUI runs before initData because initData attaches the adapter to listView, which
        // initUI assigns.
        initUI();

        initData();

        return layoutContent;
    }

    /**
     * Nothing is set up when there are no arguments: no fetch runs, and mDatas and mAdapter stay
     * null.
     */
    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Checked for null first, because casting a missing value to the primitive long would
            // throw.
            if (bundle.get("single_card_merchant_id") != null) {
                // The cast needs the argument to have been stored as a Long. Any other type throws
                // ClassCastException.
                mCardMerchantID = (long) bundle.get("single_card_merchant_id");
            }
            // Defaults to false when the key is absent.
            isFromMerchantMomentsActivity = bundle.getBoolean("from_merchant_moments");
            if (mCardMerchantID > 0)
                fetchMerchantComments();

            // A new empty list is bound to the adapter, and the fragment registers itself as the
            // item-click listener.
            mDatas = new ArrayList<CardCircle>();
            mAdapter = new CircleCareMsgListAdapter(getActivity());
            listView.setAdapter(mAdapter);
            mAdapter.setList(mDatas);
            mAdapter.setCircleMsgListener(this);
        }
    }

    private void initUI() {
        listView = (XListView) ViewUtils.find(layoutContent, R.id.id_stickynavlayout_innerscrollview);
        emptyLayout = (RelativeLayout) ViewUtils.find(layoutContent, R.id.fragment_merchant_info_empty_layout);
        loadFailedLayout = (LinearLayout) ViewUtils.find(layoutContent, R.id.fragment_merchant_info_layout_load_failed);
        // The retry button is looked up inside the failure layout, not in the whole content view.
        loadFailedBtn = (Button) ViewUtils.find(loadFailedLayout, R.id.btn_load_again);

        // Load-more stays off until a response reports has_more = 1.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        loadFailedBtn.setOnClickListener(this);
    }

    /**
     * Refetches from offset 0, so the list is replaced.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerchantMomentsAddMainThread(MerchantMomentsUploadEvents events) {
        // If a fetch is already running, the offset is left alone and the fetch call below is
        // refused with a toast, so the event has no effect.
        if (!isFetching)
            nextOffset = 0;
        fetchMerchantComments();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserFollowMainThread(FollowUserEvent events) {
        // Only successful follow results change anything.
        if (events.bResult) {
            if (LangUtils.isNotEmpty(mDatas)) {
                for (CardCircle cc : mDatas) {
                    // Every post by the followed user is updated, not just one.
                    if (cc.getUserID() == events.getUserID()) {
                        cc.setFollow(events.isFollowed());
                    }
                }
            }
            // The adapter gets the list again even when nothing matched.
            mAdapter.setList(mDatas);
        }
    }

    /**
     * Only forwards to the superclass.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onClick(View v) {
        // A retry reuses the current nextOffset, so it asks again for the page that failed.
        if (v == loadFailedBtn) {
            fetchMerchantComments();
        }
    }

    @Override
    public void onRefresh() {
        // Resetting is skipped during a fetch, because the fetch call itself is refused in that
        // case.
        if (!isFetching)
            nextOffset = 0;
        fetchMerchantComments();
    }

    @Override
    public void onLoadMore() {
        // Fetches from the offset left by the last response, the server's next_offset.
        fetchMerchantComments();
    }

    @Override
    public void onClickItemInMsgList(int position, int type) {
        // Ignores clicks whose position is past the current list, for example after the list
        // shrank.
        if (LangUtils.isEmpty(mDatas) || position >= mDatas.size())
            return;

        CardCircle uc = mDatas.get(position);
        if (uc == null)
            return;

        // Type values: 0 opens the post, 2 opens it in reply mode, 3 opens the action dialog, 5
        // shows a toast, 6 opens the author's home page, 7 marks the author as followed.
        switch (type) {
            case 0:{
                LogUtils.d("#### onItemClick pos=%s, uc=%s", position, uc);

                if (uc != null) {
                    Bundle bundle = new Bundle();
                    // Passes the post ID with the reply and like counts, so the detail screen can
                    // show them.
                    bundle.putInt("unread_msg_id", uc.getCircleID());
                    bundle.putInt("circle_reply_count", uc.getReplyNum());
                    bundle.putInt("circle_like_count", uc.getLikeNum());
                    JumpCenter.Jump2Activity(getActivity(),
                            CircleActivity.class,
                            1112,
                            bundle);
                }
                break;
            }
            case 2:{
                Bundle bundle = new Bundle();
                bundle.putInt("unread_msg_id", uc.getCircleID());
                // from_reply is the only difference from case 0.
                bundle.putBoolean("from_reply", true);
                bundle.putInt("circle_reply_count", uc.getReplyNum());
                bundle.putInt("circle_like_count", uc.getLikeNum());
                JumpCenter.Jump2Activity(getActivity(),
                        CircleActivity.class,
                        1112,
                        bundle);
                break;
            }
            case 3:{
                showMoreDialog(uc);
                break;
            }
            case 5:{
                ViewUtils.showToast(getString(R.string.circle_like_msg_missed), 1);
                break;
            }
            case 6:{
                // 跳转到用户主页
                Bundle bundle = new Bundle();
                // The author's user ID selects whose home page opens.
                bundle.putInt("current_user_id", uc.getUserID());

                JumpCenter.Jump2Activity(getActivity(),
                        UserHomePageActivity.class,
                        1171,
                        bundle);
                break;
            }
            case 7: {
                // 关注用户：只修改页面的展示
                if (LangUtils.isNotEmpty(mDatas)) {
                    // Sends no request. Each post by the same author is flagged as followed, and
                    // the adapter is refreshed.
                    for (CardCircle cc : mDatas) {
                        if (cc.getUserID() == uc.getUserID()) {
                            cc.setFollow(true);
                        }
                    }
                    mAdapter.setList(mDatas);
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================
    /**
     * 拉商户评论
     *
     */
    private void fetchMerchantComments() {
        // Rejects overlapping requests, so only one page can be pending at a time.
        if (isFetching) {
            ViewUtils.showToast(getString(R.string.circle_care_fetching), 1);
            return;
        }
        isFetching = true;

        HashMap<String, Object> params = new HashMap<>();
        // For example, the first page sends offset 0 and limit 20.
        params.put("offset", nextOffset);
        params.put("limit", LIMIT);

        UrlRequest r = new UrlRequest(String.format(MERCHANT_COMMENTS_URL, mCardMerchantID), params);

        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, int statusCode) {
                // The flag is cleared first so the retry button can start a new request.
                isFetching = false;

                stopListViewAnimation();

                // Replaces the content with the failure layout. mDatas is kept as it was.
                netFailed();
            }

            @Override
            public void requestFinished(UrlRequest request) {
                isFetching = false;

                stopListViewAnimation();

                JSONObject json = request.getJsonData();
                // A missing code reads as -1 and takes the failure branch.
                int code = WebUtils.getJsonInt(json, "code", -1);
                if (code == 0) {
                    JSONObject data = WebUtils.getJsonObject(json, "data");
                    // A missing or empty data object leaves the list and nextOffset unchanged.
                    if (data != null && data.length() > 0) {
                        // Only the value 1 means more pages exist. A missing field counts as 0.
                        boolean bHasMore = WebUtils.getJsonInt(data, "has_more", 0) == 1 ? true : false;
                        // View work is skipped once the fragment is no longer attached.
                        if (isAdded()) {
                            final boolean z1 = bHasMore;
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setPullLoadEnable(z1);
                                }
                            });
                        }

                        JSONArray msgsArray = WebUtils.getJsonArray(data, "msgs");
                        if (msgsArray != null) {
                            List<CardCircle> msgs = new ArrayList<CardCircle>();

                            // The key is the fixed prefix plus the merchant ID, for example the
                            // prefix followed by "7". A missing or unparsable value starts at 0.
                            int largestCardCircleReadID = LangUtils.parseInt(IOUtils.getPreferenceValue("merchant_topic_last_read_msg_id"
                                    + String.valueOf(mCardMerchantID)), 0);

                            CardCircle cc;
                            JSONObject j;
                            int l = msgsArray.length();
                            for (int i = 0; i < l; ++i) {
                                j = WebUtils.getJsonObject(msgsArray, i);
                                cc = CardCircle.fromJson(j);
                                // The stored ID is 100 and the posts arrive as 105, 103, 110. An
                                // event is posted for 105 and for 110, but not for 103, because
                                // 103 is not above 105. The loop ends at 110.
                                if (cc.getCircleID() > largestCardCircleReadID) {
                                    // 记录最大的MsgID
                                    largestCardCircleReadID = cc.getCircleID();

                                    WebMerchantUnreadEvent event = new WebMerchantUnreadEvent();
                                    event.merchantID = mCardMerchantID;
                                    event.lastReadMsgID = cc.getCircleID();
                                    event.unReadTopicsCount = 0;
                                    event.bResult = true;
                                    EventBus.getDefault().post(event);
                                }

                                msgs.add(cc);
                            }

                            // 只有从商户动态页进入时才会写入最大MsgID
                            if (isFromMerchantMomentsActivity) {
                                // 网络拉取最新评论列表后，记录最大的评论Msg ID(持久化)
                                CardDataManager.saveMerchantTopicsLastReadMsgID(mCardMerchantID, largestCardCircleReadID);
                            }

                            // An offset of 0 means a first page or a refresh, so the old items are
                            // dropped instead of kept.
                            if (nextOffset == 0)
                                mDatas.clear();
                            mDatas.addAll(msgs);
                            // With has_more = 1 and next_offset = 40, the next load-more sends 40;
                            // otherwise the offset returns to 0.
                            if (bHasMore) {
                                nextOffset = WebUtils.getJsonInt(data, "next_offset", 0);
                            } else {
                                nextOffset = 0;
                            }

                            // Posting list updates is skipped once the fragment is detached.
                            // mDatas and nextOffset are still updated.
                            if (isAdded()) {
                                updateList();
                            }
                        }
                    }
                } else {
                    // A non-zero code only shows a toast. The list and offset are left unchanged.
                    if (isAdded()) {
                        ViewUtils.showToast(MerchantInfoMomentsFragment.this.getString(R.string.fetch_circle_care_failed_tip),
                                1);
                    }
                }
            }
        });

        r.start();
    }

    /**
     * Deletes the given post on the server. On success it removes the post locally and shows a
     * toast that names the post's kind.
     */
    private void delMSG(final CardCircle uc) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("msg_id", uc.getCircleID());

        UrlRequest r = new UrlRequest("/xxquan/del_message", params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                // A missing code reads as -1 and counts as failure, so nothing is removed.
                int succ = WebUtils.getJsonInt(request.getJsonData(), "code", -1);
                if (succ == 0 && isAdded()) {
                    String title = "";
                    // Message types 1, 0 and 2 each choose a title. Any other type leaves the
                    // title empty.
                    if (uc.getMsgType() == 1) {
                        title = getActivity().getString(R.string.msg_title_punch);
                    } else if (uc.getMsgType() == 0) {
                        title = getActivity().getString(R.string.msg_title_invite);
                    } else if (uc.getMsgType() == 2) {
                        title = getActivity().getString(R.string.msg_title_new);
                    }

                    if (isAdded()) {
                        ViewUtils.showToast(getActivity().getResources().getString(R.string
                                .circle_del_msg_succ,title), 0);
                        // Removing the item and refreshing the adapter are posted through
                        // ViewUtils.runInHandlerThread, next to the session notice that circle
                        // data changed.
                        ViewUtils.runInHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                CardSessionManager.getSessionManager().notifyCircleInfoChanged();
                                mDatas.remove(uc);
                                mAdapter.setList(mDatas);
                            }
                        });
                    }
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode) {
                // The failure path knows only two titles: type 1 gets the punch title, and every
                // other type gets the invite title.
                String title;
                if (uc.getMsgType() == 1) {
                    title = getString(R.string.msg_title_punch);
                } else {
                    title = getString(R.string.msg_title_invite);
                }

                if (isAdded()) {
                    ViewUtils.showToast(
                            getActivity().getResources().getString(R.string.circle_del_msg_failed, title),
                            0);
                }
            }
        });
        r.start();
    }

    /**
     * Sends no report. It only checks the session's online state: when online, the success toast
     * follows after 300 ms, and otherwise the failure toast shows at once.
     */
    private void uploadReport() {
        if (CardSessionManager.getSessionManager().isOnLine()) {
            ViewUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.showToast(getActivity().getResources().getString(R.string.circle_report_succ), 0);
                }
            }, 300);
        }
        else {
            ViewUtils.showToast(getActivity().getResources().getString(R.string.circle_report_failed), 0);
        }
    }

    /**
     * Hides the empty layout and the list and shows the retry layout. The view changes are posted
     * through ViewUtils.runInHandlerThread.
     */
    private void netFailed() {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                emptyLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                loadFailedLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called from both callbacks. It stops both pull animations, since either refresh or load-more
     * may have started the request.
     */
    private void stopListViewAnimation() {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                // The host activity must be a BaseActivity for this cast to succeed. A null
                // activity only skips dismissing the loading dialog.
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null)
                    activity.dismissLoadingDialog();
                listView.stopLoadMore();
                listView.stopRefresh();
            }
        });
    }

    /**
     * Builds a ShareHelper filled with the default texts. The author branch of the dialog then
     * overwrites them with the post's own texts.
     */
    private void initShare() {
        mShareHelper = new ShareHelper(getActivity());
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
        // Weibo takes a single string, so the title and description are joined with a newline.
        mShareHelper.setWeiboShareDec(strWeiboTitle + "\n" + strWeiboDesc);
    }

    private void showMoreDialog(final CardCircle uc) {
        // The dialog is shown before its window is configured, so the layout, content view and
        // gravity are applied to a window that already exists.
        final AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.BkgAlphaBlackDialog).create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        int screenWidth = SysUtils.WIDTH;
        // A full-screen width is forced only when the screen width is known. Otherwise the style's
        // default width applies.
        if (screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        Window window = dlg.getWindow();

        // 设置窗口的内容页面
        window.setContentView(R.layout.ui_circle_delete_layout);
        window.setGravity(Gravity.BOTTOM); // dialog显示在底部

        TextView btnShareOrOrder = (TextView) window.findViewById(R.id.ui_circle_share);
        TextView delete = (TextView) window.findViewById(R.id.ui_circle_delete);
        TextView cancel = (TextView) window.findViewById(R.id.ui_circle_cancel);
        // For someone else's post, delete becomes report and share becomes a gym invite. That
        // invite button stays visible only for type 0 posts.
        if (!uc.isAuthor()) {
            delete.setText(getActivity().getResources().getString(R.string.circle_report));
            btnShareOrOrder.setText(getActivity().getResources().getString(R.string.circle_invite_go_gym));
            if (uc.getMsgType() != 0) {
                btnShareOrOrder.setVisibility(View.GONE);
            }
        }

        btnShareOrOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Authors share the post with its own per-platform texts and links.
                if (uc.isAuthor()) {
                    initShare();
                    mShareHelper.setWxFriendShareDec(uc.getStrWeiXinTitle(),
                            uc.getStrWeiXinDesc());
                    mShareHelper.setWxAllShareDec(uc.getStrPYQTitle(),
                            uc.getStrPYQDesc());
                    mShareHelper.setQQShareDec(uc.getStrQQTitle(),
                            uc.getStrQQDesc());
                    mShareHelper.setWeiboShareDec(uc.getStrWeiboTitle()
                            + "\n" + uc.getStrWeiboDesc());
                    mShareHelper.inviteMerchantOrClass(uc.getStrQQUrl(),
                            uc.getStrWeiboUrl(), uc.getStrWeiXinUrl(),
                            uc.getStrPYQUrl());
                } else if (uc.getMsgType() == 0 && LangUtils.isNotEmpty(uc.getClassID())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("single_card_class_id", uc.getClassID());
                    Intent i = new Intent();
                    i.setClass(getActivity(), ClassInfoActivity.class);
                    i.putExtras(bundle);
                    getActivity().startActivity(i);
                }
                // The dialog closes whichever branch ran.
                dlg.dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Authors delete the post. Anyone else only files a report.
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
     * Switches the visible layout at once, then hands mDatas to the adapter 180 ms later.
     */
    private void updateList() {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                // An empty result shows the empty layout, and a non-empty one shows the list. The
                // failure layout is hidden in both cases.
                if (LangUtils.isEmpty(mDatas)) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    loadFailedLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    loadFailedLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }

                // 稍作延迟后刷新列表数据
                ViewUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setList(mDatas);
                    }
                }, 180);
            }
        });
    }
}
