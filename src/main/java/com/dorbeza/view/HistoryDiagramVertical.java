/*
 * Draws one bottom-aligned bar per value in equal slots across the width, each as high as the
 * value's share of mMaxValue times the clamped scale from setPercent. Nothing is drawn until
 * setData supplies values and a positive maximum, and mPercent starts at 0, so the bars have no
 * height until setPercent is called.
 */
package com.dorbeza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vertical bars side by side, one per value, each as high as its share of the maximum; the
 * whole chart is scaled by {@link #setPercent(float)} (1 shows it in full).
 */
public class HistoryDiagramVertical extends View {

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mMaxValue;
    private int[] mValues = new int[0];
    private float mPercent;

    public HistoryDiagramVertical(Context context) {
        super(context);
        mBarPaint.setColor(0xFFFF6A1F);
    }

    public HistoryDiagramVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarPaint.setColor(0xFFFF6A1F);
    }

    public void setData(int maxValue, int[] values) {
        mMaxValue = maxValue;
        mValues = values == null ? new int[0] : values;
        invalidate();
    }

    public void setPercent(float percent) {
        mPercent = Float.isNaN(percent) ? 0 : Math.max(0, Math.min(1, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mValues.length == 0 || mMaxValue <= 0) {
            return;
        }
        // Each value gets an equal slot and its bar fills the middle 60% of it: a width of 300
        // with 5 values gives 60 px slots and 36 px bars set 12 px in.
        float slot = getWidth() / (float) mValues.length;
        float barWidth = slot * 0.6f;
        for (int i = 0; i < mValues.length; i++) {
            // Values above the maximum are capped at full height and negative values at zero
            // height.
            float share = Math.max(0, Math.min(1, mValues[i] / (float) mMaxValue));
            // Value 50 of a maximum of 100 at percent 0.5 puts the top at 75% of the height, so
            // the bar is a quarter of the height tall.
            float top = getHeight() * (1 - share * mPercent);
            float left = i * slot + (slot - barWidth) / 2;
            canvas.drawRect(left, top, left + barWidth, getHeight(), mBarPaint);
        }
    }
}
