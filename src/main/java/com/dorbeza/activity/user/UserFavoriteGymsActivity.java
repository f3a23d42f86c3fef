/*
 * Lists the gyms a user follows in pages of 10, with pull-to-refresh, load-more and a keyword
 * search box that filters from the first page. Creation, resume after a change in the followed-gym
 * count, typing, the editor action, the search button, refresh and load-more all go through
 * startRequest. startRequest keeps one shared parameter object whose offset records the page being
 * fetched. Replies come back through the base activity callbacks: success replaces or extends the
 * list depending on that offset, while either failure path dismisses the dialog, rolls the offset
 * back and shows a toast. Tapping a gym opens its merchant page.
 */
package com.dorbeza.activity.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.request.UserFavoriteGymsRequestParam;
import com.dorbeza.model.response.UserFavoriteGymsResponse;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 我关注的场馆
 */
public class UserFavoriteGymsActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Request code passed when opening a gym's merchant page.
     */
    private static final int REQUEST_MERCHANT_INFO = 122;
    private static final int LIMIT = 10;
    @From(R.id.collection_list)
    private XListView listView;
    @From(R.id.empty_layout)
    private RelativeLayout emptyView;
    private FavoriteGymListAdapter collectionAdapter;
    /**
     * Backing list shared with collectionAdapter. It is cleared and appended to in place and is
     * never reassigned after initUI.
     */
    private List<UserFavoriteGymsResponse.UserFavoriteGym> userFavoriteGyms;
    /**
     * Created on the first request and then reused, so offset and keyword carry over between
     * calls.
     */
    private UserFavoriteGymsRequestParam requestParam;
    @From(R.id.btn_search)
    private Button btnSearch;
    @From(R.id.edt_search)
    private EditText edtSearch;
    /**
     * Sent as the uid string. With no follow_user_id extra it stays -1 and the request carries
     * "-1".
     */
    private int mUserID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        setTitle(getString(R.string.fav_gym_title), true);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            mUserID = b.getInt("follow_user_id", -1);
        }

        initUI();
        showLoadingDialog();
        // The first load passes no keyword, since the search box starts empty.
        startRequest(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the first page with the current search text, but only when the session
        // reports that the followed-gym count changed.
        if (CardSessionManager.getSessionManager().isUserCareGymCountChanged()) {
            startRequest(true, getSearchKeyword());
        }
    }

    /**
     * 初始化列表页面
     */
    private void initUI() {
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke, including clearing the box, restarts the search at offset 0.
                // Clearing sends a null keyword, so the unfiltered list comes back.
                startRequest(true, getSearchKeyword());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handle = false;
                // Accepts the send action or a raw Enter key-down. Returning true marks the event
                // as consumed; any other action is passed on.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_DOWN == event.getAction())) {
                    startRequest(true, getSearchKeyword());
                    handle = true;
                }
                return handle;
            }
        });
        btnSearch.setOnClickListener(this);
        listView.setPullLoadEnable(false);
        // The empty view shows whenever the adapter holds no gyms.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item is ignored, so positions that hold no gym open nothing.
                final UserFavoriteGymsResponse.UserFavoriteGym m = (UserFavoriteGymsResponse.UserFavoriteGym) parent
                        .getItemAtPosition(position);
                if (m != null) {
                    gotoGymDetailPage(m.id);
                }
            }
        });
        userFavoriteGyms = new ArrayList<UserFavoriteGymsResponse.UserFavoriteGym>();
        collectionAdapter = new FavoriteGymListAdapter(this, userFavoriteGyms);
        listView.setAdapter(collectionAdapter);
        listView.setXListViewListener(this);
    }

    private void startRequest(boolean isReset) {
        startRequest(isReset, null);
    }

    /**
     * 启动请求
     *
     * @param isReset 是否从第一页开始请求
     */
    private void startRequest(boolean isReset, String keyword) {
        // Only the first call builds the parameter object; later calls keep it and overwrite
        // offset and keyword.
        if (requestParam == null) {
            requestParam = createRequestParam(String.valueOf(mUserID));
            requestParam.limit = LIMIT;
        }
        
        // Load-more steps the offset by LIMIT: 0, 10, 20, and so on. The offset advances when the
        // request is sent and steps back when it fails.
        requestParam.offset = isReset ? 0 : requestParam.offset + LIMIT;
        // A null keyword means no filter, because getSearchKeyword turns an empty box into null.
        requestParam.keyword = keyword;
        // Sends through the inherited request method. The reply arrives in onResponseSuccess,
        // onResponseError or onNetError below.
        startRequest(XService.UserFavoriteGymsList, requestParam);
    }

    private UserFavoriteGymsRequestParam createRequestParam(String uid) {
        UserFavoriteGymsRequestParam param = new UserFavoriteGymsRequestParam();
        param.limit = LIMIT;
        param.uid = uid;
        param.offset = 0;
        param.keyword = "";
        return param;
    }

    @Override
    public void onRefresh() {
        startRequest(true, getSearchKeyword());
        // The spinner is stopped after 500 ms whatever the reply does; the list update happens
        // separately in refreshListView.
        ViewUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.stopRefresh();
            }
        }, 500L);
    }

    @Override
    public void onLoadMore() {
        // Advances the offset by LIMIT, and a failure rolls it back in dealWithNetErrorCondition.
        startRequest(false, getSearchKeyword());
        ViewUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.stopLoadMore();
            }
        }, 500L);
    }

    @Override
    protected void onResponseSuccess(UrlRequest request, BaseResult data) {
        super.onResponseSuccess(request, data);
        dismissLoadingDialog();
        UserFavoriteGymsResponse response = (UserFavoriteGymsResponse) data;

        refreshListView(response);
    }

    @Override
    protected void onResponseError(UrlRequest request, int code, String message) {
        super.onResponseError(request, code, message);
        dealWithNetErrorCondition();
    }

    @Override
    protected void onNetError(UrlRequest request, int statusCode) {
        super.onNetError(request, statusCode);
        dealWithNetErrorCondition();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == btnSearch) {
            startRequest(true, getSearchKeyword());
        }
    }

    /**
     * Returns null when the box is missing, has no text or is empty by LangUtils.isEmpty, so an
     * empty keyword is never sent.
     */
    private String getSearchKeyword() {
        String keyword = null;
        if (edtSearch != null && edtSearch.getText() != null) {
            keyword = edtSearch.getText().toString();
            if (LangUtils.isEmpty(keyword)) {
                keyword = null;
            }
        }
        return keyword;
    }

    private void gotoGymDetailPage(String gymId) {
        Bundle bundle = new Bundle();
        // The merchant page receives today's date and the gym id as a Long. An id that does not
        // parse becomes 0.
        bundle.putSerializable("card_merchant_select_date", new Date());
        bundle.putSerializable("single_card_merchant_id", LangUtils.parseLong(gymId, 0L));
        JumpCenter.Jump2Activity(this, MerchantActivity.class,
                REQUEST_MERCHANT_INFO, bundle);
    }

    private void dealWithNetErrorCondition() {
        dismissLoadingDialog();
        // Steps back one page so the next load-more asks for the same page again. Example: from
        // offset 10, a load-more sends 20; if it fails, the offset returns to 10. A failed reset
        // stays at 0.
        if (requestParam != null && requestParam.offset > 0) {
            requestParam.offset -= LIMIT;
        }
        ViewUtils.showToast(
                getString(R.string.fav_fetch_failed),
                1);
    }

    private void refreshListView(UserFavoriteGymsResponse response) {
        if (response != null && response.data != null) {
            // requestParam.offset holds the offset of the request just sent, so 0 means a fresh
            // search or refresh: the list is emptied and scrolled to the top before the new gyms
            // are added.
            if (requestParam.offset == 0) {
                userFavoriteGyms.clear();
                listView.setSelection(0);
            }
            // Load-more is enabled only while the server reports more results.
            listView.setPullLoadEnable(response.data.hasMore);
            userFavoriteGyms.addAll(response.data.gyms);
            collectionAdapter.notifyDataSetChanged();
        }
    }
}
