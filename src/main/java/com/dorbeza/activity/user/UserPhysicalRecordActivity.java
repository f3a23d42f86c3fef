/*
 * Loads physical-test records page by page from the server and shows them in a list. onCreate
 * sends the first request for the gym in mPageParam. Every later page is requested by loadMore
 * when the list is scrolled to its end, using the URL the last response gave. isLoading and
 * mMoreUrl are the shared state: a request starts only when none is running and a next-page URL is
 * known. A success appends the records and a failure stops paging; both end the loading state and
 * update the empty view.
 */
package com.dorbeza.activity.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.XAnnotation;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.base.net.XRequest;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.XUserPhysicalRecord;
import com.dorbeza.model.response.UserPhysicalRecordResponse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 体测报告页面：列出用户在某场馆（页面参数 gymId）的体测记录（测量日期、体重、体脂率、肌肉量），
 * 滑到底部时按服务器给的 more_url 取下一页。
 */
public class UserPhysicalRecordActivity extends BaseActivity {

    /**
     * The %s takes the gym id: gym 12 gives client/gym/12/physical-records?page_size=10.
     */
    private static final String PHYSICAL_RECORDS_URL = "client/gym/%s/physical-records?page_size=10";

    @XAnnotation
    private BasePageParam mPageParam;

    private ListView mListView;
    private TextView mEmptyView;
    private RecordAdapter mAdapter;

    /**
     * URL of the next page, or null when there is none or the last request failed; loadMore does
     * nothing while it is null or empty.
     */
    private String mMoreUrl;
    /**
     * True while a request is running, so the many onScroll calls send at most one request at a
     * time.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_physical_record);
        setTitle(getString(R.string.activity_user_physical_record_title), true);

        mListView = ViewUtils.find(this, R.id.lv_physical_record);
        mEmptyView = ViewUtils.find(this, R.id.tv_physical_record_empty);
        mAdapter = new RecordAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last row is on screen: with 10 rows, first visible 4 and 6
                // visible, 4 + 6 >= 10. The totalItemCount check keeps an empty list from
                // triggering this, and loadMore filters out the repeated calls.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMore();
                }
            }
        });
        // Hidden until a response or a failure has arrived, so the empty text does not show while
        // the first page is still loading.
        mEmptyView.setVisibility(View.GONE);

        // Set before the first request so that a scroll event during that load cannot start a
        // second one; mMoreUrl is also still null at this point.
        isLoading = true;
        showLoadingDialog();
        XRequest.startRequest(this, String.format(PHYSICAL_RECORDS_URL, mPageParam.gymId),
                UserPhysicalRecordResponse.class);
    }

    private void loadMore() {
        if (!isLoading && LangUtils.isNotEmpty(mMoreUrl)) {
            isLoading = true;
            XRequest.startRequest(this, mMoreUrl, UserPhysicalRecordResponse.class);
        }
    }

    @Override
    protected void onResponseSuccess(UrlRequest request, BaseResult result) {
        super.onResponseSuccess(request, result);
        // Only records responses are handled here; any other result reaching this callback leaves
        // the list as it is.
        if (result instanceof UserPhysicalRecordResponse) {
            dismissLoadingDialog();
            isLoading = false;
            UserPhysicalRecordResponse response = (UserPhysicalRecordResponse) result;
            // When the server reports no more pages, the URL is dropped even if one was sent,
            // which ends paging.
            mMoreUrl = response.hasMore ? response.moreUrl : null;
            if (response.physicalRecords != null) {
                mAdapter.addAll(response.physicalRecords);
            }
            // Shown only when nothing has been loaded at all, for example when the first page
            // holds no records.
            mEmptyView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResponseError(UrlRequest request, int code, String message) {
        super.onResponseError(request, code, message);
        onLoadFailed(message);
    }

    @Override
    protected void onNetError(UrlRequest request, int statusCode) {
        super.onNetError(request, statusCode);
        onLoadFailed(null);
    }

    /**
     * Shared end of both error paths. A server message is shown when one exists; otherwise the
     * no-network text is used.
     */
    private void onLoadFailed(String message) {
        dismissLoadingDialog();
        isLoading = false;
        // Stop asking for the page that failed; scrolling would repeat the request.
        mMoreUrl = null;
        ViewUtils.showToast(LangUtils.isNotEmpty(message) ? message : getString(R.string.no_network_warn),
                Toast.LENGTH_SHORT);
        mEmptyView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * One row a record: the exam date, then weight, body fat rate and muscle mass.
     */
    private class RecordAdapter extends BaseAdapter {
        private final List<XUserPhysicalRecord> mList = new ArrayList<XUserPhysicalRecord>();
        /**
         * At most one decimal and no trailing zero: 70.0 shows as 70 and 21.5 as 21.5.
         */
        private final DecimalFormat mFormat = new DecimalFormat("0.#");

        /**
         * Appends, so each new page is added below the rows already shown.
         */
        void addAll(List<XUserPhysicalRecord> records) {
            mList.addAll(records);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public XUserPhysicalRecord getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The record's own id is used, not its position.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows use the platform's two-line layout, inflated once and reused afterwards.
            if (convertView == null) {
                convertView = LayoutInflater.from(UserPhysicalRecordActivity.this)
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            XUserPhysicalRecord record = getItem(position);
            TextView tvDate = ViewUtils.find(convertView, android.R.id.text1);
            TextView tvValues = ViewUtils.find(convertView, android.R.id.text2);
            tvDate.setText(record.date);
            tvValues.setText(getString(R.string.activity_user_physical_record_item, mFormat.format(record.weight),
                    mFormat.format(record.fatRate), mFormat.format(record.muscle)));
            return convertView;
        }
    }
}
