/*
 * Shows one single-choice list whose checked row follows mSelectedPosition, where -1 means nothing
 * is selected. A tap stores the row index, writes it into the item's position field and reports
 * the item with TYPE_SINGLE_COLUMN. update, setSelectionPosition and setSelectedItemDate change
 * the selection without reporting it, then re-check the row and refresh the title. getShowTitle
 * shows the selected name, or the panel title when nothing is selected.
 */
package com.dorbeza.base.view.filter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorbeza.base.view.filter.model.SingleColumnItemData;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter panel with one list of choices (e.g. sort order or card type).
 */
public class SingleColumnItemView extends FilterItemView {

    private final List<SingleColumnItemData> mItems = new ArrayList<SingleColumnItemData>();
    private final ArrayList<String> mNames = new ArrayList<String>();
    private final ArrayAdapter<String> mAdapter;
    private final ListView mListView;
    private int mSelectedPosition = -1;

    public SingleColumnItemView(Context context, String title) {
        super(context, title);
        mListView = new ListView(context);
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, mNames);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // From here on getSelectedItem returns this row, including while the report below
                // runs.
                mSelectedPosition = position;
                SingleColumnItemData item = mItems.get(position);
                item.position = position;
                notifyItemChosen(item, TYPE_SINGLE_COLUMN);
            }
        });
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Replaces the choices; the selection is kept when still in range. */
    public void update(List<SingleColumnItemData> items) {
        mItems.clear();
        mNames.clear();
        if (items != null) {
            for (SingleColumnItemData item : items) {
                if (item != null) {
                    mItems.add(item);
                    mNames.add(item.name);
                }
            }
        }
        // The selection is kept by index, not by item. With row 3 selected, a new list of five
        // items keeps row 3 whatever it now holds, while a list of three resets it to -1.
        if (mSelectedPosition >= mItems.size()) {
            mSelectedPosition = -1;
        }
        mAdapter.notifyDataSetChanged();
        updateChecked();
        refreshTitle();
    }

    /** Marks a choice as selected without reporting it. */
    public void setSelectionPosition(int position) {
        // Out-of-range positions clear the selection instead of throwing: with three items, both 5
        // and -2 become -1.
        mSelectedPosition = position >= 0 && position < mItems.size() ? position : -1;
        updateChecked();
        refreshTitle();
    }

    /**
     * Marks the choice with the same itemType as selected, without reporting it; null or an
     * unknown type is ignored.
     */
    public void setSelectedItemDate(SingleColumnItemData data) {
        if (data == null) {
            return;
        }
        for (int i = 0; i < mItems.size(); i++) {
            // The first item whose itemType is equal by == wins. If none matches, the selection
            // stays as it was.
            if (mItems.get(i).itemType == data.itemType) {
                setSelectionPosition(i);
                return;
            }
        }
    }

    public SingleColumnItemData getSelectedItem() {
        return mSelectedPosition >= 0 ? mItems.get(mSelectedPosition) : null;
    }

    private void updateChecked() {
        // Clearing first matters when the selection is -1: no row is checked again, so the old
        // check would otherwise remain visible.
        mListView.clearChoices();
        if (mSelectedPosition >= 0) {
            mListView.setItemChecked(mSelectedPosition, true);
        }
    }

    @Override
    public String getShowTitle() {
        SingleColumnItemData item = getSelectedItem();
        return item != null && item.name != null ? item.name : getTitle();
    }
}
