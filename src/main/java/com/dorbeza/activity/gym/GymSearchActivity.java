/*
 * Searches gyms by the typed keyword and lists the matches. search() records the keyword and asks
 * CardDataManager for up to SEARCH_LIMIT results. The answer arrives later as a
 * WebBindSearchMerchantsEvent on the main thread, which this screen receives only between register
 * in onCreate and unregister in onDestroy. The handler closes the loading dialog, then either
 * warns of a network failure or hands the list to the adapter and switches between the result list
 * and the not-found text. Tapping a row opens MerchantActivity for that gym with the current date.
 */
package com.dorbeza.activity.gym;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.model.HomeMerchant;
import com.dorbeza.model.event.WebBindSearchMerchantsEvent;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 场馆搜索页面：按关键字搜索场馆（CardDataManager.searchHomeMerchantList，结果由
 * WebBindSearchMerchantsEvent 送回），点击结果进入场馆页面 MerchantActivity。
 */
public class GymSearchActivity extends BaseActivity {

    /**
     * Upper bound on results per search, passed as the request's limit.
     */
    private static final int SEARCH_LIMIT = 100;

    private EditText gymEditSearch;
    private TextView gymTvSearch;
    private ListView resultList;
    private TextView gymNotFind;
    private SearchResultAdapter mAdapter;

    /**
     * Keyword of the search in progress; answers for other keywords (e.g. of the binding page) are
     * ignored.
     */
    private String mSearchKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_search);
        setTitle(getString(R.string.activity_gym_search_title), true);
        initUI();
        // Registered after initUI so the views exist before any event can be delivered to the
        // handler.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the bus stops delivering answers to a closing
        // screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initUI() {
        gymEditSearch = ViewUtils.find(this, R.id.gym_search_edit);
        gymTvSearch = ViewUtils.find(this, R.id.gym_search_tv);
        resultList = ViewUtils.find(this, R.id.gym_search_result_listview);
        gymNotFind = ViewUtils.find(this, R.id.gym_not_find_tv);

        mAdapter = new SearchResultAdapter();
        resultList.setAdapter(mAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header rows, so the tapped position indexes the adapter list
                // directly.
                HomeMerchant merchant = mAdapter.getItem(position);
                if (merchant != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("card_merchant_select_date", new Date());
                    bundle.putSerializable("single_card_merchant_id", merchant.getMerchantID());
                    JumpCenter.Jump2Activity(GymSearchActivity.this, MerchantActivity.class, -1, bundle);
                }
            }
        });

        // Clicks on the search text go to onClick below, which runs the same search as the
        // keyboard action.
        gymTvSearch.setOnClickListener(this);
        gymEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; other actions return false and
                // keep their default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        // Hidden until a search comes back with no matches.
        gymNotFind.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == gymTvSearch) {
            search();
        } else {
            // Clicks on other views are passed on to BaseActivity.
            super.onClick(v);
        }
    }

    private void search() {
        String key = gymEditSearch.getText().toString().trim();
        // A blank keyword only shows a toast; the previous results and mSearchKey stay as they
        // were.
        if (LangUtils.isEmpty(key)) {
            ViewUtils.showToast(getString(R.string.activity_gym_search_empty_key), Toast.LENGTH_SHORT);
            return;
        }
        // Recorded before the request starts so the handler can match the answer to it.
        mSearchKey = key;
        showLoadingDialog();
        CardDataManager.searchHomeMerchantList(CardLocationManager.getInstance().getLocation(), 0, 0, 0,
                SEARCH_LIMIT, key);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebBindSearchMerchantsEventMainThread(WebBindSearchMerchantsEvent event) {
        // mSearchKey is also null before the first search, so an answer that arrives earlier is
        // dropped.
        if (mSearchKey == null || !mSearchKey.equals(event.searchKeyWord)) {
            return;
        }
        // The dialog closes only for the answer to this screen's keyword.
        dismissLoadingDialog();
        if (!event.bResult) {
            // On failure the previous results stay on screen unchanged.
            ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
            return;
        }
        // A null list is treated as no matches, which shows the not-found text and hides the list.
        List<HomeMerchant> merchants = event.merchants != null ? event.merchants : new ArrayList<HomeMerchant>();
        mAdapter.setList(merchants);
        gymNotFind.setVisibility(merchants.isEmpty() ? View.VISIBLE : View.GONE);
        resultList.setVisibility(merchants.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * One row a gym: name, then address and distance.
     */
    private class SearchResultAdapter extends BaseAdapter {
        private List<HomeMerchant> mList = new ArrayList<HomeMerchant>();

        void setList(List<HomeMerchant> list) {
            // Holds the given list itself rather than a copy, then redraws the rows.
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public HomeMerchant getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(GymSearchActivity.this)
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            HomeMerchant merchant = getItem(position);
            TextView tvName = ViewUtils.find(convertView, android.R.id.text1);
            TextView tvLocation = ViewUtils.find(convertView, android.R.id.text2);
            tvName.setText(merchant.getName());
            // Distance is appended only when present, after two spaces: an address with a
            // formatted distance becomes the address, two spaces, then the distance; without a
            // distance the row shows the address alone.
            String distance = merchant.getDistance() != null ? LangUtils.formatDistance(merchant.getDistance()) : "";
            String location = merchant.getLocation() != null ? merchant.getLocation() : "";
            tvLocation.setText(LangUtils.isEmpty(distance) ? location : location + "  " + distance);
            return convertView;
        }
    }
}
