/*
 * Builds a row of day cells by walking a Calendar forward and tracks one chosen index. setData
 * rebuilds the row and chooses the first day without reporting it. A tap sets the index, recolours
 * every cell and then passes the day to onDayChosen, which by default turns it into year, 1-based
 * month and day for the handler.
 */
package com.dorbeza.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * A horizontal strip of days to choose from, starting at a given day; about visibleCount cells
 * fit the width. The first day starts chosen; tapping another reports it to the
 * {@link OnDateChosenHandler} (month 1..12).
 */
public class XChosenDate extends HorizontalScrollView {

    /** Told the chosen day; month runs 1..12. */
    public interface OnDateChosenHandler {
        void chosenDate(int year, int month, int day);
    }

    private static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    private final LinearLayout mRow;
    private OnDateChosenHandler mHandler;
    /**
     * Index into mRow's children; cell order matches day order from the start day.
     */
    private int mChosenIndex = 0;
    private int mVisibleCount = 7;

    public XChosenDate(Context context) {
        this(context, null);
    }

    public XChosenDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDateChosenHandler(OnDateChosenHandler handler) {
        mHandler = handler;
    }

    /**
     * Lists dayCount days from start on (start included), sized so that about visibleCount cells
     * fit the width.
     */
    public void setData(Date start, int dayCount, int visibleCount) {
        // Clamped to at least 1 so the width division below cannot divide by zero.
        mVisibleCount = Math.max(1, visibleCount);
        mRow.removeAllViews();
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        // A 1080 px wide screen with visibleCount 7 gives 154 px cells, so seven cells fill 1078
        // px and any further cells scroll.
        int cellWidth = getResources().getDisplayMetrics().widthPixels / mVisibleCount;
        for (int i = 0; i < dayCount; i++) {
            final int index = i;
            // Taken before the calendar moves on, so each cell's listener keeps its own day.
            final Date date = c.getTime();
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            cell.setPadding(0, pad, 0, pad);
            // Calendar months run 0..11, hence the +1; DAY_OF_WEEK runs 1 (Sunday) to 7, hence the
            // -1 into a Sunday-first array.
            cell.setText((c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "\n"
                    + WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1]);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The strip is recoloured before the report; tapping the already chosen day
                    // reports it again.
                    mChosenIndex = index;
                    updateCells();
                    onDayChosen(date);
                }
            });
            mRow.addView(cell, new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Adding one day rolls over month and year ends.
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        // A rebuild always chooses the first day and does not call onDayChosen.
        mChosenIndex = 0;
        updateCells();
    }

    /** Reports a tapped day; subclasses report it their own way. */
    protected void onDayChosen(Date date) {
        if (mHandler != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            mHandler.chosenDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        }
    }

    private void updateCells() {
        for (int i = 0; i < mRow.getChildCount(); i++) {
            TextView cell = (TextView) mRow.getChildAt(i);
            boolean chosen = i == mChosenIndex;
            cell.setSelected(chosen);
            // The chosen cell gets its own colour and the selected flag, which state drawables can
            // react to.
            cell.setTextColor(chosen ? 0xFFFF6A1F : 0xFF666666);
        }
    }
}
