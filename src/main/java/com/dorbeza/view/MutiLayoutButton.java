package com.dorbeza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A button made of several equal segments side by side (a tab switch). The segment texts are
 * set with {@link #setText(String[])} or {@link #setSpanString(android.text.Spannable[])}; one
 * segment can have its own colour ({@link #setTextColorWithIndex(int, int)}), and after a click
 * {@link #whichIsClick()} tells which segment was hit.
 */
public class MutiLayoutButton extends TextView {

    private int mNumOfButton = 1;
    private CharSequence[] mTexts = new CharSequence[0];
    private int mHighlightColor;
    private int mHighlightIndex = -1;
    private int mClickIndex = 0;
    private final TextPaint mPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    public MutiLayoutButton(Context context) {
        super(context);
        setClickable(true);
    }

    public MutiLayoutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setNumOfButton(int num) {
        mNumOfButton = Math.max(1, num);
        invalidate();
    }

    public void setText(String[] texts) {
        mTexts = texts == null ? new CharSequence[0] : texts;
        setContentDescription(join());
        invalidate();
    }

    public void setSpanString(android.text.Spannable[] texts) {
        mTexts = texts == null ? new CharSequence[0] : texts;
        setContentDescription(join());
        invalidate();
    }

    /** Draws the segment at index in color; the other segments use the normal text colour. */
    public void setTextColorWithIndex(int color, int index) {
        mHighlightColor = color;
        mHighlightIndex = index;
        invalidate();
    }

    /** The segment of the last touch, 0 for the leftmost. */
    public int whichIsClick() {
        return mClickIndex;
    }

    private String join() {
        StringBuilder sb = new StringBuilder();
        for (CharSequence text : mTexts) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(text);
        }
        return sb.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_UP) {
            int width = Math.max(1, getWidth());
            mClickIndex = Math.min(mNumOfButton - 1, Math.max(0, (int) (event.getX() * mNumOfButton / width)));
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int segment = getWidth() / mNumOfButton;
        if (segment <= 0) {
            return;
        }
        mPaint.setTextSize(getTextSize());
        for (int i = 0; i < mNumOfButton && i < mTexts.length; i++) {
            if (mTexts[i] == null) {
                continue;
            }
            mPaint.setColor(i == mHighlightIndex ? mHighlightColor : getCurrentTextColor());
            StaticLayout layout = new StaticLayout(mTexts[i], mPaint, segment, Layout.Alignment.ALIGN_CENTER,
                    1f, 0f, false);
            canvas.save();
            canvas.translate(i * segment, (getHeight() - layout.getHeight()) / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
