package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The {@link StickyNavLayout} of the gym pages, whose title bar is either shown or hidden: the
 * {@link ScrollListener} hears whether the top part has scrolled at least halfway away.
 */
public class StickySeparateNavLayout extends StickyNavLayout {

    /** Told whether the title should show. */
    public interface ScrollListener {
        void showTitle(boolean isShow);
    }

    private ScrollListener mSeparateListener;

    public StickySeparateNavLayout(Context context) {
        super(context);
    }

    public StickySeparateNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(ScrollListener listener) {
        mSeparateListener = listener;
    }

    @Override
    protected void onScrolled(int scrollY, int topHeight) {
        super.onScrolled(scrollY, topHeight);
        if (mSeparateListener != null) {
            mSeparateListener.showTitle(topHeight > 0 && scrollY >= topHeight / 2);
        }
    }
}
