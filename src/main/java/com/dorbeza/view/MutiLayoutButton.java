package com.dorbeza.view;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button made of several equal segments side by side (a tab switch). The segment texts are
 * set with {@link #setText(String[])} or {@link #setSpanString(Spannable[])}; one segment can have
 * its own colour ({@link #setTextColorWithIndex(int, int)}). Tapping a segment clicks the whole
 * button, and then {@link #whichIsClick()} tells which segment was hit.
 */
public class MutiLayoutButton extends LinearLayout {

    private static final int NORMAL_COLOR = 0xFF333333;

    private int mNumOfButton = 1;
    private CharSequence[] mTexts = new CharSequence[0];
    private int mHighlightColor = NORMAL_COLOR;
    private int mHighlightIndex = -1;
    private int mClickIndex = 0;

    public MutiLayoutButton(Context context) {
        this(context, null);
    }

    public MutiLayoutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClickable(true);
    }

    public void setNumOfButton(int num) {
        mNumOfButton = Math.max(1, num);
        rebuild();
    }

    public void setText(String[] texts) {
        mTexts = texts == null ? new CharSequence[0] : texts;
        rebuild();
    }

    public void setSpanString(Spannable[] texts) {
        mTexts = texts == null ? new CharSequence[0] : texts;
        rebuild();
    }

    /** Draws the segment at index in color; the other segments use the normal text colour. */
    public void setTextColorWithIndex(int color, int index) {
        mHighlightColor = color;
        mHighlightIndex = index;
        updateColors();
    }

    /** The segment of the last tap, 0 for the leftmost. */
    public int whichIsClick() {
        return mClickIndex;
    }

    private void rebuild() {
        removeAllViews();
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mNumOfButton; i++) {
            final int index = i;
            TextView segment = new TextView(getContext());
            segment.setGravity(Gravity.CENTER);
            segment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            segment.setPadding(0, pad, 0, pad);
            segment.setText(i < mTexts.length && mTexts[i] != null ? mTexts[i] : "");
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickIndex = index;
                    performClick();
                }
            });
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        updateColors();
    }

    private void updateColors() {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == mHighlightIndex ? mHighlightColor : NORMAL_COLOR);
        }
    }
}
