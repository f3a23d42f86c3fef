/*
 * Shows the users a given user follows, loaded page by page into a pull-to-refresh list, and lets
 * the signed-in user filter that list by nickname. onCreate reads the target user id and decides
 * whether search is offered; initUI then wires views, adapters and listeners and starts the first
 * fetch. fetchFollow fills fans through offset and nextOffset, and refresh, load-more, retry and
 * returning from a profile all drive it. Typing calls searchNickName, which fills the separate
 * searchFans list and uses searchSeq to drop stale responses. anim, closeSoftKeyBoard and
 * isInSearchUI switch between the normal title and the search title.
 */
package com.dorbeza.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.user.UserFavoriteGymsActivity;
import com.dorbeza.adapter.FollowAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.Fans;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.ViewWrapper;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// 关注
public class FollowActivity extends BaseActivity implements XListView.IXListViewListener,View.OnClickListener {

    /**
     * Path template whose %s is filled with userID by both fetchFollow and searchNickName, so
     * paging and search hit the same endpoint and differ only in their parameters.
     */
    private static final String FOLLOW_URL="/xxquan/following/%s";
    private LinearLayout searchListLayout;
    private  ImageView leftBtn;
    private TextView cancelTv;
    private EditText careSearch;
    private TextView searchPicTv;
    private TextView careGYMTV;
    private TextView carePeopleTitle;
    private RelativeLayout findNobody;
    private ListView searchList;
    private RelativeLayout titleLayout;
    private RelativeLayout titleSearchLayout;
    /**
     * Offset sent with the next fetchFollow; 0 means the response replaces fans instead of
     * appending to it.
     */
    private int offset=0;
    private XListView carePeopleListView;

    /**
     * Accumulated pages of the main list, shared with fAdapter and only changed inside runnables
     * posted to the handler thread.
     */
    private List<Fans> fans;
    /**
     * Latest search results, shared with searchFAdapter and replaced whole by each accepted search
     * response.
     */
    private List<Fans> searchFans;
    private FollowAdapter fAdapter;
    private FollowAdapter searchFAdapter;
    private CardUser cu;

