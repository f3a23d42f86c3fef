/*
 * Draws one dot per page of an attached ViewPager and fills the dot of the current page.
 * setViewPager registers this view as the pager's page change listener, so onPageSelected moves
 * the filled dot and redraws, while all three callbacks are also passed on to the optional
 * listener from setOnPageChangeListener. The page count is read from the pager's adapter on every
 * measure and draw, so notifyDataSetChanged is needed after it changes to get a new width.
 */
package com.dorbeza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, with the current page's dot filled. Call
 * {@link #notifyDataSetChanged()} after the pager's page count changes.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private float mRadius;

    public CirclePageIndicator(Context context) {
        super(context);
        init();
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Dot radius of 3 dp in pixels; both the measured width and the drawn spacing are
        // multiples of it.
        mRadius = 3 * getResources().getDisplayMetrics().density;
        mFillPaint.setColor(0xFFFFFFFF);
        // Alpha 0x66 draws the dots of the other pages as translucent white beside the opaque dot
        // of the current page.
        mPagePaint.setColor(0x66FFFFFF);
    }

    public void setViewPager(ViewPager viewPager) {
        // Attaching the same pager again returns early, so this view is not added to it as a
        // listener twice.
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            // Unregisters from the previous pager so that its page changes no longer move this
            // indicator.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(this);
            mCurrentPage = mViewPager.getCurrentItem();
        }
        notifyDataSetChanged();
    }

    /** Page changes of the pager are passed on to this listener too. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void notifyDataSetChanged() {
        if (mViewPager != null) {
            mCurrentPage = mViewPager.getCurrentItem();
        }
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        // No pager or no adapter counts as zero pages, which measures to the padding alone and
        // draws nothing.
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each dot is 2r wide with a 2r gap between neighbours: with r = 6 px and 3 pages, 3*12 +
        // 2*12 = 60 px plus padding.
        int width = (int) (count * mRadius * 2 + Math.max(0, count - 1) * mRadius * 2)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) (mRadius * 2) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        // A single page draws no dot, although onMeasure still reserves the width of one.
        if (count <= 1) {
            return;
        }
        // A centre-to-centre step of 4r matches the dot-plus-gap width of onMeasure, and the row
        // is centred: with r = 6 and 3 pages, total = 48 and the dots sit at width/2 - 24, width/2
        // and width/2 + 24.
        float step = mRadius * 4;
        float total = step * (count - 1);
        float startX = getWidth() / 2f - total / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // If mCurrentPage is outside 0..count-1, no dot is filled.
            canvas.drawCircle(startX + i * step, cy, mRadius, i == mCurrentPage ? mFillPaint : mPagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only page selection moves the filled dot; onPageScrolled does not change it during a
        // swipe.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
