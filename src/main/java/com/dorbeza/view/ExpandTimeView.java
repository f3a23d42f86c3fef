/*
 * Lists seven consecutive days from a given date as single-choice rows and reports the tapped row
 * index, which equals the day offset from that date. The first two rows use the today and tomorrow
 * string resources, and later rows show month, day and weekday. getShowText returns the label of
 * the last tapped row, or of the first row after the days are rebuilt.
 */
package com.dorbeza.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The date panel of the class filter: today and the following days. Choosing one reports its day
 * offset from today (0 = today) to the {@link OnSelectListener}.
 */
public class ExpandTimeView extends LinearLayout {

    /** Told the chosen day as an offset from today. */
    public interface OnSelectListener {
        void onSelectItem(int position);
    }

    private static final int DAYS = 7;

    private final ArrayList<String> mItems = new ArrayList<String>();
    private final ArrayAdapter<String> mAdapter;
    private OnSelectListener mListener;
    /**
     * Row index of the current choice; it is reset to 0 whenever the days are rebuilt.
     */
    private int mSelectedPosition = 0;

    public ExpandTimeView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        ListView listView = new ListView(context);
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, mItems);
        listView.setAdapter(mAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedPosition = position;
                if (mListener != null) {
                    mListener.onSelectItem(position);
                }
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Fills the rows from the current date before the first row is checked.
        updateTodayDate(new Date());
        listView.setItemChecked(0, true);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    /** Lists the days from this date on again and selects the first (today). */
    public void updateTodayDate(Date today) {
        mItems.clear();
        // Indexed by DAY_OF_WEEK - 1, since Calendar numbers Sunday as 1 and Saturday as 7.
        String[] weekDays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < DAYS; i++) {
            // Row i is the date i days after the given one.
            Date date = LangUtils.dateByAddingTimeDay(today, i);
            calendar.setTime(date);
            String label;
            if (i == 0) {
                label = getContext().getString(R.string.today);
            } else if (i == 1) {
                label = getContext().getString(R.string.x_expand_time_tomorrow);
            } else {
                // Calendar.MONTH counts from 0, hence the +1: March 5 falling on a Thursday gives
                // "3月5日 周四".
                label = (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日 "
                        + weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1];
            }
            mItems.add(label);
        }
        // Only the remembered choice goes back to today here; the ListView's checked row is not
        // changed by this method.
        mSelectedPosition = 0;
        mAdapter.notifyDataSetChanged();
    }

    /** The label of the chosen day, e.g. "今天". */
    public String getShowText() {
        // The empty check guards the index; after the constructor has run the list always has
        // seven rows.
        return mItems.isEmpty() ? "" : mItems.get(mSelectedPosition);
    }
}
