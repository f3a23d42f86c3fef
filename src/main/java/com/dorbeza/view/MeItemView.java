package com.dorbeza.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the "me" page and similar menus: an icon and a title (android:text in the layout, or
 * setLeftText) on the left and an arrow on the right. The whole row is the click target.
 */
public class MeItemView extends LinearLayout {

    private ImageView mLeftImage;
    private TextView mLeftText;

    public MeItemView(Context context) {
        super(context);
        init(context);
    }

    public MeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        // The layout may name the title with android:text.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = a.getText(0);
        a.recycle();
        if (text != null) {
            mLeftText.setText(text);
        }
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        int pad = dp(15);
        setPadding(pad, dp(12), pad, dp(12));

        mLeftImage = new ImageView(context);
        addView(mLeftImage, new LayoutParams(dp(24), dp(24)));

        mLeftText = new TextView(context);
        mLeftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mLeftText.setTextColor(0xFF333333);
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(10);
        addView(mLeftText, textParams);

        TextView arrow = new TextView(context);
        arrow.setText("›");
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        arrow.setTextColor(0xFF999999);
        addView(arrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public void setLeftImage(int resId) {
        mLeftImage.setImageResource(resId);
    }

    public void setLeftText(CharSequence text) {
        mLeftText.setText(text);
    }
}
