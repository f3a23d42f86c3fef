/*
 * Title bar inflated from a layout. After inflation it looks up the back button, centre title and
 * right image button by id, and its setters change those views directly.
 */
package com.dorbeza.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.xx.R;

/**
 * 应用自绘的标题栏（R.layout.widget_base_title_bar），BaseActivity 的 mTitleBar。
 * 左边是返回按钮和文字，中间是标题，右边是两个图片按钮和一个文字按钮。
 */
public class XTitleBar extends RelativeLayout {

    private ImageView mBackButton;
    private TextView mTitleText;
    private ImageView mRightButton;

    public XTitleBar(Context context) {
        super(context);
    }

    public XTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The lookups happen here, so the setters below work only once the bar has been inflated
        // from a layout that holds these ids.
        mBackButton = (ImageView) findViewById(R.id.btn_back);
        mTitleText = (TextView) findViewById(R.id.center_title_text);
        mRightButton = (ImageView) findViewById(R.id.right_btn);
    }

    /**
     * 标题文字的颜色
     */
    public void setTitleColor(int color) {
        mTitleText.setTextColor(color);
    }

    /**
     * 返回按钮的图片
     */
    public void setBackPressedImageResource(int resId) {
        mBackButton.setImageResource(resId);
    }

    /**
     * 右边图片按钮的图片，-1 隐藏按钮
     */
    public void setRightImage(int resId) {
        // -1 hides the button; any other id sets the image and shows it again, even after an
        // earlier -1.
        if (resId == -1) {
            mRightButton.setVisibility(View.GONE);
        } else {
            mRightButton.setImageResource(resId);
            mRightButton.setVisibility(View.VISIBLE);
        }
    }
}
