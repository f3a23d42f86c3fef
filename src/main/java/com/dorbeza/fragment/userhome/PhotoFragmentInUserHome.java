/*
 * Shows a user's photos in an XListView with pull-to-refresh and load-more, fetched in pages of 18
 * from xxquan/user_images/<id>. A fetch is started by updateUserID, by the fragment becoming
 * visible, by the retry button, by refresh and by load-more. fetchTimeJudge fetches on the first
 * visible pass, and after that only when the last successful fetch, kept in preferences, is over
 * 60 seconds old. Responses fill three parallel lists: the photo models go to the adapter, the
 * original image URLs go to the photo pager, and the thumbnails are collected as well. isFetching
 * allows one request at a time, and nextOffset and next_offset carry the paging position between
 * responses and requests.
 */
package com.dorbeza.fragment.userhome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.PhotoViewPagerActivity;
import com.dorbeza.adapter.UserHomePhotoAdapter;
import com.dorbeza.base.BaseFragment;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.UserHomePhotoImg;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PhotoFragmentInUserHome extends BaseFragment implements View.OnClickListener,
        XListView.IXListViewListener {
    private XListView mPhotoGridView;
    UserHomePhotoAdapter adapter;
    /**
     * Written both here and in the request callbacks; volatile makes each write visible across
     * threads.
     */
    private volatile boolean isFetching = false;
    private View layoutContent;
    /**
     * A single preference key not tied to a user id, so one timestamp covers every user this
     * fragment shows.
     */
    private static final String LAST_FETCH_FIT_DATA_TIME = "last_fetch_photo_time";
    private static final String UER_IMAGES_URL = "xxquan/user_images/%s";
    private LinearLayout layoutLoadFailed;
    private RelativeLayout loadingTip, layoutEmpty;
    private int mUserID;
    /**
     * Gets one entry per image, in response order, so an adapter position indexes the same photo
     * here when the pager opens.
     */
    private ArrayList<String> originalImgLists;
    /**
     * Only non-null thumbnails are added, so its indices can drift from userPhotoImgLists.
     */
    private List<String> thumbLists;
    private Button btnLoadAgain;
    private List<UserHomePhotoImg> userPhotoImgLists;
    private static final int LIMIT = 18;
    /**
     * The offset sent with the next request; 0 marks a refresh, whose response replaces the lists
     * instead of appending.
     */
    private int nextOffset = 0;
    /**
     * The offset the server last reported for the following page; onLoadMore copies it into
     * nextOffset.
     */
    private int next_offset = 0;
    /**
     * True until a fetch has been started while the fragment was added; it is reset when the user
     * changes.
     */
    private boolean isFirstVisible = true;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutContent = inflater.inflate(R.layout.photo_fragment_in_user_home, container, false);
        initViews();
        return layoutContent;
    }

    @Override
    public void onClick(View v) {
        if (v == btnLoadAgain) {
            fetchUserPic();
        }
    }

    private void initViews() {
        mPhotoGridView = (XListView) ViewUtils.find(layoutContent, R.id.id_stickynavlayout_innerscrollview);
        layoutLoadFailed = (LinearLayout) ViewUtils.find(layoutContent, R.id.usr_homelayout_load_failed);
        // The retry button is searched inside the failed layout, not the whole content view.
        btnLoadAgain = (Button) ViewUtils.find(layoutLoadFailed, R.id.btn_load_again);
        loadingTip = (RelativeLayout) ViewUtils.find(layoutContent, R.id.usr_home_layout_loading);
        layoutEmpty = (RelativeLayout) ViewUtils.find(layoutContent, R.id.usr_home_layout_empty);
        initData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            fetchTimeJudge();
        }
    }

    private void initData() {

        if (thumbLists == null) {
            thumbLists = new ArrayList<String>();
        }

        if (userPhotoImgLists == null) {
            userPhotoImgLists = new ArrayList<UserHomePhotoImg>();
        }

        if (originalImgLists == null) {
            originalImgLists = new ArrayList<String>();
        }
        // The loading tip stays visible until a non-empty response hides it.
        loadingTip.setVisibility(View.VISIBLE);
        adapter = new UserHomePhotoAdapter(getActivity());
        mPhotoGridView.setXListViewListener(this);
        // Load-more stays off until a response reports has_more.
        mPhotoGridView.setPullLoadEnable(false);
        mPhotoGridView.setPullRefreshEnable(true);
        mPhotoGridView.setAdapter(adapter);
        btnLoadAgain.setOnClickListener(this);
        adapter.setOnImgClickListener(new UserHomePhotoAdapter.OnImgClickListner() {
            @Override
            public void onImgClick(int imgPosition) {
                // Guards against a position beyond the current list, for example after a refresh
                // has shrunk it.
                if (imgPosition >= 0 && LangUtils.isNotEmpty(userPhotoImgLists) && userPhotoImgLists.size() > imgPosition) {
                    UserHomePhotoImg item = userPhotoImgLists.get(imgPosition);
                    if (item != null) {
                        PhotoViewPagerActivity.PhotoViewPagerIntent intent = new PhotoViewPagerActivity.PhotoViewPagerIntent(getActivity());
                        intent.setCurrentIndex(imgPosition);
                        // The pager gets every original URL plus the tapped index, relying on
                        // originalImgLists matching the adapter order.
                        intent.setTotalPhotoes(originalImgLists);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });
    }

    public void updateUserID(int userid) {
        // A new user resets paging and forces the next fetchTimeJudge to fetch; the old photos
        // stay until a response for offset 0 clears them.
        if (userid != mUserID) {
            nextOffset = 0;
            next_offset = 0;
            isFirstVisible = true;
        }
        mUserID = userid;
        CardSessionManager.getSessionManager().getCardUser();
        fetchTimeJudge();
    }

    private void fetchTimeJudge() {
        // While not added, the first fetch is put off and isFirstVisible stays true; the time
        // check below is used instead.
        if (isFirstVisible && isAdded()) {
            fetchUserPic();
            isFirstVisible = false;
        } else {
            // Holds milliseconds as a decimal string, written only by String.valueOf on a long. A
            // value stored 65 seconds ago gives 65 > 60, so a fetch starts.
            String lastTime = IOUtils.getPreferenceValue(LAST_FETCH_FIT_DATA_TIME);
            if (LangUtils.isEmpty(lastTime)
                    || LangUtils.secondsBetweenDate(new Date(Long.parseLong(lastTime)), new Date()) > 60) {// 超过1分钟获取新数据
                fetchUserPic();
            }
        }
    }

    private void fetchUserPic() {
        // A request is already running, so the pull spinners are stopped at once instead of
        // hanging; this call is not queued.
        if (isFetching) {
            mPhotoGridView.stopLoadMore();
            mPhotoGridView.stopRefresh();
            return;
        }
        // Captured so the response knows whether it answers a refresh, even if nextOffset changes
        // before it arrives.
        final int requestOffset = nextOffset;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("offset", requestOffset);
        params.put("limit", LIMIT);
        // User 42 gives "xxquan/user_images/42", with offset and limit sent as request parameters.
        final UrlRequest r = new UrlRequest(String.format(UER_IMAGES_URL, mUserID), params);

        isFetching = true;
        r.setDelegate(new UrlRequest.RequestDelegate() {

            @Override
            public void requestFinished(UrlRequest r) {
                // The spinners are stopped on every finished request, including one with an empty
                // body.
                ViewUtils.runInHandlerThread(new Runnable() {

                    @Override
                    public void run() {
                        mPhotoGridView.stopLoadMore();
                        mPhotoGridView.stopRefresh();
                    }
                });
                isFetching = false;
                JSONObject data = r.getJsonData();
                // An empty body changes no list and leaves the loading tip showing.
                if (data == null || data.size() <= 0) {
                    return;
                }
                if (isAdded()) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        public void run() {
                            mPhotoGridView.setVisibility(View.VISIBLE);
                            loadingTip.setVisibility(View.GONE);
                            layoutLoadFailed.setVisibility(View.GONE);
                        }
                    });
                    // The freshness timestamp is saved only for a non-empty response while the
                    // fragment is added.
                    IOUtils.savePreferenceValue(LAST_FETCH_FIT_DATA_TIME, String.valueOf(new Date().getTime()));
                }

                final boolean has_more = WebUtils.getJsonBoolean(data, "has_more", false);
                // A missing next_offset becomes 0, so a later load-more then asks for the first
                // page and replaces the lists.
                next_offset = WebUtils.getJsonInt(data, "next_offset", 0);
                JSONArray imgsArray = WebUtils.getJsonArray(data, "images");
                if (imgsArray != null) {

                    // a refresh replaces the lists instead of appending
                    if (requestOffset == 0) {
                        if (userPhotoImgLists != null) {
                            userPhotoImgLists.clear();
                        }

                        if (thumbLists != null) {
                            thumbLists.clear();
                        }

                        if (originalImgLists != null) {
                            originalImgLists.clear();
                        }

                    }

                    List<UserHomePhotoImg> msgs = new ArrayList<UserHomePhotoImg>();
                    for (int i = 0; i < imgsArray.size(); i++) {
                        JSONObject j = WebUtils.getJsonObject(imgsArray, i);
                        UserHomePhotoImg tmp = UserHomePhotoImg.fromJson(j);
                        msgs.add(tmp);
                        // Null thumbnails are skipped here, while the original below is always
                        // added, keeping originals aligned with the photo models.
                        if (thumbLists != null && tmp.getThumb() != null) {
                            thumbLists.add(tmp.getThumb());
                        }

                        originalImgLists.add(tmp.getOriginal());
                    }
                    userPhotoImgLists.addAll(msgs);
                }
                // has_more was captured as final above so this posted runnable can read it.
                ViewUtils.runInHandlerThread(new Runnable() {

                    @Override
                    public void run() {
                        mPhotoGridView.setPullLoadEnable(has_more);
                        adapter.setListData(userPhotoImgLists);
                        // The empty layout shows only when no photo remains after the merge.
                        layoutEmpty.setVisibility(LangUtils.isEmpty(userPhotoImgLists) ? View.VISIBLE : View.GONE);
                    }
                });
            }

            @Override
            public void requestFailed(UrlRequest r, int statusCode,
                                      String statusMessage) {
                isFetching = false;
                // Failure views and the toast are touched only while the fragment is attached,
                // because getString needs a context.
                if (isAdded()) {
                    ViewUtils.runInHandlerThread(new Runnable() {

                        @Override
                        public void run() {
                            mPhotoGridView.stopLoadMore();
                            mPhotoGridView.stopRefresh();
                            mPhotoGridView.setVisibility(View.GONE);
                            loadingTip.setVisibility(View.GONE);
                            layoutEmpty.setVisibility(View.GONE);
                            layoutLoadFailed.setVisibility(View.VISIBLE);
                        }
                    });
                }

                if (isAdded()) {
                    ViewUtils.showToast(getString(R.string.fetch_user_home_photo_find_failed_tip),
                            Toast.LENGTH_LONG);
                }
            }
        });

        r.start();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always requests the first page, which replaces the current lists.
        nextOffset = 0;
        fetchUserPic();
    }

    @Override
    public void onLoadMore() {
        // Load-more continues from the offset the server reported in the last response.
        nextOffset = next_offset;
        fetchUserPic();
    }
}
