package com.dorbeza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One saved address on the address page: its name (main address) over its street address, with a
 * line below that the last row can hide.
 */
public class MeAddressView extends LinearLayout {

    private TextView mMainAddress;
    private TextView mDetailsAddress;
    private View mHorizontalLine;

    public MeAddressView(Context context) {
        super(context);
        init(context);
    }

    public MeAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (15 * density);

        mMainAddress = new TextView(context);
        mMainAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mMainAddress.setTextColor(0xFF333333);
        mMainAddress.setPadding(pad, pad / 2, pad, 0);
        addView(mMainAddress);

        mDetailsAddress = new TextView(context);
        mDetailsAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mDetailsAddress.setTextColor(0xFF999999);
        mDetailsAddress.setPadding(pad, 0, pad, pad / 2);
        addView(mDetailsAddress);

        mHorizontalLine = new View(context);
        mHorizontalLine.setBackgroundColor(0xFFE5E5E5);
        addView(mHorizontalLine, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, (int) density)));
    }

    public void setMainAddress(String address) {
        mMainAddress.setText(address);
    }

    /** The name shown, or "" when none was set. */
    public String getMainAddress() {
        return mMainAddress.getText().toString();
    }

    public void setDetailsAddress(String address) {
        mDetailsAddress.setText(address);
    }

    /** Shows or hides the line below, with a View visibility constant. */
    public void setHorizontalLineVisible(int visibility) {
        mHorizontalLine.setVisibility(visibility);
    }
}
