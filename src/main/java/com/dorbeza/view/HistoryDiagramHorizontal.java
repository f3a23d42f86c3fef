/*
 * Draws a full-width rounded grey track and, over it, an orange rounded bar from the left edge
 * whose width is the clamped share set by setPercent.
 */
package com.dorbeza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar over a grey track whose filled length is a share (0..1) of the width, set
 * with {@link #setPercent(float)}.
 */
public class HistoryDiagramHorizontal extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mPercent;

    public HistoryDiagramHorizontal(Context context) {
        super(context);
        init();
    }

    public HistoryDiagramHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mTrackPaint.setColor(0xFFEEEEEE);
        mBarPaint.setColor(0xFFFF6A1F);
    }

    /** Values outside 0..1 (and NaN) are clamped. */
    public void setPercent(float percent) {
        // NaN becomes 0, 1.5 becomes 1 and -0.2 becomes 0.
        mPercent = Float.isNaN(percent) ? 0 : Math.max(0, Math.min(1, percent));
        invalidate();
    }

    public float getPercent() {
        return mPercent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A corner radius of half the height makes both ends of the track and the bar fully round.
        float radius = getHeight() / 2f;
        mRect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(mRect, radius, radius, mTrackPaint);
        // At zero the bar is not drawn at all, leaving only the track.
        if (mPercent > 0) {
            // With a width of 200 and a share of 0.3 the bar is 60 px wide; the corner radius
            // stays half the height even when the bar is shorter than that.
            mRect.set(0, 0, getWidth() * mPercent, getHeight());
            canvas.drawRoundRect(mRect, radius, radius, mBarPaint);
        }
    }
}
