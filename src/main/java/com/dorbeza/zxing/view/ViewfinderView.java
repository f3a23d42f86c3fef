/*
 * Draws the scanner overlay on every onDraw. A square frame centred in the view is recomputed from
 * the current width and height, everything outside it is dimmed with a translucent paint, and
 * eight bars form an L-shaped bracket at each of its corners. The two paints and the frame
 * rectangle are created once and reused by every draw.
 */
package com.dorbeza.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The overlay of the QR scanner: the screen dimmed except for a square frame in the middle, where
 * the code is to be held, with coloured corners.
 */
public class ViewfinderView extends View {

    private final Paint mMaskPaint = new Paint();
    private final Paint mCornerPaint = new Paint();
    private final Rect mFrame = new Rect();

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setColor(0x60000000);
        mCornerPaint.setColor(0xFFFF6A1F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The side is three fifths of the shorter dimension: 360x640 gives 216, with left 72 and
        // top 212.
        int size = Math.min(width, height) * 3 / 5;
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        mFrame.set(left, top, left + size, top + size);
        // Four bands (top, left, right, bottom) cover the outside without overlapping, so no area
        // is darkened twice and the frame stays clear.
        canvas.drawRect(0, 0, width, mFrame.top, mMaskPaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mMaskPaint);
        canvas.drawRect(mFrame.right, mFrame.top, width, mFrame.bottom, mMaskPaint);
        canvas.drawRect(0, mFrame.bottom, width, height, mMaskPaint);
        // The thickness is at least 2 px so small views still show corners; a side of 216 gives
        // len 21 and thick 3.
        int len = size / 10;
        int thick = Math.max(2, size / 60);
        canvas.drawRect(mFrame.left, mFrame.top, mFrame.left + len, mFrame.top + thick, mCornerPaint);
        canvas.drawRect(mFrame.left, mFrame.top, mFrame.left + thick, mFrame.top + len, mCornerPaint);
        canvas.drawRect(mFrame.right - len, mFrame.top, mFrame.right, mFrame.top + thick, mCornerPaint);
        canvas.drawRect(mFrame.right - thick, mFrame.top, mFrame.right, mFrame.top + len, mCornerPaint);
        canvas.drawRect(mFrame.left, mFrame.bottom - thick, mFrame.left + len, mFrame.bottom, mCornerPaint);
        canvas.drawRect(mFrame.left, mFrame.bottom - len, mFrame.left + thick, mFrame.bottom, mCornerPaint);
        canvas.drawRect(mFrame.right - len, mFrame.bottom - thick, mFrame.right, mFrame.bottom, mCornerPaint);
        canvas.drawRect(mFrame.right - thick, mFrame.bottom - len, mFrame.right, mFrame.bottom, mCornerPaint);
    }
}
