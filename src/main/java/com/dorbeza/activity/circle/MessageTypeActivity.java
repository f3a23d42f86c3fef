package com.dorbeza.activity.circle;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.adapter.MessageUnreadAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardMessageUnread;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The circle notifications: who liked (type 1) or replied to (type 2) the user's posts, and who
 * followed the user (type 3), newest first, in pages of 20 (GET xxquan/notices). The server
 * marks the notifications it returns as read, so after the first page the circle counters are
 * fetched again. A like or reply opens the post (a reply with the reply box aimed at it), a
 * follow opens the follower's home page.
 */
public class MessageTypeActivity extends BaseActivity implements XListView.IXListViewListener {

    private static final String NOTICES_URL = "xxquan/notices";
    private static final int PAGE_LIMIT = 20;

    private XListView mListView;
    private MessageUnreadAdapter mAdapter;

    /**
     * The notifications shown, and beside them (same index) the raw objects, which also carry
     * the post, reply and user ids the rows open.
     */
    private final ArrayList<CardMessageUnread> mNotices = new ArrayList<CardMessageUnread>();
    private final ArrayList<JSONObject> mNoticeJsons = new ArrayList<JSONObject>();

    /**
     * Server offset of the next page; 0 loads the first page again.
     */
    private int mNextOffset = 0;
    private boolean mLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_type);
        setTitle(getString(R.string.message_type_title), true);

        mListView = ViewUtils.find(this, R.id.lv_message_type);
        mListView.setEmptyView(ViewUtils.find(this, R.id.tv_message_type_empty));
        mAdapter = new MessageUnreadAdapter(this);
        mAdapter.setData(mNotices);
        mListView.setAdapter(mAdapter);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the list's refresh header.
                int index = position - 1;
                if (index >= 0 && index < mNoticeJsons.size()) {
                    openNotice(mNotices.get(index), mNoticeJsons.get(index));
                }
            }
        });

        refreshData();
    }

    /**
     * Loads the first page again, e.g. when a new notification arrives while this screen is open.
     */
    public void refreshData() {
        // May be called from the push receiver; the list is touched on the main thread only.
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                mNextOffset = 0;
                fetchNotices();
            }
        });
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void onLoadMore() {
        fetchNotices();
    }

    private void fetchNotices() {
        if (mLoading) {
            return;
        }
        if (!CardSessionManager.getSessionManager().isLogin()) {
            mListView.stopRefresh();
            mListView.stopLoadMore();
            return;
        }
        mLoading = true;
        final int offset = mNextOffset;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("offset", offset);
        params.put("limit", PAGE_LIMIT);
        UrlRequest r = new UrlRequest(NOTICES_URL, params);
        LogUtils.d("fetchNotices url=%s", r.getUrl());
        if (offset == 0) {
            showLoadingDialog();
        }
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject data = request.getJsonData();
                final ArrayList<CardMessageUnread> notices = new ArrayList<CardMessageUnread>();
                final ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();
                JSONArray array = WebUtils.getJsonArray(data, "notices");
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject j = WebUtils.getJsonObject(array, i);
                        CardMessageUnread n = CardMessageUnread.fromJson(j);
                        if (n != null) {
                            notices.add(n);
                            jsons.add(j);
                        }
                    }
                }
                final boolean hasMore = WebUtils.getJsonBoolean(data, "has_more", false);
                final int nextOffset = WebUtils.getJsonInt(data, "next_offset", offset + (array != null ? array.size() : 0));
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoading = false;
                        // The first page replaces the list, later pages are appended.
                        if (offset == 0) {
                            mNotices.clear();
                            mNoticeJsons.clear();
                        }
                        mNotices.addAll(notices);
                        mNoticeJsons.addAll(jsons);
                        mNextOffset = nextOffset;
                        mAdapter.notifyDataSetChanged();
                        mListView.setPullLoadEnable(hasMore);
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                        dismissLoadingDialog();
                    }
                });
                // What was shown is now read: refresh the counters and the tab badges.
                CardSessionManager.getSessionManager().checkUnreadCircle(true);
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, final String errorString) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoading = false;
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                        dismissLoadingDialog();
                        ViewUtils.showToast(getString(R.string.message_type_fetch_failed), 0);
                    }
                });
            }
        });
        r.start();
    }

    private void openNotice(CardMessageUnread notice, JSONObject json) {
        if (notice == null || json == null) {
            return;
        }
        Bundle bundle = new Bundle();
        if (notice.getType() == 1 || notice.getType() == 2) {
            long msgID = WebUtils.getJsonLong(json, "msg_id", -1L);
            if (msgID < 0) {
                return;
            }
            bundle.putLong("unread_msg_id", msgID);
            if (notice.getType() == 2) {
                // The reply box opens at once, aimed at the reply and its writer.
                bundle.putInt("current_user_id", WebUtils.getJsonInt(json, "uid", 0));
                bundle.putInt("unread_reply_id", WebUtils.getJsonInt(json, "reply_id", -1));
                bundle.putBoolean("from_reply", true);
            }
            JumpCenter.Jump2Activity(this, CircleActivity.class, -1, bundle);
        } else {
            int uid = WebUtils.getJsonInt(json, "uid", -1);
            if (uid < 0) {
                return;
            }
            bundle.putInt("current_user_id", uid);
            JumpCenter.Jump2Activity(this, UserHomePageActivity.class, -1, bundle);
        }
    }
}
