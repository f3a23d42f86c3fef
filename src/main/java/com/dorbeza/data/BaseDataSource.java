package com.dorbeza.data;

import com.dorbeza.web.UrlRequest;

import java.util.List;

/**
 * 分页列表的数据源基类。
 * A subclass builds the request of the next page in {@link #getUrlRequest()} (its model class a
 * {@link BaseDataList}); {@link #loadData(boolean)} sends it and keeps the pages loaded so far.
 * The listener is called on the request's background thread.
 */
public abstract class BaseDataSource {

    /**
     * Told when a reload or a further page has finished; result is false when it failed.
     */
    public interface OnDataResultListener {
        void onReloadDataFinished(BaseDataSource dataSource, boolean result);

        void onLoadMoreDataFinished(BaseDataSource dataSource, boolean result);
    }

    /**
     * Page size.
     */
    protected int limit;

    /**
     * The pages loaded so far, or null before the first one.
     */
    protected BaseDataList dataList;

    private OnDataResultListener listener;

    public BaseDataSource(int limit) {
        this.limit = limit;
    }

    /**
     * The request of the page after {@link #dataList}'s current page (page 1 when it is null).
     */
    public abstract UrlRequest getUrlRequest();

    public void setOnDataResultListener(OnDataResultListener listener) {
        this.listener = listener;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * The items loaded so far, or null.
     */
    public List getDataList() {
        BaseDataList list = dataList;
        return list == null ? null : list.getList();
    }

    public boolean isHasMore() {
        BaseDataList list = dataList;
        return list != null && list.isHasMore();
    }

    /**
     * Loads the first page again (reload true) or the next page.
     */
    public void loadData(final boolean reload) {
        UrlRequest request;
        synchronized (this) {
            BaseDataList kept = dataList;
            if (reload) {
                dataList = null;
            }
            request = getUrlRequest();
            dataList = kept;
        }
        request.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest r) {
                Object model = r.getModelObject();
                boolean ok = model instanceof BaseDataList;
                if (ok) {
                    BaseDataList page = (BaseDataList) model;
                    synchronized (BaseDataSource.this) {
                        if (reload || dataList == null) {
                            dataList = page;
                        } else {
                            dataList.addOtherList(page, false);
                        }
                    }
                }
                notifyListener(reload, ok);
            }

            @Override
            public void requestFailed(UrlRequest r, int statusCode, String errorString) {
                notifyListener(reload, false);
            }
        });
        request.start();
    }

    private void notifyListener(boolean reload, boolean result) {
        OnDataResultListener l = listener;
        if (l == null) {
            return;
        }
        if (reload) {
            l.onReloadDataFinished(this, result);
        } else {
            l.onLoadMoreDataFinished(this, result);
        }
    }
}
