package com.dorbeza.base.view.filter;

import android.content.Context;
import android.widget.LinearLayout;

import com.dorbeza.base.view.filter.model.FilterData;

/**
 * One drop-down panel of a {@link FilterView}, with a title that names the filter until a choice
 * is made and then shows the choice. A choice goes to the {@link OnItemChosenListener} with the
 * panel's title and closes the panel.
 */
public abstract class FilterItemView extends LinearLayout {

    /** type of a choice from a single list. */
    public static final int TYPE_SINGLE_COLUMN = 0;
    /** type of a choice from a two-level list. */
    public static final int TYPE_MULTI_COLUMNS = 1;

    /** Told each choice: the panel's title, the chosen item and the panel type. */
    public interface OnItemChosenListener {
        void onItemChosen(String title, FilterData chosenItem, int type);
    }

    private final String mTitle;
    private OnItemChosenListener mItemChosenListener;
    private FilterView mFilterView;

    public FilterItemView(Context context, String title) {
        super(context);
        mTitle = title;
        setOrientation(HORIZONTAL);
        setBackgroundColor(0xFFFFFFFF);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setItemChosenListener(OnItemChosenListener listener) {
        mItemChosenListener = listener;
    }

    void setFilterView(FilterView filterView) {
        mFilterView = filterView;
    }

    /** The text of this panel's tab: the chosen item's name, or the title. */
    public abstract String getShowTitle();

    /** Reports a choice and closes the panel. */
    protected void notifyItemChosen(FilterData item, int type) {
        if (mFilterView != null) {
            mFilterView.hideFilterItemView();
            mFilterView.refreshTitle();
        }
        if (mItemChosenListener != null) {
            mItemChosenListener.onItemChosen(mTitle, item, type);
        }
    }

    /** Redraws this panel's tab title. */
    protected void refreshTitle() {
        if (mFilterView != null) {
            mFilterView.refreshTitle();
        }
    }
}
