package com.dorbeza.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dorbeza.utils.LogUtils;

/**
 * A round ImageView that loads its picture from a URI ({@link #setImageUri(String)}, null
 * clears it), can be shown in grey ({@link #setGray(boolean)}) and can have a ring around it
 * ({@link #setBorder(int, int)}).
 */
public class XRoundImageView extends ImageView {

    private final Path mClipPath = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBorderWidth;
    private SimpleTarget<GlideDrawable> mTarget;

    public XRoundImageView(Context context) {
        super(context);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public XRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    /** Loads the picture; null or "" clears it. */
    public void setImageUri(String uri) {
        if (mTarget != null) {
            Glide.clear(mTarget);
            mTarget = null;
        }
        if (uri == null || uri.length() == 0) {
            setImageDrawable(null);
            return;
        }
        // A target of its own, so that the view's tag stays free for the caller.
        mTarget = new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                setImageDrawable(resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                setImageDrawable(errorDrawable);
            }
        };
        try {
            Glide.with(getContext().getApplicationContext()).load(uri).dontAnimate().into(mTarget);
        } catch (RuntimeException e) {
            LogUtils.d("XRoundImageView load failed: %s", uri);
        }
    }

    /** Grey (desaturated) or normal colours. */
    public void setGray(boolean gray) {
        if (gray) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            clearColorFilter();
        }
    }

    /** A ring of the given width (px) and colour around the picture; width 0 removes it. */
    public void setBorder(int width, int color) {
        mBorderWidth = width;
        mBorderPaint.setStrokeWidth(width);
        mBorderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (mBorderWidth > 0) {
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }
}
