package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A GridView that measures at its full height, so it can sit inside a list or scroll view
 * without scrolling by itself. Touches on the blank area (no cell under the finger) go to the
 * {@link OnTouchBlankPositionListener}.
 */
public class NoScrollGridView extends GridView {

    /** Told about touches and taps outside every cell. */
    public interface OnTouchBlankPositionListener {
        void onTouchBlank(MotionEvent event);

        void onClickBlank();
    }

    private OnTouchBlankPositionListener mBlankListener;

    public NoScrollGridView(Context context) {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnTouchBlankPositionListener(OnTouchBlankPositionListener listener) {
        mBlankListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBlankListener != null && isEnabled()
                && pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
            mBlankListener.onTouchBlank(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                mBlankListener.onClickBlank();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
