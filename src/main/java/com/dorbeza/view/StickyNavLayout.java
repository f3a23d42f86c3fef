package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical layout whose first child (the top part of a profile page) scrolls away under a
 * vertical drag until the rest (tab indicator and pager) reaches the top, where it sticks. Each
 * scroll change is reported to the {@link ScrollListener} with the scroll distance and the height
 * of the top part, so the page can fade its title bar in.
 */
public class StickyNavLayout extends LinearLayout {

    /** Told the current scroll distance and the height of the top part. */
    public interface ScrollListener {
        void showTitle(int currentScrollY, int topHeight);
    }

    private ScrollListener mScrollListener;
    private final int mTouchSlop;
    private float mLastY;
    private boolean mDragging;

    public StickyNavLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollListener(ScrollListener listener) {
        mScrollListener = listener;
    }

    /** The height that can scroll away: the first child's, or 0 without children. */
    protected int getTopHeight() {
        return getChildCount() > 1 ? getChildAt(0).getMeasuredHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The last child (the pager) gets the whole height minus the sticky indicator, so it fills
        // the screen once the top part has scrolled away.
        int count = getChildCount();
        if (count >= 3 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            View last = getChildAt(count - 1);
            int sticky = 0;
            for (int i = 1; i < count - 1; i++) {
                sticky += getChildAt(i).getMeasuredHeight();
            }
            int height = Math.max(0, getMeasuredHeight() - sticky);
            last.getLayoutParams().height = height;
            measureChild(last, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mLastY;
                if (Math.abs(dy) > mTouchSlop) {
                    boolean topShown = getScrollY() < getTopHeight();
                    // Finger up while the top part still shows, or finger down while it is
                    // (partly) hidden: this layout scrolls instead of the inner view.
                    if ((dy < 0 && topShown) || (dy > 0 && getScrollY() > 0 && !innerCanScrollUp())) {
                        mDragging = true;
                        mLastY = ev.getY();
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mLastY;
                mLastY = ev.getY();
                if (mDragging || Math.abs(dy) > 0) {
                    scrollBy(0, (int) -dy);
                }
                return true;
            default:
                mDragging = false;
                return super.onTouchEvent(ev);
        }
    }

    private boolean innerCanScrollUp() {
        View last = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
        View inner = last == null ? null : last.findViewById(com.dorbeza.xx.R.id.id_stickynavlayout_innerscrollview);
        return inner != null && inner.canScrollVertically(-1);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, Math.max(0, Math.min(y, getTopHeight())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        onScrolled(t, getTopHeight());
    }

    /** Reports a scroll change; subclasses report it their own way. */
    protected void onScrolled(int scrollY, int topHeight) {
        if (mScrollListener != null) {
            mScrollListener.showTitle(scrollY, topHeight);
        }
    }
}
