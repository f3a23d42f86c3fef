/*
 * Draws a translucent ring with an opaque arc over it, whose sweep is the progress share of a full
 * turn starting at the top, and the percentage text centred inside. setProgress clamps the value
 * to 0..100 and redraws; drawing uses the smaller of width and height, so the ring stays round in
 * the top-left square.
 */
package com.dorbeza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round download progress: an arc that grows clockwise from the top with the percentage
 * (0..100) in the middle.
 */
public class CircleProgressBar extends View {

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public CircleProgressBar(Context context) {
        super(context);
        init();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Ring and arc share the same 3 dp stroke, so the arc lies exactly over the track.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(stroke);
        mRingPaint.setColor(0x66FFFFFF);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(stroke);
        mArcPaint.setColor(0xFFFFFFFF);
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProgress(int progress) {
        // Clamping keeps the sweep within one full turn: 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mRingPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        // Insetting by half the stroke keeps the stroke, which is centred on the oval's edge,
        // inside the view.
        mOval.set(half, half, size - half, size - half);
        canvas.drawOval(mOval, mRingPaint);
        // -90 degrees is twelve o'clock; 25% gives a 90 degree sweep ending at three o'clock.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100f, false, mArcPaint);
        // ascent is negative, so subtracting half of ascent + descent moves the baseline down
        // until the glyphs are centred vertically on size/2.
        canvas.drawText(mProgress + "%", size / 2, size / 2 - (mTextPaint.ascent() + mTextPaint.descent()) / 2,
                mTextPaint);
    }
}
