package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A date chooser of three wheels (year, month, day). {@link #setDate(Date)} offers the years
 * around the date, {@link #setDate(Date, int)} the given number of years up to the date (for a
 * birthday). Each change is reported with a 1-based month to the {@link OnTimeChangedListener}.
 */
public class ChooseDatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

    /** Told the chosen date; month runs 1..12. */
    public interface OnTimeChangedListener {
        void onTimeChanged(int year, int month, int day);
    }

    private static final int DEFAULT_YEARS = 10;

    /** The year wheel; callers may change its wrapping. */
    public NumberPicker mSolarYearSpinner;
    private final NumberPicker mMonthSpinner;
    private final NumberPicker mDaySpinner;
    private OnTimeChangedListener mListener;

    public ChooseDatePicker(Context context) {
        this(context, null);
    }

    public ChooseDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mSolarYearSpinner = addPicker(context);
        mMonthSpinner = addPicker(context);
        mDaySpinner = addPicker(context);
        mMonthSpinner.setMinValue(1);
        mMonthSpinner.setMaxValue(12);
        setDate(new Date());
    }

    private NumberPicker addPicker(Context context) {
        NumberPicker picker = new NumberPicker(context);
        picker.setOnValueChangedListener(this);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mListener = listener;
    }

    /** Shows the date, with years from DEFAULT_YEARS before to DEFAULT_YEARS after it. */
    public void setDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        setYearRange(year - DEFAULT_YEARS, year + DEFAULT_YEARS);
        show(c);
    }

    /** Shows the date, with the years from yearsBack before it up to its own year. */
    public void setDate(Date date, int yearsBack) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        setYearRange(year - yearsBack, year);
        show(c);
    }

    /** Moves the wheels to the date (kept within the year range); null is ignored. */
    public void setSelectDate(Date date) {
        if (date == null) {
            return;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        show(c);
    }

    private void setYearRange(int min, int max) {
        mSolarYearSpinner.setMinValue(min);
        mSolarYearSpinner.setMaxValue(max);
    }

    private void show(Calendar c) {
        mSolarYearSpinner.setValue(c.get(Calendar.YEAR));
        mMonthSpinner.setValue(c.get(Calendar.MONTH) + 1);
        updateDayRange();
        mDaySpinner.setValue(c.get(Calendar.DAY_OF_MONTH));
    }

    private void updateDayRange() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mSolarYearSpinner.getValue(), mMonthSpinner.getValue() - 1, 1);
        mDaySpinner.setMinValue(1);
        mDaySpinner.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (picker != mDaySpinner) {
            updateDayRange();
        }
        if (mListener != null) {
            mListener.onTimeChanged(mSolarYearSpinner.getValue(), mMonthSpinner.getValue(), mDaySpinner.getValue());
        }
    }
}