    //加载相关
    private LinearLayout loadFailedLayout;
    private Button loadBtn;
    //页数
    private int pages;
    //搜索动画宽度
    private int searchTvWidth;
    //是自己的关注
    private boolean isUser = true;
    /**
     * Whose follows are shown; stays -1 when the intent has no extras, and in that case isUser
     * also stays true.
     */
    private int userID=-1;
    private LinearLayout searchResultLayout;
    private FrameLayout searchLayout ;
    /**
     * next_offset from the last page response; onLoadMore copies it into offset.
     */
    private int nextOffset = 0;
    //是否正在搜索
    private boolean isInSearchUI=false;
    //最新搜索请求的序号
    private int searchSeq = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_care);
        cu = CardSessionManager.getSessionManager().getCardUser();
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
             userID = bundle.getInt("follow_user_id",-1);
            // Compared against the signed-in user from the session, so viewing one's own list, or
            // opening with no extras, enables search.
            isUser=userID==cu.getUserID();
        }
        initUI();
    }

    private void  initUI(){
        careSearch = (EditText) ViewUtils.find(this,R.id.care_search_edit);
        careGYMTV = (TextView) ViewUtils.find(this, R.id.care_gym_tv);
        carePeopleListView = (XListView) ViewUtils.find(this, R.id.care_people_list);
        cancelTv = (TextView) ViewUtils.find(this,R.id.search_cancel_tv);
        carePeopleTitle= (TextView) ViewUtils.find(this,R.id.care_people_title);
        searchResultLayout = (LinearLayout) ViewUtils.find(this,R.id.search_after_layout);
        titleLayout= (RelativeLayout) ViewUtils.find(this,R.id.title_layout);
        titleSearchLayout= (RelativeLayout) ViewUtils.find(this,R.id.title_search_layout);
        searchLayout = (FrameLayout) ViewUtils.find(this,R.id.search_layout);
        findNobody= (RelativeLayout) ViewUtils.find(this,R.id.empty_layout);
        searchPicTv = (TextView) ViewUtils.find(this,R.id.care_search_edit_pic);
        searchList= (ListView)ViewUtils.find(this,R.id.search_after_lv);
        searchListLayout = (LinearLayout) ViewUtils.find(this,R.id.search_List_layout);
        loadFailedLayout = (LinearLayout) ViewUtils.find(this,R.id.layout_load_failed);
        loadBtn = (Button)ViewUtils.find(loadFailedLayout,R.id.btn_load_again);
        leftBtn = (ImageView) ViewUtils.find(this,R.id.left_btn);

        // The search title and search icon exist only for the user's own list; anim also does
        // nothing otherwise.
        titleSearchLayout.setVisibility(isUser?View.VISIBLE:View.GONE);
        searchPicTv.setVisibility(isUser ? View.VISIBLE:View.GONE);

        fans = new ArrayList<>();
        searchFans = new ArrayList<>();
        fAdapter = new FollowAdapter(this,fans);
        searchFAdapter = new FollowAdapter(this,searchFans);

        carePeopleListView.setAdapter(fAdapter);
        searchList.setAdapter(searchFAdapter);

        // Raised above the list so the retry panel is not covered when fetchFollow's failure path
        // shows it.
        loadFailedLayout.bringToFront();

        // Both callbacks of fetchFollow dismiss this dialog.
        showLoadingDialog();
        fetchFollow();
        careSearch.addTextChangedListener(new NickETWatcher());
        careSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 搜索随输入进行，这里吞掉所有编辑器动作
                return true;
            }
        });
        searchList.setOnItemClickListener(new SearchClickLisener());
        carePeopleListView.setXListViewListener(FollowActivity.this);
        // Load-more stays off until a response reports hasmore; each fetchFollow response sets it
        // from that flag.
        carePeopleListView.setPullLoadEnable(false);
        carePeopleListView.setPullRefreshEnable(true);
        carePeopleListView.setOnItemClickListener(new FansClickListener());
        careGYMTV.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
        leftBtn.setOnClickListener(this);
        loadBtn.setOnClickListener(this);
        searchPicTv.setOnClickListener(this);
        searchResultLayout.setOnClickListener(this);
        careSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                anim(hasFocus);
            }
        });
    }

    //搜索动画
    private void anim(boolean isEdit){
        if(isUser){
            // isInSearchUI is only updated here, so for other users' lists it stays false and back
            // always finishes the activity.
            isInSearchUI = isEdit;

            searchResultLayout.setVisibility(isEdit?View.VISIBLE:View.GONE);
            searchPicTv.setVisibility(isEdit?View.GONE:View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            // Both titles are made visible for the crossfade; the one leaving is hidden after 100
            // ms, the length of the search title's fade.
            titleSearchLayout.setVisibility(View.VISIBLE);

            ViewWrapper titleSearchWrapper = new ViewWrapper(titleSearchLayout);
            ViewWrapper titleWrapper = new ViewWrapper(titleLayout);

            if(isEdit){
                ObjectAnimator.ofFloat(titleSearchWrapper,"alpha",0f,1f).setDuration(100).start();
                ObjectAnimator.ofFloat(titleWrapper,"alpha",0f,0f).setDuration(200).start();
                ViewUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        titleLayout.setVisibility(View.GONE);
                    }
                },100);
            }else{
                ObjectAnimator.ofFloat(titleSearchWrapper,"alpha",0f,0f).setDuration(100).start();
                ObjectAnimator.ofFloat(titleWrapper,"alpha",0f,1f).setDuration(200).start();
                ViewUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        titleSearchLayout.setVisibility(View.GONE);
                    }
                },100);
            }
        }

    }

    private void closeSoftKeyBoard(){
        searchResultLayout.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Text is cleared only when the input method is active; clearing it fires NickETWatcher
        // with empty text, which hides the result list and bumps searchSeq so an in-flight search
        // response is ignored.
        boolean isOpen=imm.isActive();
        if(isOpen){
            careSearch.setText("");
            careSearch.clearFocus();
            imm.hideSoftInputFromWindow(careSearch.getWindowToken(), 0);
        }
    }

    private void openSoftKeyBoard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(careSearch,InputMethodManager.SHOW_FORCED);
    }

    //搜索动画开始
    private void animStart(int state){
        // State 0 (empty text) hides the result list; any other state only makes sure the overlay
        // shows, leaving searchNickName's response to decide the list's visibility.
        searchResultLayout.setVisibility(View.VISIBLE);
        if (state==0){
            searchListLayout.setVisibility(View.GONE);

        }
    }

    private void fetchFollow() {
        // Each page asks for 10 items from offset; for example, after a first page returning
        // next_offset 10, load-more sends offset 10 and appends the result.
        HashMap<String, Object> params = new HashMap<>();
        params.put("offset",offset);
        params.put("limit",10);

        UrlRequest urlRequest = new UrlRequest(String.format(FOLLOW_URL,userID),params);
        urlRequest.setDelegate(new UrlRequest.RequestDelegate() {

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String error) {
                // On failure the list is hidden and the retry panel shown; loadBtn reruns
                // fetchFollow with the unchanged offset, so a failed load-more retries the same
                // page.
                ViewUtils.showToast(getString(R.string.circle_net_failed), Toast.LENGTH_LONG);
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        carePeopleListView.stopLoadMore();
                        carePeopleListView.stopRefresh();
                        dismissLoadingDialog();
                        loadFailedLayout.setVisibility(View.VISIBLE);
                        carePeopleListView.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void requestFinished(UrlRequest request) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        carePeopleListView.stopLoadMore();
                        carePeopleListView.stopRefresh();
                        loadFailedLayout.setVisibility(View.GONE);
                        carePeopleListView.setVisibility(View.VISIBLE);
                    }
                });
                // Parsing happens on the delegate's thread. Filling fans and the adapter and view
                // updates are posted to the handler thread.
                JSONObject obj = request.getJsonData();
                final boolean hasMore = WebUtils.getJsonBoolean(obj, "hasmore", false);
                // Written on the delegate's thread before the list is filled; onLoadMore reads it
                // later on the UI thread.
                nextOffset = WebUtils.getJsonInt(obj, "next_offset");
                // Captured now because offset may change before the posted runnable runs.
                final boolean replace = offset == 0;
                final List<Fans> loaded = new ArrayList<>();
                JSONArray list = WebUtils.getJsonArray(obj, "following");
                // A missing following array counts as an empty page, so a first page without it
                // shows the empty view.
                int size = list == null ? 0 : list.size();
                for(int i=0;i< size;i++){
                    JSONObject jobj = WebUtils.getJsonObject(list, i);
                    Fans fans2 = Fans.fromJson(jobj);
                    fans2.setFollowed(true);
                    loaded.add(fans2);
                }
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        if(replace) {
                            fans.clear();
                        }
                        fans.addAll(loaded);
                        fAdapter.setData(fans);
                        carePeopleListView.setPullLoadEnable(hasMore);
                        // The empty view follows the accumulated list, not this page, so an empty
                        // later page keeps earlier rows visible.
                        findNobody.setVisibility(fans.size()==0?View.VISIBLE:View.GONE);
                    }
                });
            }
        });
        urlRequest.start();
    }

    /**
     * Runs on every text change with no paging parameters. Each response to the latest text
     * replaces all earlier results; responses to older text are ignored.
     */
    private void searchNickName(String str){
        // Each call takes a new sequence number; typing "a" then "ab" gives seq 1 and 2, and if
        // the "a" response arrives last, its 1 no longer equals searchSeq and it is dropped.
        final int seq = ++searchSeq;

        HashMap<String, Object> params = new HashMap<>();
        // Only the filter is sent, with no offset or limit, so the results are whatever single
        // response the server returns for it.
        params.put("filter",str);

        UrlRequest urlRequest = new UrlRequest(String.format(FOLLOW_URL,userID),params);
        urlRequest.setDelegate(new UrlRequest.RequestDelegate() {

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String error) {
                // Failure leaves the previous results and the list visibility as they were.
                ViewUtils.showToast(getString(R.string.circle_net_failed), Toast.LENGTH_LONG);
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                });
            }

            @Override
            public void requestFinished(UrlRequest request) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                });

                JSONObject obj = request.getJsonData();
                final List<Fans> found = new ArrayList<>();


                JSONArray list = WebUtils.getJsonArray(obj, "following");

                if(list!=null){
                    int size = list.size();
                    for(int i=0;i< size;i++){
                        JSONObject jobj = WebUtils.getJsonObject(list, i);
                        Fans fans2 = Fans.fromJson(jobj);
                        fans2.setFollowed(true);
                        found.add(fans2);
                    }
                }

                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        if(seq != searchSeq) {
                            return;
                        }
                        searchFans.clear();
                        searchFans.addAll(found);
                        searchFAdapter.setData(searchFans);
                        // The result list shows only when at least one match came back.
                        searchListLayout.setVisibility(LangUtils.isEmpty(searchFans)?View.GONE:View.VISIBLE);
                    }
                });
            }
        });
        urlRequest.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked; any returning screen that sets user_home_data_changed, such
        // as the profiles opened with 257, reloads from the first page.
        if(data != null && data.getBooleanExtra("user_home_data_changed", false) ) {
            offset = 0;
            fetchFollow();
        }
    }

    @Override
    public void onRefresh() {
        offset=0;
        fetchFollow();
    }

    @Override
    public void onLoadMore() {
        // Only reachable after a response with hasmore has enabled pull-load.
        offset = nextOffset;
        fetchFollow();
    }

    @Override
    public void onClick(View v) {
        if(v==careGYMTV){
            Bundle bundle=new Bundle();
            bundle.putInt("follow_user_id",userID);
            JumpCenter.Jump2Activity(FollowActivity.this, UserFavoriteGymsActivity.class, -1, bundle);
        }
        else if(v == cancelTv)
        {
            anim(false);
            // Rebinds the main adapter to fans before leaving search; searchResultLayout and
            // onBackPressed repeat the same three steps.
            fAdapter.setData(fans);
            closeSoftKeyBoard();
        }else if(v==leftBtn){
            finish();
        }else if(v==loadBtn){
            fetchFollow();
        }else if(v==searchPicTv){
            // Focus is requested before anim, so the focus listener also calls anim(true); both
            // calls set the same state.
            careSearch.setFocusable(true);
            careSearch.setFocusableInTouchMode(true);
            careSearch.requestFocus();
            openSoftKeyBoard();
            anim(true);
        }else if(v==searchResultLayout){
            anim(false);
            fAdapter.setData(fans);
            closeSoftKeyBoard();
        }
    }

    @Override
    public void onBackPressed() {
        if(isInSearchUI){
            anim(false);
            fAdapter.setData(fans);
            closeSoftKeyBoard();
        }else{
            finish();
        }

    }

    private class SearchClickLisener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Leaves search before opening the profile so that returning shows the main list;
            // clearing the text only hides the list and bumps searchSeq without touching
            // searchFans, so the tapped item is still read from it below.
            anim(false);
            closeSoftKeyBoard();

            Bundle bundle = new Bundle();
            bundle.putInt("current_user_id", searchFAdapter.getItem(position).getId());
            JumpCenter.Jump2Activity(FollowActivity.this, UserHomePageActivity.class, 257, bundle);
        }
    }

    private class FansClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 第 0 项是列表头
            if (position==0)
                return;
            Bundle bundle = new Bundle();
            // Shifted by one for the header; tapping position 1 opens fAdapter item 0.
            bundle.putInt("current_user_id", fAdapter.getItem(position-1).getId());
            JumpCenter.Jump2Activity(FollowActivity.this, UserHomePageActivity.class, 257, bundle);
        }
    }

    private class NickETWatcher implements TextWatcher{
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if(s==null||s.length()==0){
                // Empty text bumps searchSeq without sending a request, so any response still in
                // flight fails the seq check and cannot refill the hidden list.
                animStart(0);
                searchSeq++;
            }else{
                animStart(1);
                searchNickName(s.toString());
            }

        }
    }
}
