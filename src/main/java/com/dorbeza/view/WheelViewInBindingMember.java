/*
 * Builds one centered TextView per item in a vertical list and colors the selected one differently
 * from the rest. setItems copies the items and rebuilds the rows, each tap selects through
 * setSeletion and then reports to the listener, and updateHighlight recolors all rows from
 * mSelection.
 */
package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical chooser of text items with one highlighted. Tapping an item selects it and reports
 * it to the {@link OnWheelViewListener} with a 1-based index (the first item is 1).
 */
public class WheelViewInBindingMember extends LinearLayout {

    /** Told the chosen item, with its 1-based index. */
    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    /**
     * This view's own list, filled by setItems, so the caller's list object is not kept.
     */
    private final List<String> mItems = new ArrayList<String>();
    private OnWheelViewListener mListener;
    /**
     * 0-based; kept across setItems, so the same index stays highlighted among new items, and a
     * value outside the items highlights no row.
     */
    private int mSelection = 0;

    public WheelViewInBindingMember(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WheelViewInBindingMember(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setItems(List<String> items) {
        mItems.clear();
        // A null list clears the chooser.
        if (items != null) {
            mItems.addAll(items);
        }
        removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            final int position = i;
            TextView tv = new TextView(getContext());
            tv.setText(mItems.get(i));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            tv.setPadding(0, pad, 0, pad);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSeletion(position);
                    if (mListener != null) {
                        // The index is made 1-based here: tapping the third item reports 3 with
                        // that item's text.
                        mListener.onSelected(position + 1, mItems.get(position));
                    }
                }
            });
            addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        updateHighlight();
    }

    /** Selects the item at a 0-based position without telling the listener. */
    public void setSeletion(int position) {
        // Any int is stored; an out-of-range position simply matches no row in updateHighlight.
        mSelection = position;
        updateHighlight();
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        mListener = listener;
    }

    private void updateHighlight() {
        // Every child is a TextView added by setItems, which the cast relies on.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == mSelection ? 0xFFFF6A1F : 0xFF999999);
        }
    }
}
