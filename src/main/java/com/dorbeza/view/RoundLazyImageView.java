/*
 * Adds a circular clip to LazyImageView's drawing, so the default image and the loaded picture
 * both appear round, while loading works exactly as in the parent.
 */
package com.dorbeza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * A round (circle-clipped) {@link LazyImageView}, used for user and coach avatars.
 */
public class RoundLazyImageView extends LazyImageView {

    private final Path mClipPath = new Path();

    public RoundLazyImageView(Context context) {
        super(context);
    }

    public RoundLazyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundLazyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        mClipPath.reset();
        // The shorter side sets the radius, so an 80×100 view clips to a circle of radius 40 at
        // (40,50). restore removes the clip after the parent has drawn.
        mClipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
