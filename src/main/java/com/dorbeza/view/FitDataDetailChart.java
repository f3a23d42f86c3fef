package com.dorbeza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The chart of one fit-data detail page: a vertical bar grown to a share (0..1) of the height,
 * set with {@link #setPercent(float)} (0 empties it when the page is hidden).
 */
public class FitDataDetailChart extends View {

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mPercent;

    public FitDataDetailChart(Context context) {
        super(context);
        init();
    }

    public FitDataDetailChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBarPaint.setColor(0xFFFF6A1F);
        mAxisPaint.setColor(0xFFDDDDDD);
    }

    public float getPercent() {
        return mPercent;
    }

    public void setPercent(float percent) {
        mPercent = Float.isNaN(percent) ? 0 : Math.max(0, Math.min(1, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bottom = getHeight() - 1;
        canvas.drawLine(0, bottom, getWidth(), bottom, mAxisPaint);
        float barWidth = getWidth() / 5f;
        float left = (getWidth() - barWidth) / 2f;
        canvas.drawRect(left, bottom - bottom * mPercent, left + barWidth, bottom, mBarPaint);
    }
}
