package com.dorbeza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView with its own radius per corner, set in dp with
 * {@link #setCornerRadiiDP(int, int, int, int)}; all corners are square until then.
 */
public class SelectableRoundedImageView0 extends ImageView {

    private final float[] mRadii = new float[8];
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public SelectableRoundedImageView0(Context context) {
        super(context);
    }

    public SelectableRoundedImageView0(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Radii in dp: top left, top right, bottom left, bottom right. */
    public void setCornerRadiiDP(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        float d = getResources().getDisplayMetrics().density;
        mRadii[0] = mRadii[1] = topLeft * d;
        mRadii[2] = mRadii[3] = topRight * d;
        mRadii[4] = mRadii[5] = bottomRight * d;
        mRadii[6] = mRadii[7] = bottomLeft * d;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, mRadii, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
