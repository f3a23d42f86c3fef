package com.dorbeza.fragment.home;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.view.filter.FilterItemView;
import com.dorbeza.base.view.filter.FilterView;
import com.dorbeza.base.view.filter.MultiColumnsItemView;
import com.dorbeza.base.view.filter.SingleColumnItemView;
import com.dorbeza.base.view.filter.model.FilterData;
import com.dorbeza.base.view.filter.model.MultiColumnItemData;
import com.dorbeza.base.view.filter.model.SingleColumnItemData;
import com.dorbeza.model.beans.XBusinessArea;
import com.dorbeza.model.beans.XBusinessDistrict;
import com.dorbeza.model.response.BusinessListResponse;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the two filters of the gym list on a {@link FilterView}: the card type (one list, from
 * the CardTypeFilter request) and the area (all areas, hot business areas, then each district
 * with its business areas, from the BusinessDistrict request or its per-city cache). Every choice
 * goes to the {@link IFilterChosenHandler} as a {@link ChosenFilterData}.
 */
public class GymFilterManager {

    /** The current filter values, as the gym list request takes them. */
    public static class ChosenFilterData {
        /** Card type; 6 (all gyms of the city card) until one is chosen. */
        public int cardType = DEFAULT_CARD_TYPE;
        /** Business area id; 0 means any. */
        public int areaId = 0;
        /** District name; null means any. */
        public String district;
    }

    /** Told each new choice. */
    public interface IFilterChosenHandler {
        void onFilterChosen(ChosenFilterData data);
    }

    private static final int DEFAULT_CARD_TYPE = 6;
    private static final String CARD_TYPE_TITLE = "场馆类型";
    private static final String AREA_TITLE = "全部商圈";
    private static final String HOT_AREA_NAME = "热门商圈";
    private static final String ALL_NAME = "全部";
    private static final String PREF_FILTER_DATA = "gym_filter_data_";

    private final Context mContext;
    private final FilterView mFilterView;
    private SingleColumnItemView mCardTypeItemView;
    private MultiColumnsItemView mAreaItemView;
    private IFilterChosenHandler mHandler;
    private final ChosenFilterData mChosenData = new ChosenFilterData();

    public GymFilterManager(Context context, FilterView filterView) {
        mContext = context;
        mFilterView = filterView;
    }

    public void setFilterChosenHandler(IFilterChosenHandler handler) {
        mHandler = handler;
    }

    /** Puts the card type and area panels on the filter view (the area list starts with "all"). */
    public void setData() {
        mCardTypeItemView = new SingleColumnItemView(mContext, CARD_TYPE_TITLE);
        mCardTypeItemView.setItemChosenListener(mItemChosenListener);
        mAreaItemView = new MultiColumnsItemView(mContext, AREA_TITLE);
        mAreaItemView.setItemChosenListener(mItemChosenListener);
        mAreaItemView.update(buildAreaItems(null));
        mFilterView.addFilterItemView(mCardTypeItemView, true);
        mFilterView.addFilterItemView(mAreaItemView);
    }

    public SingleColumnItemView getCardTypeFilterItemView() {
        return mCardTypeItemView;
    }

    public void hideFilterView() {
        mFilterView.hideFilterItemView();
    }

    /** Fills the card type panel with the server's options. */
    public void updateCardTypeFilter(List<SingleColumnItemData> items) {
        if (mCardTypeItemView != null) {
            mCardTypeItemView.update(items);
        }
    }

    /** Fills the area panel from a BusinessDistrict response. */
    public void updateFilter(BusinessListResponse response) {
        if (mAreaItemView != null) {
            mAreaItemView.update(buildAreaItems(response == null ? null : response.data));
            mFilterView.refreshTitle();
        }
    }

    /** The cached filter data of a city, or null when none is cached. */
    public JSONObject getLocalFilterData(String city, boolean isBusinessDistrict) {
        String value = IOUtils.getPreferenceValue(getPreferenceKey(city, isBusinessDistrict));
        if (LangUtils.isEmpty(value)) {
            return null;
        }
        try {
            return JSON.parseObject(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Caches a city's filter data (the payload of the response) in the response envelope, so
     * that {@link #getLocalFilterData(String, boolean)} gives back a whole response; null data is
     * not cached.
     */
    public void saveNewestFilterData(String city, boolean isBusinessDistrict, JSONObject data) {
        if (data == null) {
            return;
        }
        JSONObject envelope = new JSONObject();
        envelope.put("code", 0);
        envelope.put("msg", "");
        envelope.put("data", data);
        IOUtils.savePreferenceValue(getPreferenceKey(city, isBusinessDistrict), envelope.toJSONString());
    }

    private String getPreferenceKey(String city, boolean isBusinessDistrict) {
        return PREF_FILTER_DATA + (isBusinessDistrict ? "bd_" : "") + (city == null ? "" : city);
    }

    private List<MultiColumnItemData> buildAreaItems(BusinessListResponse.BusinessListResponseData data) {
        List<MultiColumnItemData> items = new ArrayList<MultiColumnItemData>();
        items.add(createItem(AREA_TITLE, 0, null, null));
        if (data == null) {
            return items;
        }
        if (!LangUtils.isEmpty(data.hotDistrict)) {
            MultiColumnItemData hot = createItem(HOT_AREA_NAME, 0, null, null);
            hot.items = new ArrayList<MultiColumnItemData>();
            for (XBusinessArea area : data.hotDistrict) {
                if (area != null) {
                    hot.items.add(createItem(area.name, (int) area.id, area.district, hot));
                }
            }
            items.add(hot);
        }
        if (!LangUtils.isEmpty(data.businessDistricts)) {
            for (XBusinessDistrict district : data.businessDistricts) {
                if (district == null) {
                    continue;
                }
                MultiColumnItemData item = createItem(district.name, 0, district.name, null);
                item.items = new ArrayList<MultiColumnItemData>();
                item.items.add(createItem(ALL_NAME + district.name, 0, district.name, item));
                if (district.businessAreas != null) {
                    for (XBusinessArea area : district.businessAreas) {
                        if (area != null) {
                            item.items.add(createItem(area.name, (int) area.id, district.name, item));
                        }
                    }
                }
                items.add(item);
            }
        }
        return items;
    }

    /** An area choice: itemType holds the business area id and alias the district name. */
    private MultiColumnItemData createItem(String name, int areaId, String district, MultiColumnItemData parent) {
        MultiColumnItemData item = new MultiColumnItemData();
        item.name = name;
        item.itemType = areaId;
        item.alias = district;
        item.parentData = parent;
        return item;
    }

    private final FilterItemView.OnItemChosenListener mItemChosenListener = new FilterItemView.OnItemChosenListener() {
        @Override
        public void onItemChosen(String title, FilterData chosenItem, int type) {
            if (chosenItem == null) {
                return;
            }
            if (CARD_TYPE_TITLE.equals(title)) {
                mChosenData.cardType = chosenItem.itemType;
            } else if (AREA_TITLE.equals(title) && chosenItem instanceof MultiColumnItemData) {
                mChosenData.areaId = chosenItem.itemType;
                mChosenData.district = ((MultiColumnItemData) chosenItem).alias;
            }
            if (mHandler != null) {
                mHandler.onFilterChosen(mChosenData);
            }
        }
    };
}
