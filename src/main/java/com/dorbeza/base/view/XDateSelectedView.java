package com.dorbeza.base.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Date;

/**
 * The week strip of the class booking page: today and the next six days, today chosen. A tapped
 * day goes to the {@link OnDateSelectedListener}.
 */
public class XDateSelectedView extends XChosenDate {

    /** Told the tapped day. */
    public interface OnDateSelectedListener {
        void selectDate(Date date);
    }

    private static final int DAYS = 7;

    private OnDateSelectedListener mListener;

    public XDateSelectedView(Context context) {
        this(context, null);
    }

    public XDateSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setData(new Date(), DAYS, DAYS);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDayChosen(Date date) {
        if (mListener != null) {
            mListener.selectDate(date);
        }
    }
}
