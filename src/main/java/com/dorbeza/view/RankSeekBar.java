/*
 * Draws a rank bar: setProgress clamps the value and the max and calls invalidate, and onDraw maps
 * progress/max onto a track inset at both ends by the marker's radius.
 */
package com.dorbeza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A read-only bar that shows the user's rank as a filled share of a track with a round marker
 * at its end, set with {@link #setProgress(float, float)}.
 */
public class RankSeekBar extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mProgress;
    private float mMax = 100f;

    public RankSeekBar(Context context) {
        super(context);
        init();
    }

    public RankSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mTrackPaint.setColor(0xFFEEEEEE);
        mProgressPaint.setColor(0xFFFF6A1F);
    }

    public void setProgress(float progress, float max) {
        // A max of zero or less becomes 100, so onDraw never divides by zero. Progress is clamped
        // to 0..max, so setProgress(150, 120) stores 120.
        mMax = max <= 0 ? 100f : max;
        mProgress = Math.max(0, Math.min(mMax, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The marker radius is half the height, and the track is inset by it so the circle stays
        // inside the view. For a view 200 wide and 20 high, the track runs from 10 to 190 and is 5
        // thick, and progress 30 of 100 puts the marker at 64.
        float radius = getHeight() / 2f;
        float cy = getHeight() / 2f;
        float trackHeight = Math.max(2, getHeight() / 4f);
        float start = radius;
        float end = getWidth() - radius;
        canvas.drawRect(start, cy - trackHeight / 2, end, cy + trackHeight / 2, mTrackPaint);
        float x = start + (end - start) * (mProgress / mMax);
        canvas.drawRect(start, cy - trackHeight / 2, x, cy + trackHeight / 2, mProgressPaint);
        canvas.drawCircle(x, cy, radius, mProgressPaint);
    }
}
