/*
 * Two lists side by side pick a business district. The left list holds an "all" row, a hot row
 * when hot districts exist, then the district names; choosing a left row fills the right list.
 * mRightItems holds the right labels and mRightData the BusinessDistrict at the same index, with
 * null marking the whole-district row. Each choice goes to OnSelectListener and updates mShowText
 * for the tab title; setData replaces the sources and resets both lists.
 */
package com.dorbeza.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorbeza.model.BusinessDistrict;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The business-district panel of the class filter, in two columns: on the left "全部", the hot
 * districts and the city's districts; on the right the business districts of the left choice.
 * Choosing reports (business district id or -1, district name) to the {@link OnSelectListener};
 * "全部" reports (-1, "全部") and "全部&lt;district&gt;" reports (-1, district).
 */
public class ExpandBusinessDistrictView extends LinearLayout {

    /** Told the chosen business district id (-1 for a whole district) and district name. */
    public interface OnSelectListener {
        void selectItem(long nBdId, String strDistrict);
    }

    private final ArrayList<String> mLeftItems = new ArrayList<String>();
    private final ArrayList<String> mRightItems = new ArrayList<String>();
    /**
     * Parallel to mRightItems by index; a null entry stands for the whole district chosen on the
     * left.
     */
    private final ArrayList<BusinessDistrict> mRightData = new ArrayList<BusinessDistrict>();
    private final ArrayAdapter<String> mLeftAdapter;
    private final ArrayAdapter<String> mRightAdapter;
    private HashMap<String, ArrayList<BusinessDistrict>> mMapBDs = new HashMap<String, ArrayList<BusinessDistrict>>();
    private ArrayList<BusinessDistrict> mHotBDs = new ArrayList<BusinessDistrict>();
    private ArrayList<String> mDistricts = new ArrayList<String>();
    private OnSelectListener mListener;
    private String mShowText;
    /**
     * Text of the last left row chosen other than row 0; it is the district reported for the
     * whole-district row and the fallback district name.
     */
    private String mLeftChoice;

    public ExpandBusinessDistrictView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        mShowText = context.getString(R.string.bd_all_tip);

        ListView left = new ListView(context);
        mLeftAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mLeftItems);
        left.setAdapter(mLeftAdapter);
        left.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onLeftChosen(position);
            }
        });
        // Equal weights with zero width split the row in half between the two lists.
        addView(left, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        ListView right = new ListView(context);
        mRightAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mRightItems);
        right.setAdapter(mRightAdapter);
        right.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRightChosen(position);
            }
        });
        addView(right, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        refreshLeft();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    /** Business districts by district name, the hot ones, and the district names in order. */
    public void setData(HashMap<String, ArrayList<BusinessDistrict>> mapBDs, ArrayList<BusinessDistrict> hotBDs,
                        ArrayList<String> districts) {
        // Null arguments become empty collections, so refreshLeft and onLeftChosen can use them
        // without checks.
        mMapBDs = mapBDs != null ? mapBDs : new HashMap<String, ArrayList<BusinessDistrict>>();
        mHotBDs = hotBDs != null ? hotBDs : new ArrayList<BusinessDistrict>();
        mDistricts = districts != null ? districts : new ArrayList<String>();
        refreshLeft();
    }

    /** The title of the current choice, "全部商圈" until one is made. */
    public String getShowText() {
        return mShowText;
    }

    private void refreshLeft() {
        mLeftItems.clear();
        // The hot row is added only when hot districts exist, which moves every district name one
        // row down.
        mLeftItems.add(getContext().getString(R.string.bd_all));
        if (!mHotBDs.isEmpty()) {
            mLeftItems.add(getContext().getString(R.string.x_expand_bd_hot));
        }
        mLeftItems.addAll(mDistricts);
        mLeftAdapter.notifyDataSetChanged();
        // The right column is cleared because its rows belong to a left choice that may no longer
        // be listed.
        mRightItems.clear();
        mRightData.clear();
        mRightAdapter.notifyDataSetChanged();
    }

    private void onLeftChosen(int position) {
        String item = mLeftItems.get(position);
        // Row 0 reports (-1, its label) at once and returns, leaving the right column and
        // mLeftChoice as they were.
        if (position == 0) {
            mShowText = getContext().getString(R.string.bd_all_tip);
            if (mListener != null) {
                mListener.selectItem(-1, item);
            }
            return;
        }
        mLeftChoice = item;
        mRightItems.clear();
        mRightData.clear();
        List<BusinessDistrict> list;
        // Position 1 means the hot row only when that row exists; otherwise it is the first
        // district. Hot districts get no whole-district row.
        if (!mHotBDs.isEmpty() && position == 1) {
            list = mHotBDs;
        } else {
            // For district X, the right rows become the "all" label + X followed by X's business
            // districts, and mRightData becomes [null, bd1, bd2, ...].
            mRightItems.add(getContext().getString(R.string.bd_all) + item);
            mRightData.add(null);
            // A district that is missing from the map shows only its whole-district row.
            list = mMapBDs.get(item);
        }
        if (list != null) {
            for (BusinessDistrict bd : list) {
                mRightItems.add(bd.getBusinessName());
                mRightData.add(bd);
            }
        }
        mRightAdapter.notifyDataSetChanged();
    }

    private void onRightChosen(int position) {
        BusinessDistrict bd = mRightData.get(position);
        long id;
        String district;
        if (bd == null) {
            id = -1;
            district = mLeftChoice;
            mShowText = mLeftChoice;
        } else {
            id = bd.getId();
            // The district's own name is reported when the entry has one; otherwise the left row
            // text is used, which for a hot entry is the hot label.
            district = bd.getDistrictName() != null ? bd.getDistrictName() : mLeftChoice;
            mShowText = bd.getBusinessName();
        }
        if (mListener != null) {
            mListener.selectItem(id, district);
        }
    }
}
