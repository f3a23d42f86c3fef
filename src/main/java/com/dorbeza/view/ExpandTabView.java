package com.dorbeza.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * A row of filter tabs (e.g. date, business district, gym type). Tapping a tab drops its panel
 * down below the row; tapping it again, choosing in the panel, or the back key
 * ({@link #onPressBack()}) closes it. Each tab's title is the current choice of its panel.
 */
public class ExpandTabView extends LinearLayout {

    private final ArrayList<ToggleButton> mToggleButtons = new ArrayList<ToggleButton>();
    private final ArrayList<View> mPanels = new ArrayList<View>();
    private PopupWindow mPopupWindow;
    private int mSelectPosition = -1;

    public ExpandTabView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public ExpandTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Builds one tab per title, each opening the panel at the same index. */
    public void setValue(ArrayList<String> titles, ArrayList<LinearLayout> panels) {
        onPressBack();
        removeAllViews();
        mToggleButtons.clear();
        mPanels.clear();
        for (int i = 0; i < titles.size() && i < panels.size(); i++) {
            final int position = i;
            ToggleButton tab = new ToggleButton(getContext());
            String title = titles.get(i);
            tab.setText(title);
            tab.setTextOn(title);
            tab.setTextOff(title);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setBackgroundColor(0xFFFFFFFF);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClicked(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            mToggleButtons.add(tab);
            mPanels.add(panels.get(i));
        }
    }

    public void setTabTitle(String title, int position) {
        if (position >= 0 && position < mToggleButtons.size()) {
            ToggleButton tab = mToggleButtons.get(position);
            tab.setTextOn(title);
            tab.setTextOff(title);
            tab.setText(title);
        }
    }

    /** The title of a tab, or "" for an unknown position. */
    public String getTabTitle(int position) {
        if (position >= 0 && position < mToggleButtons.size()) {
            CharSequence text = mToggleButtons.get(position).getText();
            return text == null ? "" : text.toString();
        }
        return "";
    }

    /** Closes the open panel; returns true when one was open. */
    public boolean onPressBack() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            return true;
        }
        return false;
    }

    private void onTabClicked(int position) {
        boolean wasOpen = onPressBack() && mSelectPosition == position;
        if (wasOpen) {
            mSelectPosition = -1;
            return;
        }
        mSelectPosition = position;
        View panel = mPanels.get(position);
        if (panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        mPopupWindow = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                for (ToggleButton tab : mToggleButtons) {
                    tab.setChecked(false);
                }
            }
        });
        for (int i = 0; i < mToggleButtons.size(); i++) {
            mToggleButtons.get(i).setChecked(i == position);
        }
        mPopupWindow.showAsDropDown(this);
    }
}
