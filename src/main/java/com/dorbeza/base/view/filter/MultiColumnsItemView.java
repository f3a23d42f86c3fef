/*
 * Shows two equal-width lists side by side. update fills the left one with top-level items and
 * clears the right one. Tapping a left item that has children fills the right list with those
 * children. Tapping a child, or a left item with no children, records it as the choice and reports
 * it through notifyItemChosen with TYPE_MULTI_COLUMNS. Each data list stays index-aligned with the
 * name list its adapter shows, so a click position maps straight back to an item.
 */
package com.dorbeza.base.view.filter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorbeza.base.view.filter.model.MultiColumnItemData;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter panel with two lists: the top-level items on the left and the children of the tapped
 * one on the right. A child is a choice; so is a top-level item without children.
 */
public class MultiColumnsItemView extends FilterItemView {

    /**
     * Index-aligned with mLeftNames: both get the same non-null items in the same order, so a left
     * click position picks the matching item here.
     */
    private final List<MultiColumnItemData> mItems = new ArrayList<MultiColumnItemData>();
    /**
     * Children of the last expanded left item, aligned with mRightNames in the same way.
     */
    private final List<MultiColumnItemData> mChildren = new ArrayList<MultiColumnItemData>();
    private final ArrayList<String> mLeftNames = new ArrayList<String>();
    private final ArrayList<String> mRightNames = new ArrayList<String>();
    private final ArrayAdapter<String> mLeftAdapter;
    private final ArrayAdapter<String> mRightAdapter;
    /**
     * The last reported choice. update does not clear it, so the shown title keeps it across new
     * data until another item is chosen.
     */
    private MultiColumnItemData mChosen;

    public MultiColumnsItemView(Context context, String title) {
        super(context, title);
        ListView left = new ListView(context);
        mLeftAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mLeftNames);
        left.setAdapter(mLeftAdapter);
        left.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onLeftClicked(mItems.get(position));
            }
        });
        // Both lists get zero width and weight 1, so they split the row evenly.
        addView(left, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        ListView right = new ListView(context);
        mRightAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mRightNames);
        right.setAdapter(mRightAdapter);
        right.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(mChildren.get(position));
            }
        });
        addView(right, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /** Replaces the top-level items and empties the right list. */
    public void update(List<MultiColumnItemData> items) {
        mItems.clear();
        mLeftNames.clear();
        if (items != null) {
            for (MultiColumnItemData item : items) {
                if (item != null) {
                    mItems.add(item);
                    mLeftNames.add(item.name);
                }
            }
        }
        mChildren.clear();
        mRightNames.clear();
        mLeftAdapter.notifyDataSetChanged();
        mRightAdapter.notifyDataSetChanged();
    }

    private void onLeftClicked(MultiColumnItemData item) {
        // A top-level item with no children is itself a choice, and the right list keeps whatever
        // it showed before.
        if (item.items == null || item.items.isEmpty()) {
            choose(item);
            return;
        }
        mChildren.clear();
        mRightNames.clear();
        for (MultiColumnItemData child : item.items) {
            if (child != null) {
                mChildren.add(child);
                mRightNames.add(child.name);
            }
        }
        mRightAdapter.notifyDataSetChanged();
    }

    private void choose(MultiColumnItemData item) {
        mChosen = item;
        notifyItemChosen(item, TYPE_MULTI_COLUMNS);
    }

    @Override
    public String getShowTitle() {
        return mChosen != null && mChosen.name != null ? mChosen.name : getTitle();
    }
}
