/*
 * Shows the treadmill run history for the gym passed in the "gym_id" extra, as a pull-to-refresh
 * list backed by a ThreadmillRecordDataSource. onCreate wires the list, the adapter and the
 * listeners, then shows a loading dialog and asks for a reload. The data source reports through
 * OnDataResultListener, and every report is posted with runInHandlerThread before it touches
 * views. Each report hands the adapter the source's whole current list, and the adapter shows a
 * month title above a row whose start month differs from the row before it. Tapping a row opens
 * that record's detail screen.
 */
package com.dorbeza.activity.treadmill;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.data.BaseDataSource;
import com.dorbeza.data.ThreadmillRecordDataSource;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.treadmill.TreadmillRecord;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class TreadmillRecordActivity extends BaseActivity {
    private ThreadmillRecordDataSource mDataSource;
    private XListView mRecordListView;
    private RecordAdapter mRecordAdapter;
    private long gymId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, and that value still goes to the data source below.
        gymId = getIntent().getLongExtra("gym_id", 0);
        setContentView(R.layout.activity_treadmill_record);
        mRecordListView = (XListView) findViewById(R.id.treadmill_record_list);
        mRecordListView.setDivider(new ColorDrawable(getResources().getColor(R.color.balance_divider_line_color)));
        mRecordListView.setDividerHeight(1);
        // A cache colour hint of 0 is fully transparent, so the list keeps its white background
        // while scrolling instead of filling with the hint colour.
        mRecordListView.setCacheColorHint(0);
        mRecordListView.setBackgroundColor(Color.WHITE);
        // Both pull gestures start off. The first reload turns refresh on, and a successful one turns
        // load-more on only while the data source reports more. This also keeps the listener below
        // from reading mDataSource before it is assigned.
        mRecordListView.setPullLoadEnable(false);
        mRecordListView.setPullRefreshEnable(false);

        View emptyView = findViewById(R.id.treadmill_record_empty);
        mRecordListView.setEmptyView(emptyView);
        setTitle(getString(R.string.treadmill_start_right), true);
        mRecordAdapter = new RecordAdapter(getApplicationContext());
        mRecordListView.setAdapter(mRecordAdapter);
        // Hidden after setAdapter so the empty placeholder does not appear while the first load is
        // still running.
        emptyView.setVisibility(View.GONE); // 默认不显示
        mRecordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The record comes from the parent's getItemAtPosition, and its own id is used
                // because the adapter's getItemId is always 0.
                TreadmillRecord record = (TreadmillRecord) parent.getItemAtPosition(position);
                JumpCenter.jumpTreadmillDetail(TreadmillRecordActivity.this, record.getId());
                CardManager.logUmengEvent("Running_data_details");
            }
        });
        mRecordListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // true asks for a reload, false for more data; either way the result arrives
                // through the listener set on the data source below.
                mDataSource.loadData(true);
            }

            @Override
            public void onLoadMore() {
                mDataSource.loadData(false);
            }
        });
        mDataSource = new ThreadmillRecordDataSource(10, gymId);
        mDataSource.setStatus(2);
        mDataSource.setOnDataResultListener(new BaseDataSource.OnDataResultListener() {
            @Override
            public void onReloadDataFinished(final BaseDataSource dataSource, boolean result) {
                if (result) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            // The loading dialog from onCreate is dismissed once a reload
                            // reports back.
                            dismissLoadingDialog();
                            // The adapter gets the source's full list, not a single page, so rows
                            // already shown are replaced rather than appended.
                            mRecordAdapter.setRecordList(dataSource.getDataList());
                            mRecordListView.stopRefresh();
                            mRecordListView.setPullRefreshEnable(true);
                            // After a successful reload, load-more is enabled only if the source
                            // says more data exists, e.g. off once the last page has arrived.
                            mRecordListView.setPullLoadEnable(dataSource.isHasMore());
                        }
                    });

                } else {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the rows already shown stay. Refresh is enabled again so
                            // the user can retry, and the load-more state is left as it was.
                            dismissLoadingDialog();
                            mRecordListView.stopRefresh();
                            mRecordListView.setPullRefreshEnable(true);
                        }
                    });
                }
            }

            @Override
            public void onLoadMoreDataFinished(final BaseDataSource dataSource, boolean result) {
                if (result) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            // As with reload, the whole accumulated list replaces the adapter's
                            // contents.
                            mRecordAdapter.setRecordList(dataSource.getDataList());
                            mRecordListView.stopLoadMore();
                            mRecordListView.setPullLoadEnable(dataSource.isHasMore());
                        }
                    });
                } else {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed load-more only stops the footer spinner. Pull-load stays
                            // enabled, so the user can pull again to retry.
                            mRecordListView.stopLoadMore();
                        }
                    });
                }
            }

        });

        showLoadingDialog();
        mDataSource.loadData(true);
    }


    /**
     * Static and built with the application context, so the adapter holds no reference to the
     * activity.
     */
    private static class RecordAdapter extends BaseAdapter {

        private List<TreadmillRecord> recordList;
        private Context context;

        public RecordAdapter(Context context) {
            this.context = context;
        }

        public void setRecordList(List<TreadmillRecord> recordList) {
            // The list is copied, so later changes to the data source's list do not reach the rows
            // until the next call. null gives an empty list (count 0).
            this.recordList = recordList == null ? null : new ArrayList<TreadmillRecord>(recordList);
            ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    // Posted like the other view updates, so the list redraws through the handler
                    // even if this is called from another thread.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return recordList == null ? 0 : recordList.size();
        }

        @Override
        public Object getItem(int position) {
            // Reports null for every position while no list has been set.
            return recordList == null ? null : recordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Always 0; row identity comes from the record itself (see the click listener).
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.treadmill_record_list_item, null);
                ViewHolder viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            TreadmillRecord record = recordList.get(position);
            // The first row has no predecessor, so isSameMonth receives null for the earlier start
            // time.
            TreadmillRecord previousRecord = (position == 0 ? null : recordList.get(position - 1));
            boolean isSameMonth = LangUtils.isSameMonth(previousRecord == null ? null : previousRecord.getStartTime(), record.getStartTime());
            // The title shows when the month changes, e.g. rows from March, March, February show
            // the title on rows 0 and 2 only.
            viewHolder.setData(record, !isSameMonth);
            return convertView;
        }

        private class ViewHolder {

            TextView titleTextView;
            TextView disTextView;
            TextView timeTextView;
            TextView durationTextView;

            ViewHolder(View convertView) {
                titleTextView = (TextView) convertView.findViewById(R.id.treadmill_record_item_title_text);
                disTextView = (TextView) convertView.findViewById(R.id.treadmill_record_item_dis_text);
                timeTextView = (TextView) convertView.findViewById(R.id.treadmill_record_item_time_text);
                durationTextView = (TextView) convertView.findViewById(R.id.treadmill_record_item_duration_text);
            }

            void setData(TreadmillRecord record, boolean showMonth) {
                if(record != null) {
                    // Two decimals using the default locale, e.g. 3.456 becomes "3.46".
                    disTextView.setText(String.format("%.2f",record.getDistance()));
                    timeTextView.setText(record.getShowStartTime());
                    durationTextView.setText(record.getShowDuration());
                    titleTextView.setVisibility(showMonth ? View.VISIBLE : View.GONE);
                    // The text is set only when the title shows. A recycled row that had a title
                    // gets it hidden by the line above.
                    if(showMonth)  titleTextView.setText(record.getShowMonthTitle());
                }
            }

        }
    }


}
