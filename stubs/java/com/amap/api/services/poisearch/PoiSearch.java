// Stand-in for the AMap POI search SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;

import java.util.ArrayList;

/**
 * Keyword POI search. There is no place database here, so every search answers, on the main
 * looper, with result code 0 and an empty list of places and suggested cities.
 */
public class PoiSearch {

    private static final String TAG = "PoiSearch";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /** Answers later on the main looper with an empty result for this search's query. */
    public void searchPOIAsyn() {
        final OnPoiSearchListener l = listener;
        if (l == null) {
            return;
        }
        Log.d(TAG, "no POI data here; answering \"" + (query == null ? "" : query.keyword) + "\" with no places");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onPoiSearched(new PoiResult(query, new ArrayList<PoiItem>(), new ArrayList<SuggestionCity>()), 0);
            }
        });
    }

    /** Receives search answers; result code 0 means success. */
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    /**
     * A keyword search in a category and city ("" = anywhere), one page of results. Two queries
     * are equal when all their fields are.
     */
    public static class Query {
        final String keyword;
        final String category;
        final String city;
        private int pageSize = 20;
        private int pageNum = 0;

        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.category = category;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Query)) {
                return false;
            }
            Query q = (Query) o;
            return pageSize == q.pageSize && pageNum == q.pageNum
                    && same(keyword, q.keyword) && same(category, q.category) && same(city, q.city);
        }

        @Override
        public int hashCode() {
            int h = keyword == null ? 0 : keyword.hashCode();
            h = 31 * h + (category == null ? 0 : category.hashCode());
            h = 31 * h + (city == null ? 0 : city.hashCode());
            return 31 * (31 * h + pageSize) + pageNum;
        }

        private static boolean same(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }
}
