/*
 * Builds and manages two dropdown filters, one for city and gym and one for sort order, and turns
 * each user choice into a city name, gym id and sort code passed to a handler. The constructor
 * fills the sort options and creates both item views. updateGymFilterItemView later fills the gym
 * filter from a server response. Each choice is stored by filter title in a shared map, and all
 * three values are recomputed from that map after every choice, so a change to one filter still
 * sends the current value of the other.
 */
package com.dorbeza.activity.promotion;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.view.filter.FilterItemView;
import com.dorbeza.base.view.filter.FilterView;
import com.dorbeza.base.view.filter.MultiColumnsItemView;
import com.dorbeza.base.view.filter.SingleColumnItemView;
import com.dorbeza.base.view.filter.model.FilterData;
import com.dorbeza.base.view.filter.model.MultiColumnData;
import com.dorbeza.base.view.filter.model.MultiColumnItemData;
import com.dorbeza.base.view.filter.model.SingleColumnData;
import com.dorbeza.base.view.filter.model.SingleColumnItemData;
import com.dorbeza.model.beans.XGym;
import com.dorbeza.model.response.PromotionGymsResponse;
import com.dorbeza.utils.LangUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionFilterManager {

    private BaseActivity mContext;
    private FilterView mFilterView;
    private MultiColumnsItemView mGymFilterItemView;
    private SingleColumnItemView mSortItemView;
    private OnFilterItemChosenHandler mItemChosenHandler;

    private List<PromotionGymsResponse.PromotionGym> mPromotionGyms;
    /**
     * Holds the last chosen item for each filter, keyed by the filter's title. It is created on
     * the first choice, so it stays null until the user picks something.
     */
    private Map<String, FilterData> mChosenFilterDataMap;

    /**
     * These titles also serve as the keys of mChosenFilterDataMap, because each view reports its
     * title with every choice.
     */
    private static final String GYM_FILTER_TAG = "全部城市";
    private static final String SORT_FILTER_TAG = "按推广时间";

    public PromotionFilterManager(BaseActivity context, FilterView filterView) {
        mContext = context;
        mFilterView = filterView;

        // initData must run first, because initFilterItemView reads mGymFilterData and
        // mSortFilterData and would hit null fields otherwise.
        initData();
        initFilterItemView();
    }

    public void setItemChosenHandler(OnFilterItemChosenHandler itemChosenHandler) {
        mItemChosenHandler = itemChosenHandler;
    }

    private void initData() {
        mGymFilterData = new MultiColumnData();
        mGymFilterData.title = GYM_FILTER_TAG;
        mGymFilterData.items = new ArrayList<MultiColumnItemData>();

        mSortFilterData = new SingleColumnData();
        mSortFilterData.title = SORT_FILTER_TAG;
        mSortFilterData.items = new ArrayList<SingleColumnItemData>();

        // The itemType values 1 to 5 are the sort codes that reach the handler unchanged as
        // sortType.
        SingleColumnItemData itemData = new SingleColumnItemData();
        itemData.itemType = 1;
        itemData.name = "按佣金由高到低";
        mSortFilterData.items.add(itemData);

        itemData = new SingleColumnItemData();
        itemData.itemType = 2;
        itemData.name = "按佣金由低到高";
        mSortFilterData.items.add(itemData);

        itemData = new SingleColumnItemData();
        itemData.itemType = 3;
        itemData.name = "按优惠由高到低";
        mSortFilterData.items.add(itemData);

        itemData = new SingleColumnItemData();
        itemData.itemType = 4;
        itemData.name = "按优惠由低到高";
        mSortFilterData.items.add(itemData);

        itemData = new SingleColumnItemData();
        itemData.itemType = 5;
        itemData.name = "按推广时间";
        mSortFilterData.items.add(itemData);
    }

    public void initFilterItemView() {
        mFilterView.refreshTitle();

        mGymFilterItemView = new MultiColumnsItemView(mContext, mGymFilterData.title);
        mGymFilterItemView.setItemChosenListener(mItemChosenListener);
        mGymFilterItemView.update(mGymFilterData.items);

        mSortItemView = new SingleColumnItemView(mContext, mSortFilterData.title);
        mSortItemView.setItemChosenListener(mItemChosenListener);
        mSortItemView.update(mSortFilterData.items);
        // Preselects the last entry, index 4, whose itemType is 5. This matches the sortType of 5
        // that onFilterItemChosen uses when no sort has been chosen.
        mSortItemView.setSelectionPosition(mSortFilterData.items.size() - 1);

        mFilterView.addFilterItemView(mGymFilterItemView, true);
        mFilterView.addFilterItemView(mSortItemView);
    }

    /**
     * A null or empty response returns early and leaves the current list and mPromotionGyms as
     * they were.
     */
    public void updateGymFilterItemView(PromotionGymsResponse response) {
        if (response == null || response.data == null || LangUtils.isEmpty(response.data.gyms))
            return;

        mPromotionGyms = response.data.gyms;

        // The default entry is added first, so it always sits at index 0. onFilterItemChosen
        // compares a chosen item's parent against that index.
        mGymFilterData.items.clear();
        addDefaultGymFilter();

        for (int i = 0; i < response.data.gyms.size(); i++) {
            PromotionGymsResponse.PromotionGym gym = response.data.gyms.get(i);
            if (gym == null)
                continue;

            MultiColumnItemData itemData = new MultiColumnItemData();
            itemData.name = gym.name;
            itemData.items = new ArrayList<MultiColumnItemData>();
            itemData.x = 0;
            itemData.y = i;

            List<XGym> gyms = gym.gyms;
            if (!LangUtils.isEmpty(gyms)) {
                for (int j = 0; j < gyms.size(); j++) {
                    XGym xGym = gyms.get(j);
                    if (xGym == null)
                        continue;

                    MultiColumnItemData gymData = new MultiColumnItemData();
                    gymData.name = xGym.alias;
                    gymData.alias = xGym.alias;
                    gymData.parentData = itemData;
                    // x holds the city's index in the response list, not its position in
                    // mGymFilterData.items, which is shifted by one by the default entry. For
                    // example, the first gym of the third city gets x=2 and y=1, and
                    // onFilterItemChosen reads mPromotionGyms.get(2) to get its city.
                    gymData.x = i;
                    gymData.y = j + 1;
                    // The gym id is narrowed to int and kept in itemType; onFilterItemChosen reads
                    // it back as gymID.
                    gymData.itemType = (int) xGym.id;
                    itemData.items.add(gymData);
                }
            }

            mGymFilterData.items.add(itemData);
        }

        mGymFilterItemView.update(mGymFilterData.items);
    }

    /**
     * Adds the catch-all city entry, whose only child stands for every gym, at positions x=0 and
     * x=1 with y=0.
     */
    private void addDefaultGymFilter() {
        MultiColumnItemData itemData = new MultiColumnItemData();
        itemData.name = GYM_FILTER_TAG;
        itemData.items = new ArrayList<MultiColumnItemData>();
        itemData.x = 0;
        itemData.y = 0;

        MultiColumnItemData gymItemData = new MultiColumnItemData();
        gymItemData.name = "全部场馆";
        gymItemData.parentData = itemData;
        gymItemData.x = 1;
        gymItemData.y = 0;
        itemData.items.add(gymItemData);

        mGymFilterData.items.add(itemData);
    }

    /**
     * gymID is -1 while the gym filter is untouched, 0 for a catch-all choice, and otherwise the
     * chosen gym's id. sortType is 5 while the sort filter is untouched. cityName stays empty
     * unless a real gym is chosen.
     */
    private void onFilterItemChosen() {
        String cityName = "";
        int gymID = -1;
        int sortType = 0;

        if (mChosenFilterDataMap.containsKey(GYM_FILTER_TAG)) {
            MultiColumnItemData itemData = (MultiColumnItemData) mChosenFilterDataMap.get(
                    GYM_FILTER_TAG);
            // mPromotionGyms is set only by updateGymFilterItemView, which also adds the default
            // entry. That makes the get(0) on the next line reachable only when the list is
            // non-empty.
            if (itemData != null && mPromotionGyms != null && !GYM_FILTER_TAG.equals(
                    itemData.name) && itemData.parentData != mGymFilterData.items.get(0)) {
                PromotionGymsResponse.PromotionGym gym = mPromotionGyms.get(itemData.x);
                cityName = gym.cityName;
                gymID = itemData.itemType;
            } else {
                // Choosing the catch-all city or its catch-all child gives 0, which differs from
                // -1, the value when nothing was chosen.
                gymID = 0;
            }
        }

        if (mChosenFilterDataMap.containsKey(SORT_FILTER_TAG)) {
            FilterData itemData = mChosenFilterDataMap.get(SORT_FILTER_TAG);

            sortType = itemData.itemType;
        } else sortType = 5;

        if (mItemChosenHandler != null) {
            mItemChosenHandler.onFilterItemClick(cityName, gymID, sortType);
        }

    }

    private MultiColumnData mGymFilterData;
    private SingleColumnData mSortFilterData;

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initFilterItemView attaches it, even though it is declared further down.
     */
    private FilterItemView.OnItemChosenListener mItemChosenListener = new FilterItemView.OnItemChosenListener() {
        @Override
        public void onItemChosen(String title, FilterData chosenItem, int type) {
            if (mChosenFilterDataMap == null) mChosenFilterDataMap = new HashMap<>();
            // put replaces the earlier choice for the same title, so each filter keeps only its
            // latest item.
            mChosenFilterDataMap.put(title, chosenItem);

            onFilterItemChosen();
        }
    };

    public interface OnFilterItemChosenHandler {
        void onFilterItemClick(String cityName, int gymID, int type);
    }

}
