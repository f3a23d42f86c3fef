/*
 * Shows a paged, pull-to-refresh list of fans for either a gym or a user, chosen by which id
 * arrives in the intent extras; the gym id wins when both are set. fetchFansData picks the branch,
 * sets the title and shows a loading dialog, then the matching fetch method sends the current
 * offset with a page size of 20. Each request delegate switches between the list and the failure
 * layout, parses the page and posts the list update to the UI thread. onRefresh and onLoadMore
 * reset or advance offset before calling the same fetch methods, and fansData is the single list
 * shared with the adapter. Tapping a fan opens that user's home page, or the phone confirmation
 * screen when no one is logged in.
 */
package com.dorbeza.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.UserHomePageActivity;
import com.dorbeza.adapter.FansAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.Fans;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserFansActivity extends BaseActivity implements XListView.IXListViewListener,
        AdapterView.OnItemClickListener {
    /**
     * Both paths put the numeric id into the path with String.format, so gym 7 requests
     * /xxquan/gym_fans/7.
     */
    private static final String FANS_URL = "/xxquan/fans/%s";
    private static final String GYM_FANS_URL = "/xxquan/gym_fans/%s";

    /**
     * Page size sent as the limit parameter by both the gym and the user request.
     */
    private static int FANS_NUM_IN_PAGE = 20;

    /**
     * -1 means no id was supplied. Every branch in this class tests the gym id first, so it takes
     * precedence when both extras are present.
     */
    private int mGYMID = -1;
    private int mUserID = -1;

    private Button loadBtn;

    private LinearLayout loadFailedLayout;

    private RelativeLayout nofound;

    private XListView mXListView;

    private FansAdapter fansAdapter;

    private List<Fans> fansData;

    /**
     * offset is the position sent with the next request, and 0 means the response replaces the
     * list instead of appending to it. nextOffset holds next_offset from the latest response and
     * becomes offset on load-more. pageCount counts user-fan load-mores since the last refresh.
     */
    private int offset = 0;
    private int nextOffset = 0;
    private int pageCount = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fans);


        // Extras are optional. Without them both ids stay -1, and fetchFansData then only shows a
        // failure toast.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mGYMID = b.getInt("gym_id", -1);
            mUserID = b.getInt("user_id", -1);
        }

        initCommonData();
        fetchFansData();
    }

    private void initCommonData() {
        setTitle("", true);

        mXListView = (XListView) ViewUtils.find(this, R.id.xlist_view_fans);
        nofound = (RelativeLayout) ViewUtils.find(this, R.id.empty_layout);

        loadFailedLayout = (LinearLayout) ViewUtils
                .find(this, R.id.layout_load_failed);
        loadBtn = (Button) ViewUtils.find(loadFailedLayout, R.id.btn_load_again);

        // fansData is the one list the adapter is built on and is later passed to it again through
        // setData, so it must exist before any response arrives.
        fansData = new ArrayList<Fans>();
        fansAdapter = new FansAdapter(this, fansData);
        mXListView.setAdapter(fansAdapter);
        // Raises the failure layout above its siblings in drawing order so it sits over the list
        // area when shown.
        loadFailedLayout.bringToFront();
        mXListView.setXListViewListener(this);
        loadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reuses the current offset, so a failed load-more is requested again at the
                // same page instead of from the start.
                fetchFansData();
            }
        });

        // Load-more stays off until a response reports has_more, so an empty or single-page list
        // never offers it.
        mXListView.setPullLoadEnable(false);
        mXListView.setPullRefreshEnable(true);
        mXListView.setOnItemClickListener(this);

    }

    /**
     * 根据情况，请求场馆的粉丝数据，还是用户的粉丝数据
     */
    private void fetchFansData() {
        // The last branch covers the case where neither id was passed; no request is sent then.
        if (-1 != mGYMID) {
            initGYMFansUI();
            showLoadingDialog();
            fetchGYMFansData();
        } else if (-1 != mUserID) {
            initUserFansUI();
            showLoadingDialog();
            fetchUserFansData();
        } else {
            ViewUtils.showToast("拉取粉丝失败，请稍后重试", Toast.LENGTH_SHORT);
        }
    }

    /*******************************************************************************************************
     * 初始化场馆粉丝页面
     *******************************************************************************************************/

    private void initGYMFansUI() {
        setTitle(getString(R.string.fans_gym_title), true);
    }

    private void fetchGYMFansData() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("offset", offset);
        params.put("limit", FANS_NUM_IN_PAGE);

        UrlRequest r = new UrlRequest(String.format(GYM_FANS_URL, mGYMID), params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, final int statusCode,
                                      String errorString) {
                // All view changes are posted through runInHandlerThread. Both indicators are
                // stopped so that neither a refresh spinner nor a load-more spinner stays visible
                // over the failure layout.
                ViewUtils.runInHandlerThread(new Runnable() {
                    public void run() {
                        dismissLoadingDialog();
                        mXListView.stopLoadMore();
                        mXListView.stopRefresh();
                        loadFailedLayout.setVisibility(View.VISIBLE);
                        mXListView.setVisibility(View.GONE);
                    }
                });
                ViewUtils.showToast(getString(R.string.circle_net_failed), 1);
            }

            @Override
            public void requestFinished(UrlRequest request) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    public void run() {
                        mXListView.stopLoadMore();
                        mXListView.stopRefresh();
                        loadFailedLayout.setVisibility(View.GONE);
                        mXListView.setVisibility(View.VISIBLE);
                        dismissLoadingDialog();
                    }
                });

                // The page is parsed here; fansData is filled and handed to the adapter only in the
                // runnable posted below.
                JSONObject data = request.getJsonData();

                // A missing has_more counts as false, which turns load-more off once the page is
                // applied.
                final boolean hasMore = WebUtils.getJsonBoolean(data, "has_more", false);

                // If next_offset is absent it falls back to 0. A later load-more then sets offset
                // to 0, which the replace check treats as a fresh first page, so the list is
                // cleared.
                nextOffset = WebUtils.getJsonInt(data, "next_offset", 0);

                JSONArray array = WebUtils.getJsonArray(data, "gym_fans");

                // Captured now because a new refresh or load-more can change offset before the
                // posted runnable runs. Example: at offset 0 the list is replaced; at offset 20
                // the new fans are appended after the first 20.
                final boolean replace = offset == 0;
                final List<Fans> loaded = new ArrayList<Fans>();
                // A missing gym_fans array gives an empty page, which still clears the list when
                // replace is true and then shows the empty layout.
                for (int i = 0; array != null && i < array.size(); i++) {
                    loaded.add(Fans.fromJson((JSONObject) array.get(i)));
                }

                ViewUtils.runInHandlerThread(new Runnable() {

                    @Override
                    public void run() {
                        if (replace) {
                            fansData.clear();
                        }
                        fansData.addAll(loaded);
                        mXListView.setPullLoadEnable(hasMore);
                        fansAdapter.setData(fansData);
                        // The empty layout follows the whole accumulated list, not just the page
                        // that arrived.
                        nofound.setVisibility(fansData.size() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
        r.start();
    }

    /*******************************************************************************************************
     * 初始化用户粉丝页面
     *******************************************************************************************************/
    private void initUserFansUI() {
        setTitle(getString(R.string.fans_user_title), true);
    }

    private void fetchUserFansData() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("offset", offset);
        params.put("limit", FANS_NUM_IN_PAGE);

        // Same flow as the gym request except for the URL and the fans key, so the two parsers
        // must be kept in step if the response format changes.
        UrlRequest r = new UrlRequest(String.format(FANS_URL, mUserID), params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFailed(UrlRequest request, final int statusCode,
                                      String errorString) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    public void run() {
                        dismissLoadingDialog();
                        loadFailedLayout.setVisibility(View.VISIBLE);
                        mXListView.setVisibility(View.GONE);
                        mXListView.stopRefresh();
                        mXListView.stopLoadMore();
                    }
                });
                ViewUtils.showToast(getString(R.string.circle_net_failed), 1);
            }

            @Override
            public void requestFinished(UrlRequest request) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        mXListView.stopRefresh();
                        loadFailedLayout.setVisibility(View.GONE);
                        mXListView.setVisibility(View.VISIBLE);
                        mXListView.stopLoadMore();
                        dismissLoadingDialog();
                    }
                });

                JSONObject data = request.getJsonData();

                final boolean hasMore = WebUtils.getJsonBoolean(data, "has_more", false);

                nextOffset = WebUtils.getJsonInt(data, "next_offset", 0);

                // User responses carry their list under fans, not gym_fans.
                JSONArray array = WebUtils.getJsonArray(data, "fans");

                final boolean replace = offset == 0;
                final List<Fans> loaded = new ArrayList<Fans>();

                for (int i = 0; array != null && i < array.size(); i++) {
                    loaded.add(Fans.fromJson((JSONObject) array.get(i)));
                }

                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (replace) {
                            fansData.clear();
                        }
                        fansData.addAll(loaded);
                        mXListView.setPullLoadEnable(hasMore);
                        fansAdapter.setData(fansData);
                        nofound.setVisibility(fansData.size() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
        r.start();
    }


    @Override
    public void onRefresh() {
        // Resetting offset makes the response replace fansData. Only the user branch resets
        // pageCount, because only user paging is capped in onLoadMore.
        offset = 0;
        if (-1 != mGYMID) {
            fetchGYMFansData();
        } else if (-1 != mUserID) {
            pageCount = 0;
            fetchUserFansData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refetches at the current offset when the returned intent reports a change. At offset 0
        // this replaces the list; otherwise the page at that offset is fetched and appended.
        if (data.getBooleanExtra("user_home_data_changed", false)) {
            if (-1 != mGYMID) {
                fetchGYMFansData();
            } else if (-1 != mUserID) {
                fetchUserFansData();
            }
        }
    }

    @Override
    public void onLoadMore() {
        // offset takes the next_offset reported by the latest response, so the request continues
        // where that page ended.
        offset = nextOffset;
        if (-1 != mGYMID) {
            fetchGYMFansData();
        } else if (-1 != mUserID) {
            // User fans allow nine load-mores after a refresh: pageCount goes from 1 to 9, and the
            // tenth attempt disables load-more and shows the out-of-pages toast. With full pages
            // that caps the list at ten pages of 20, or 200 fans.
            if (pageCount >= 9) {
                mXListView.setPullLoadEnable(false);
                ViewUtils.showToast(getString(R.string.fans_out_of_pages), 1);
            } else {
                mXListView.setPullLoadEnable(true);
                pageCount = pageCount + 1;
                fetchUserFansData();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        /**
         * xlistview包含了头和尾布局，所以这里要position-1
         */
        if (position != 0) {
            // A fan's home page needs a logged-in session. Otherwise the phone confirmation screen
            // opens, with -1 as the request code.
            if (CardSessionManager.getSessionManager().getSessionStatus() != CardSessionManager.SessionStatus.Login) {
                JumpCenter.Jump2Activity(this, PhoneConfirmActivity.class, -1, null);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("current_user_id", fansAdapter.getItem(position - 1).getId());
                JumpCenter.Jump2Activity(this, UserHomePageActivity.class, -1, bundle);
            }
        }

    }
}
