package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A description text that shows its first lines only and expands or collapses on
 * {@link #performOnClick()}; the arrow image passed to
 * {@link #setDesc(CharSequence, BufferType, ImageView)} turns to point up while expanded.
 */
public class CollapsibleTextViewMerchant extends TextView {

    private static final int COLLAPSED_LINES = 3;

    private ImageView mArrow;
    private boolean mExpanded = false;

    public CollapsibleTextViewMerchant(Context context) {
        super(context);
    }

    public CollapsibleTextViewMerchant(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the text, collapsed, with an optional arrow that follows the state. */
    public void setDesc(CharSequence text, BufferType type, ImageView arrow) {
        mArrow = arrow;
        setText(text, type);
        mExpanded = false;
        updateState();
    }

    /** Switches between the collapsed and the full text. */
    public void performOnClick() {
        mExpanded = !mExpanded;
        updateState();
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    protected int getCollapsedLines() {
        return COLLAPSED_LINES;
    }

    private void updateState() {
        setMaxLines(mExpanded ? Integer.MAX_VALUE : getCollapsedLines());
        setEllipsize(mExpanded ? null : android.text.TextUtils.TruncateAt.END);
        if (mArrow != null) {
            mArrow.setRotation(mExpanded ? 180 : 0);
        }
    }
}
