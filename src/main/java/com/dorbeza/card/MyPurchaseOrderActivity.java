/*
 * Lists the user's purchase orders from the /client/user/trade-orders endpoint, ten per page, with
 * pull-to-refresh, load-more and a tap that opens the order's detail screen. fetchPurchaseOrders
 * sends one request at a time, guarded by bFetching. Its callback merges the parsed orders into
 * mPurchaseOrders, takes the current page and has-more flag from the response, and posts UI
 * updates through ViewUtils.runInHandlerThread. PurchaseOrderAdapter keeps its own copy of the
 * orders and draws each row with a month header when the month changes, a relative time and a fee
 * divided by 100.
 */
package com.dorbeza.card;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.MyPurchaseOrder;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.XListView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPurchaseOrderActivity extends BaseActivity implements XListView.IXListViewListener {

    private PurchaseOrderAdapter mAdapter;
    private XListView mListView;
    private View emptyView;
    /**
     * Created by the first successful response, so it is null until then; page 1 responses replace
     * its contents and later pages append.
     */
    private List<MyPurchaseOrder> mPurchaseOrders;

    /**
     * Page number last reported by the server as current_page; load-more asks for the page after
     * it.
     */
    private int mPageIndex = 1;
    /**
     * Set while a request is in flight; fetchPurchaseOrders ignores calls made during that time,
     * so a refresh or load-more triggered then is dropped rather than queued.
     */
    private volatile boolean bFetching = false;
    private volatile boolean hasMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_purchase_orders);
        setLeft("");
        setTitle(getString(R.string.text_purchase_order));
        initUI();
    }

    private void initUI() {
        mListView = (XListView) findViewById(R.id.lv_purchase_orders);
        emptyView = findViewById(R.id.layout_empty);

        // mPurchaseOrders is still null here, so the adapter starts with no rows until setData is
        // called from the first response.
        mAdapter = new PurchaseOrderAdapter(this, mPurchaseOrders);

        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(emptyView);
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem applies the header offset, so a click on the header position gets null
                // and opens nothing.
                MyPurchaseOrder mpo = mAdapter.getItem(position);
                if (mpo != null) {
                    Bundle args = new Bundle();
                    args.putSerializable("my_purchase_order_item", mpo);
                    JumpCenter.Jump2Activity(MyPurchaseOrderActivity.this, MyPurchaseOrderDetailActivity.class, -1, args);
                }
            }
        });
        // Only a logged-in user gets the initial fetch; otherwise the list shows its empty view
        // until a pull-to-refresh.
        if (CardSessionManager.getSessionManager().isLogin()) {
            showLoadingDialog();
            fetchPurchaseOrders(1);
        }
    }

    public void fetchPurchaseOrders(int pageIndex) {
        if (!bFetching) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("perpage", 10);
            params.put("page", pageIndex);

            UrlRequest urlRequest = new UrlRequest("/client/user/trade-orders", params);

            LogUtils.d("#### fetchPurchaseOrders url = %s", urlRequest.getUrl());

            // Set before the delegate is attached and start is called, and cleared at the top of
            // both callbacks, so success and failure each release the guard even when the payload
            // is unusable.
            bFetching = true;
            urlRequest.setDelegate(new UrlRequest.RequestDelegate() {

                @Override
                public void requestFinished(UrlRequest request) {
                    bFetching = false;
                    JSONObject json = request.getJsonData();
                    LogUtils.d("#### fetchPurchaseOrders json = %s", json);
                    int code = WebUtils.getJsonInt(json, "code", -1);
                    if (code == 0) {
                        JSONObject data = WebUtils.getJsonObject(json, "data");
                        if (data != null && data.length() > 0) {
                            // The page index comes from the server rather than the requested
                            // pageIndex, so load-more continues from whatever page the server
                            // reports.
                            mPageIndex = WebUtils.getJsonInt(data, "current_page");
                            hasMore = WebUtils.getJsonBoolean(data, "has_more", false);
                            JSONArray orderArray = WebUtils.getJsonArray(data, "orders");
                            List<MyPurchaseOrder> orders = new ArrayList<MyPurchaseOrder>();
                            if (orderArray != null && orderArray.length() > 0) {
                                for (int i = 0; i < orderArray.length(); i++) {
                                    MyPurchaseOrder mpo = new MyPurchaseOrder(WebUtils.getJsonObject(orderArray, i));
                                    if (mpo != null)
                                        orders.add(mpo);
                                }
                            }

                            if (mPurchaseOrders == null)
                                mPurchaseOrders = new ArrayList<MyPurchaseOrder>();

                            // Page 1 replaces the previous orders and any other page appends; for
                            // example with ten orders loaded, a page 2 response of four gives
                            // fourteen.
                            if (mPageIndex == 1)
                                mPurchaseOrders.clear();

                            mPurchaseOrders.addAll(orders);

                            // The adapter copies mPurchaseOrders into its own list on the handler
                            // thread, then redraws.
                            ViewUtils.runInHandlerThread(new Runnable() {

                                @Override
                                public void run() {
                                    mListView.setPullLoadEnable(hasMore);

                                    mAdapter.setData(mPurchaseOrders);
                                }
                            });

                        } else {
                            // A code-0 response with no data object counts as a failure and shows
                            // the same tip as a non-zero code.
                            ViewUtils.showToast(getResources().getString(R.string.text_purchase_order_fail_tip), Toast.LENGTH_LONG);
                        }
                    } else {
                        ViewUtils.showToast(getResources().getString(R.string.text_purchase_order_fail_tip), Toast.LENGTH_LONG);
                    }
                    // Runs on every outcome of a finished request, so the loading dialog and both
                    // pull indicators are stopped.
                    ViewUtils.runInHandlerThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            mListView.stopRefresh();
                            mListView.stopLoadMore();
                        }
                    });
                }

                @Override
                public void requestFailed(UrlRequest request, int statusCode) {
                    // A request failure leaves mPageIndex and the loaded orders unchanged, so a
                    // later load-more asks for the same next page.
                    bFetching = false;
                    ViewUtils.runInHandlerThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            mListView.stopRefresh();
                            mListView.stopLoadMore();
                            ViewUtils.showToast(getResources().getString(R.string.text_purchase_order_fail_tip), Toast.LENGTH_LONG);
                        }
                    });
                }
            });
            urlRequest.start();
        }
    }

    @Override
    public void onRefresh() {
        // Clearing here only empties the activity's list; the adapter keeps showing its own copy
        // until the page 1 response arrives through setData.
        if (mPurchaseOrders != null)
            mPurchaseOrders.clear();
        fetchPurchaseOrders(1);
    }

    @Override
    public void onLoadMore() {
        // An index below 1 is raised to 1 first, so load-more requests page 2 or later; after page
        // 3 it asks for page 4.
        if (mPageIndex < 1)
            mPageIndex = 1;
        fetchPurchaseOrders(mPageIndex + 1);
    }

    /**
     * Adapter for the order rows; it holds a private copy of the orders, so changes reach the
     * screen only through setData.
     */
    public class PurchaseOrderAdapter extends BaseAdapter {

        private List<MyPurchaseOrder> mLists;
        private Context mContext;

        /**
         * Prints at most two decimals and drops trailing zeros, so 12.50 shows as 12.5 and 12.00
         * as 12.
         */
        private NumberFormat doubleFormatter = new DecimalFormat("0.##");
        private SimpleDateFormat sectionMonthFormat = null;

        public PurchaseOrderAdapter(Context context, List<MyPurchaseOrder> puchaseOrders) {
            mContext = context;
            sectionMonthFormat = new SimpleDateFormat(mContext.getString(R.string.fomat_igonor_day), Locale.getDefault());
            // A null or empty list leaves mLists null, which getCount reports as zero rows.
            if (LangUtils.isNotEmpty(puchaseOrders)) {
                mLists = new ArrayList<MyPurchaseOrder>();
                mLists.addAll(puchaseOrders);
            }
        }

        @Override
        public int getCount() {
            return mLists == null ? 0 : mLists.size();
        }

        /**
         * Clears and refills the same list, then notifies the list view; the argument must not be
         * null since addAll is called on it directly.
         */
        public void setData(List<MyPurchaseOrder> puchaseOrders) {
            if (mLists == null)
                mLists = new ArrayList<MyPurchaseOrder>();
            mLists.clear();
            mLists.addAll(puchaseOrders);
            notifyDataSetChanged();
        }

        // The list view's header shifts click positions by one
        @Override
        public MyPurchaseOrder getItem(int position) {
            // Position 0 and positions past the row count give null; position n gives the order at
            // index n-1, so with five orders position 5 is the last one.
            return position > 0 && position <= getCount() && mLists != null ? mLists.get(position - 1) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row view is inflated and its child views cached in a ViewHolder tag; recycled
            // views reuse the cached holder.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = View.inflate(mContext, R.layout.my_purchase_order_item, null);
                holder.layoutGrayMargin = (RelativeLayout) convertView.findViewById(R.id.layout_gray_margin);
                holder.layoutSectionMonth = (LinearLayout) convertView.findViewById(R.id.layout_section_month);
                holder.tvSectionMonth = (TextView) convertView.findViewById(R.id.tv_section_month);
                holder.ivOrderType = (ImageView) convertView.findViewById(R.id.iv_order_type);
                holder.tvOrderTitle = (TextView) convertView.findViewById(R.id.tv_order_title);
                holder.tvOrderTime = (TextView) convertView.findViewById(R.id.tv_order_time);
                holder.tvOrderPirce = (TextView) convertView.findViewById(R.id.tv_order_price);
                holder.tvHasReturn = (TextView) convertView.findViewById(R.id.tv_has_return);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (LangUtils.isEmpty(mLists)) {
                convertView = null;
            } else {
                MyPurchaseOrder cmPre = null;
                // The previous order decides the month header: the first row shows it without a
                // gray margin, and later rows show header and margin together only when their
                // month differs from the row above.
                if (position > 0) {
                    cmPre = mLists.get(position - 1);
                }
                MyPurchaseOrder cm = mLists.get(position);

                if (cm != null) {
                    boolean showSectionMonth = true;
                    boolean showGrayMargin = false;

                    if (cmPre == null) {
                        showSectionMonth = true;
                    } else {
                        // 显示月
                        if (!LangUtils.isSameMonth(cmPre.getTime(), cm.getTime())) {
                            showSectionMonth = true;
                        } else {
                            showSectionMonth = false;
                        }
                        // Example: orders from March, March, February give a header on the first
                        // row, nothing on the second, and header plus gray margin on the third.
                        showGrayMargin = showSectionMonth;
                    }

                    if (showSectionMonth) {
                        if (cm.getTime() != null)
                            holder.tvSectionMonth.setText(sectionMonthFormat.format(cm.getTime()));
                    }

                    holder.layoutSectionMonth.setVisibility(showSectionMonth ? View.VISIBLE : View.GONE);
                    holder.layoutGrayMargin.setVisibility(showGrayMargin ? View.VISIBLE : View.GONE);

                    // Times from today use the hour-minute pattern, yesterday's use the yesterday
                    // pattern, and older ones the full date pattern; a new formatter is built for
                    // each row.
                    SimpleDateFormat dateFormat;
                    if (cm.getTime() != null && LangUtils.isSameDay(cm.getTime(), new Date())) {
                        dateFormat = new SimpleDateFormat(mContext.getString(R.string.fomat_msg_date_hour_min), Locale.getDefault());
                    } else if (cm.getTime() != null && LangUtils.isSameDay(cm.getTime(), LangUtils.dateByAddingTimeDay(new Date(), -1))) {
                        dateFormat = new SimpleDateFormat(mContext.getString(R.string.fomat_msg_date_hour_min_yestorday), Locale.getDefault());
                    } else {
                        dateFormat = new SimpleDateFormat(mContext.getString(R.string.fomat_tab2_date2), Locale.getDefault());
                    }
                    if (cm.getTime() != null) {
                        String date = dateFormat.format(cm.getTime());
                        holder.tvOrderTime.setText(date);
                    }
                    holder.tvOrderTitle.setText(cm.getTitle());
                    holder.ivOrderType.setImageResource(cm.getTypeLogoResId());

                    // The shown fee starts as the total fee; statuses 3 and 4 show a return label
                    // with its own text and switch to the return fee, status 1 switches to the pay
                    // fee, and -1 in either fee keeps the total.
                    double showFee = cm.getTotleFee();
                    if (cm.getStatus() == 3) {
                        holder.tvHasReturn.setVisibility(View.VISIBLE);
                        holder.tvHasReturn.setText(R.string.text_purchase_order_has_return_ing);
                        if (cm.getReturnFee() != -1) {
                            showFee = cm.getReturnFee();
                        }
                    } else if (cm.getStatus() == 4) {
                        holder.tvHasReturn.setVisibility(View.VISIBLE);
                        holder.tvHasReturn.setText(R.string.text_purchase_order_has_return);
                        if (cm.getReturnFee() != -1) {
                            showFee = cm.getReturnFee();
                        }
                    } else if (cm.getStatus() == 1) {
                        if (cm.getPayFee() != -1) {
                            showFee = cm.getPayFee();
                        }
                        holder.tvHasReturn.setVisibility(View.GONE);
                    } else {
                        holder.tvHasReturn.setVisibility(View.GONE);
                    }

                    // Fees are divided by 100 before formatting, so a fee of 1250 renders 12.5
                    // inside the format_money string.
                    String strPrice = mContext.getResources().getString(R.string.format_money, doubleFormatter.format((double) showFee / 100));

                    holder.tvOrderPirce.setText(strPrice);
                }
            }
            return convertView;
        }

        private class ViewHolder {
            RelativeLayout layoutGrayMargin;
            LinearLayout layoutSectionMonth;
            TextView tvSectionMonth;
            ImageView ivOrderType;
            TextView tvOrderTitle;
            TextView tvOrderTime;
            TextView tvOrderPirce;
            TextView tvHasReturn;
        }
    }
}
