/*
 * Holds a tab bar over a panel container, with mItemViews and mTabs as parallel lists in which tab
 * i opens panel i. Tapping a tab moves its panel into the container or, if that panel is already
 * open, closes it. Each panel gets this view through setFilterView, so after a choice it can close
 * itself and refresh the tab texts.
 */
package com.dorbeza.base.view.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar of filter tabs, one per {@link FilterItemView}. Tapping a tab opens its panel below the
 * bar (tapping it again closes it); each tab shows its panel's current choice.
 */
public class FilterView extends LinearLayout {

    private final LinearLayout mTabBar;
    private final FrameLayout mPanelContainer;
    private final List<FilterItemView> mItemViews = new ArrayList<FilterItemView>();
    private final List<TextView> mTabs = new ArrayList<TextView>();
    /**
     * -1 when no panel is open; also picks the tab whose text gets the highlight colour.
     */
    private int mOpenIndex = -1;

    public FilterView(Context context) {
        this(context, null);
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTabBar = new LinearLayout(context);
        mTabBar.setOrientation(HORIZONTAL);
        mTabBar.setBackgroundColor(0xFFFFFFFF);
        addView(mTabBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mPanelContainer = new FrameLayout(context);
        mPanelContainer.setVisibility(GONE);
        addView(mPanelContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addFilterItemView(FilterItemView itemView) {
        addFilterItemView(itemView, false);
    }

    /** Adds a panel and its tab; clearOld first removes the panels added before. */
    public void addFilterItemView(FilterItemView itemView, boolean clearOld) {
        if (clearOld) {
            // Closing first empties the container and resets mOpenIndex before the lists shrink,
            // so no old index survives the clearing.
            hideFilterItemView();
            mItemViews.clear();
            mTabs.clear();
            mTabBar.removeAllViews();
        }
        itemView.setFilterView(this);
        // The index is fixed when the tab is made; after clearOld, new panels count again from 0.
        final int index = mItemViews.size();
        mItemViews.add(itemView);
        TextView tab = new TextView(getContext());
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.setTextColor(0xFF333333);
        tab.setSingleLine(true);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        tab.setPadding(0, pad, 0, pad);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(index);
            }
        });
        mTabs.add(tab);
        // Width 0 with weight 1 splits the bar evenly, so three tabs each get a third.
        mTabBar.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        refreshTitle();
    }

    /** Sets every tab's text to its panel's current choice (or title). */
    public void refreshTitle() {
        // Bounded by both lists; each text comes from the panel's getShowTitle.
        for (int i = 0; i < mTabs.size() && i < mItemViews.size(); i++) {
            mTabs.get(i).setText(mItemViews.get(i).getShowTitle());
            mTabs.get(i).setTextColor(i == mOpenIndex ? 0xFFFF6A1F : 0xFF333333);
        }
    }

    /** Closes the open panel, if any. */
    public void hideFilterItemView() {
        mOpenIndex = -1;
        mPanelContainer.removeAllViews();
        mPanelContainer.setVisibility(GONE);
        refreshTitle();
    }

    public boolean isFilterItemViewShowing() {
        return mOpenIndex >= 0;
    }

    private void toggle(int index) {
        if (mOpenIndex == index) {
            hideFilterItemView();
            return;
        }
        mPanelContainer.removeAllViews();
        FilterItemView itemView = mItemViews.get(index);
        // A view can have only one parent, so a panel still attached elsewhere is detached first;
        // addView would otherwise reject it.
        if (itemView.getParent() != null) {
            ((android.view.ViewGroup) itemView.getParent()).removeView(itemView);
        }
        mPanelContainer.addView(itemView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        mPanelContainer.setVisibility(VISIBLE);
        // With panel 0 open, tapping tab 1 replaces it with panel 1 and sets the index to 1;
        // tapping tab 1 again closes it.
        mOpenIndex = index;
        refreshTitle();
    }
}
