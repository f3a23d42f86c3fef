/*
 * Invite-friends screen offering share entries, a contacts invite and a user search with paged
 * results. A search goes through CardDataManager.searchUser with the stored query, a page size and
 * nextOffset. The reply comes back as a BefriendUsrInfo event on the main thread;
 * onSearchResultEventMainThread receives it, and updateUI draws it only while isInSearchUI is set.
 * A nextOffset of 0 marks a new search whose results replace the list, while later pages append.
 * The activity registers with the EventBus in onCreate and unregisters in onDestroy, and result
 * taps round-trip through request code 257 to update follow state.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.adapter.FansAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.model.BefriendUsrInfo;
import com.dorbeza.model.Fans;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ShareHelper;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.ViewWrapper;
import com.dorbeza.view.MeItemView;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BeFriendActivity extends BaseActivity implements XListView.IXListViewListener{

    private MeItemView meItemWechat; //微信分享
    private MeItemView meItemSina; //微博分享
    private MeItemView meItemQICQ;//QICQ分享
    private MeItemView meItemContacts;//通讯录

    private RelativeLayout titleLayout;
    private RelativeLayout titleSearchLayout;

    private TextView searchBtn;//搜索按钮
    private TextView searchPicTv;
    private TextView searchEmptyTv;

    private EditText searchEditView; //搜索的编辑框

    private XListView friendListView;
    private LinearLayout searchResultLayout;
    private LinearLayout searchListLayout;
    private ImageView backImg;
    private ImageView searchBackImg;

    private LinearLayout netFailedLayout;
    private Button netFailedBtn;//网络失败按钮

    /**
     * Number of users requested per search page.
     */
    private static final int LIMIT_SEARCH_USER = 10;
    /**
     * Offset sent with the next search; 0 starts a new search and makes updateUI clear old
     * results, otherwise it holds the value the last reply returned.
     */
    private int nextOffset = 0;
    /**
     * Last submitted query; a query equal to it is not sent again, and it is reset to an empty
     * string when leaving search so the same text can be searched again.
     */
    private String searchUsrInfoStr;

    /**
     * Set only by openSoftKeyBoard and cleared by backOriginUI; search events arriving while it is
     * false only stop the list indicators.
     */
    private boolean isInSearchUI = false;
    /**
     * XListView position of the last tapped result, counting the header at position 0, so the list
     * index is one less.
     */
    private int lastClickUsrPos = 0;

    private ShareHelper mShareHelper;//三方分享
    //请求搜索用户 get
    private static final String BE_FRIEND_SEARCH_USER_URL = "/client/user/search";

    private List<Fans> searchResult;
    FansAdapter userAdapter;


    //微信分享要用到的相关字段
    private String strWeiXinUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.dorbeza.xx";//微信直接分享的链接地址
    /**
     * These share texts are field initializers, so they are resolved when the activity object is
     * constructed, before onCreate runs.
     */
    private String strWeiXinDesc = ViewUtils.getString(R.string.be_friend_share_desc);
    private String strWeiXinTitle = ViewUtils.getString(R.string.share_weixin_title_default);

    //QQ 分享要用到的相关字段
    private String strQQUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.dorbeza.xx";
    private String strQQDesc = ViewUtils.getString(R.string.be_friend_share_desc);
    private String strQQTitle = ViewUtils.getString(R.string.share_qq_title_default) ;


    //sina 分享要用到的相关字段
    private String strWeiboUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.dorbeza.xx";
    private String strWeiboDesc = ViewUtils.getString(R.string.be_friend_sina_share_desc);
    private String strWeiboTitle = ViewUtils.getString(R.string.share_weibo_title_default);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_be_friend);
        initUI();
        // Registered after initUI, so every view updateUI touches has already been found when an
        // event is delivered.
        EventBus.getDefault().register(this);
    }

    private void initUI() {
        titleLayout = (RelativeLayout) ViewUtils.find(this, R.id.title_layout);
        titleSearchLayout = (RelativeLayout) ViewUtils.find(this, R.id.title_search_layout);
        searchEditView = (EditText) ViewUtils.find(this, R.id.care_search_edit);
        searchBtn = (TextView) ViewUtils.find(this, R.id.care_search_tv);
        searchPicTv = (TextView) ViewUtils.find(this, R.id.care_search_edit_pic);

        meItemContacts = (MeItemView) ViewUtils.find(this, R.id.be_friend_contacts);
        meItemQICQ = (MeItemView) ViewUtils.find(this,R.id.be_friend_qicq);
        meItemSina = (MeItemView) ViewUtils.find(this,R.id.be_friend_sina);
        meItemWechat = (MeItemView) ViewUtils.find(this,R.id.be_friend_wechat);


        searchResultLayout = (LinearLayout) ViewUtils.find(this, R.id.search_after_layout);
        searchListLayout = (LinearLayout) ViewUtils.find(this, R.id.search_List_layout);
        searchEmptyTv = (TextView) ViewUtils.find(this, R.id.search_no_result);
        friendListView = (XListView) ViewUtils.find(this, R.id.search_after_lv);
        backImg = (ImageView) ViewUtils.find(this, R.id.left_btn);
        searchBackImg = (ImageView) ViewUtils.find(this, R.id.care_search_back);

        netFailedLayout = (LinearLayout) ViewUtils.find(this, R.id.layout_load_failed);
        netFailedBtn = ViewUtils.find(netFailedLayout, R.id.btn_load_again);

        meItemContacts.setLeftText(getString(R.string.be_friend_phone_title));
        meItemWechat.setLeftText(getString(R.string.be_friend_wechat_title));
        meItemSina.setLeftText(getString(R.string.be_friend_sina_title));
        meItemQICQ.setLeftText(getString(R.string.be_friend_qicq_title));
        meItemContacts.setLeftImage(R.drawable.ic_be_friend_contact);
        meItemWechat.setLeftImage(R.drawable.wechat_mid_icon);
        meItemQICQ.setLeftImage(R.drawable.qq_mid_icon);
        meItemSina.setLeftImage(R.drawable.sina_mid_icon);


        backImg.setOnClickListener(this);
        searchBackImg.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        meItemWechat.setOnClickListener(this);
        meItemQICQ.setOnClickListener(this);
        meItemSina.setOnClickListener(this);
        meItemContacts.setOnClickListener(this);
        searchPicTv.setOnClickListener(this);
        netFailedBtn.setOnClickListener(this);
        searchResultLayout.setOnClickListener(this);
        friendListView.setXListViewListener(this);
        friendListView.setPullRefreshEnable(true);
        // Item clicks go to SearchClickLisener, which skips the header row.
        friendListView.setOnItemClickListener(new SearchClickLisener());

        //搜索框内文本变化监听器
        searchEditView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Only recolors the search button; an empty box does not disable it, and onClick
            // checks emptiness itself.
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    searchBtn.setTextColor(getResources().getColor(R.color.dark_shadow));
                } else {
                    searchBtn.setTextColor(getResources().getColor(R.color.btn_orange_text));
                }
            }
        });

        //搜索框焦点改变监听器
        searchEditView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                anim(hasFocus);
            }
        });

        //软键盘中搜索键监听器
        searchEditView.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handle =false;
                // The search key submits only a non-empty query that differs from the last one, by
                // clicking searchBtn so both routes share one path; the key event is consumed
                // either way.
                if(actionId==EditorInfo.IME_ACTION_SEARCH) {

                    String tmpStr = searchEditView.getText().toString();
                    if(LangUtils.isNotEmpty(tmpStr)) {
                        if (!tmpStr.equals(searchUsrInfoStr)) {//搜索内容不能相同
                            searchBtn.performClick();
                        }
                    }
                    handle = true;
                }
                return handle;
            }
        });

        initData();
    }

    private void initData() {
        // searchResult is the single list handed to the adapter and mutated by updateUI and
        // onActivityResult.
        searchResult = new ArrayList<Fans>();
        userAdapter = new FansAdapter(BeFriendActivity.this, searchResult);
        friendListView.setAdapter(userAdapter);

        mShareHelper = new ShareHelper(this);
    }

    private void updateUI(BefriendUsrInfo event) {

        // The clear decision uses nextOffset as it was when the request was sent, so only a new
        // search or refresh replaces results; e.g. 10 users at offset 0, then 10 more at offset
        // 10, gives 20 rows.
        if (event.bResult) {
            List<Fans> array = event.getUsrList();
            if (nextOffset == 0) {
                searchResult.clear();
            }
            if (array != null) {
                searchResult.addAll(array);
            }

            // The reply's offset becomes the one the next load-more sends.
            nextOffset = event.getNextOffset();
            boolean hasMore = event.hasMore();
            friendListView.setPullLoadEnable(hasMore);

            if (LangUtils.isNotEmpty(searchResult)) {
                searchListLayout.setVisibility(View.VISIBLE);
                searchResultLayout.setVisibility(View.VISIBLE);
                friendListView.setVisibility(View.VISIBLE);
                searchEmptyTv.setVisibility(View.GONE);
                netFailedLayout.setVisibility(View.GONE);

                userAdapter.setData(searchResult);
            } else {
                searchListLayout.setVisibility(View.VISIBLE);
                searchResultLayout.setVisibility(View.VISIBLE);
                friendListView.setVisibility(View.GONE);
                searchEmptyTv.setVisibility(View.VISIBLE);
                netFailedLayout.setVisibility(View.GONE);
            }
        } else {
            // Only failure type 1 changes the screen: paging is reset, the list emptied and the
            // retry panel shown; other failures leave the screen as it was.
            if (event.nFailedType == 1) {
                nextOffset = 0;
                searchResult.clear();
                userAdapter.setData(searchResult);

                searchListLayout.setVisibility(View.VISIBLE);
                searchResultLayout.setVisibility(View.VISIBLE);
                friendListView.setVisibility(View.GONE);
                searchEmptyTv.setVisibility(View.GONE);
                netFailedLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Swaps the normal title bar and the search title bar with alpha animations through
     * ViewWrapper, and shows the tap-to-dismiss result layout only while the box has focus.
     */
    private void anim(boolean hasFocus) {
        searchResultLayout.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        searchPicTv.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
        // Both title bars are made visible first so either can animate; the one being left is
        // hidden 100 ms later.
        titleLayout.setVisibility(View.VISIBLE);
        titleSearchLayout.setVisibility(View.VISIBLE);

        ViewWrapper titleSearchWrapper = new ViewWrapper(titleSearchLayout);
        ViewWrapper titleWrapper = new ViewWrapper(titleLayout);

        if (hasFocus) {
            ObjectAnimator.ofFloat(titleSearchWrapper, "alpha", 0f, 1f).setDuration(100).start();
            ObjectAnimator.ofFloat(titleWrapper, "alpha",0f,0f).setDuration(200).start();

            ViewUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleLayout.setVisibility(View.GONE);
                }
            },100);
        } else {
            ObjectAnimator.ofFloat(titleSearchWrapper, "alpha", 0f, 0f).setDuration(100).start();
            ObjectAnimator.ofFloat(titleWrapper, "alpha",0f,1f).setDuration(200).start();

            ViewUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleSearchLayout.setVisibility(View.GONE);
                }
            },100);
        }
    }

    /**
     * Hides every search panel and closes the keyboard, which also empties the search box.
     */
    private void backOriginUI() {
        isInSearchUI = false;
        searchResultLayout.setVisibility(View.GONE);
        searchListLayout.setVisibility(View.GONE);
        friendListView.setVisibility(View.GONE);
        searchEmptyTv.setVisibility(View.GONE);
        netFailedLayout.setVisibility(View.GONE);

        closeSoftKeyBoard();
    }

    //隐藏键盘
    private void closeSoftKeyBoard() {
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Text and focus are cleared only when the input method is active; otherwise the box keeps
        // its text.
        boolean isOpen = m.isActive();
        if (isOpen) {
            searchEditView.setText("");
            searchEditView.clearFocus();
            m.hideSoftInputFromWindow(searchEditView.getWindowToken(), 0);
        }
    }
    //打开软键盘
    private void openSoftKeyBoard(){
        // Entering search through here is what lets search result events reach updateUI.
        isInSearchUI = true;
        searchEditView.setFocusable(true);
        searchEditView.setFocusableInTouchMode(true);
        searchEditView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditView, InputMethodManager.SHOW_FORCED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // 257 matches the request code SearchClickLisener uses when opening a user's home page.
        if (requestCode == 257) {//从他人主页返回
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEditView, InputMethodManager.SHOW_FORCED);
            if (data.getBooleanExtra("user_home_data_changed", false)) {
                // lastClickUsrPos counts the header row, so the entry sits at lastClickUsrPos - 1;
                // its follow state is toggled in place instead of searching again.
                boolean isFollowed = searchResult.get(lastClickUsrPos - 1).isFollowed(); //注意这里有个-1，要对应好
                searchResult.get(lastClickUsrPos - 1).setFollowed(!isFollowed);
                userAdapter.setData(searchResult); //更新用户列表
            }
        }

    }

    public void onClick(View v) {
        if (v == searchPicTv) {
            openSoftKeyBoard();
            anim(true);
        }  else if (v == searchBackImg || v == searchResultLayout) {

            // Resetting the stored query lets the same text be searched again after returning.
            searchUsrInfoStr = "";
            backOriginUI();
            anim(false);
        } else if (v == backImg) {
            finish();
        } else if (v == meItemWechat) {//微信分享
            mShareHelper.wxShare(true, strWeiXinUrl, null,
                    strWeiXinDesc, null, null);

        } else if (v == meItemContacts) {//邀请手机通信录中的朋友
            JumpCenter.Jump2Activity(this, PhoneContactsActivity.class, -1, null);

        } else if (v == meItemQICQ) {

            mShareHelper.shareToQQ(strQQUrl,strQQTitle,strQQDesc);

        } else if (v == meItemSina) {
            // The Sina entry hands its URL and message to InviteSinaFriendActivity in a Bundle
            // instead of sharing directly.
            Bundle bundle = new Bundle();
            bundle.putString("weibo_share_url_key", strWeiboUrl);
            bundle.putString("weibo_share_msg_key", strWeiboDesc);
            JumpCenter.Jump2Activity(this, InviteSinaFriendActivity.class, -1, bundle);

        } else if (v == searchBtn) {
            String tmpStr = searchEditView.getText().toString();
            if(LangUtils.isNotEmpty(tmpStr)) {
                if (!tmpStr.equals(searchUsrInfoStr)) {
                    // The query is stored before sending because searchUser reads it from this
                    // field.
                    searchUsrInfoStr = tmpStr;
                    searchEmptyTv.setVisibility(View.GONE);
                    searchListLayout.setVisibility(View.GONE);//把listview隐藏,然后等请求获得后再显示
                    nextOffset = 0;//置为分页索引为0，代表新的搜索请求
                    searchUser();
                }
            }
        } else if (v == netFailedBtn) {
            // Retry resends the stored query with the current nextOffset, which failure type 1 has
            // already reset to 0.
            searchUser();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchResultEventMainThread(BefriendUsrInfo event) {
        // Indicators stop for every event, including ones ignored because search was left.
        friendListView.stopLoadMore();
        friendListView.stopRefresh();

        if (isInSearchUI) {
            updateUI(event);
        }
    }

    private void searchUser() { //搜索相关用户
        // Only sends the request; the result arrives later through onSearchResultEventMainThread.
        CardDataManager.searchUser(searchUsrInfoStr, LIMIT_SEARCH_USER, nextOffset);
    }

    @Override
    public void onRefresh() {
        nextOffset = 0;//置为分页索引为0，代表新的搜索请求
        searchUser();
    }

    @Override
    public void onLoadMore() {
        // Sends nextOffset as last set from a reply, so the next page is appended to the list.
        searchUser();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves search mode, like the search back button, and finishes the activity
        // only from the normal view.
        if (isInSearchUI) {
            searchUsrInfoStr = "";
            backOriginUI();
            anim(false);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops event delivery once the activity is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Opens the tapped user's home page with request code 257 and remembers the position so
     * onActivityResult can update that entry.
     */
    private class SearchClickLisener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if(position != 0) { //0号位置是headerview
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditView.getWindowToken(), 0);  //隐藏输入法

                lastClickUsrPos = position; //缓存点击位置
                Bundle bundle = new Bundle();
                // Adapter items start after the header, so position 1 maps to adapter index 0.
                bundle.putInt("current_user_id",userAdapter.getItem(position - 1).getId());
                JumpCenter.Jump2Activity(BeFriendActivity.this, UserHomePageActivity.class, 257, bundle);
            }
        }
    }
}
