package com.dorbeza.view;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.model.beans.XAction;
import com.dorbeza.model.beans.XActionItem;
import com.dorbeza.xx.R;

/**
 * One action of a personal course record: its name, then one line per set with the weight,
 * repetitions and number of groups. A blank action shows an empty name line.
 */
public class ActionItemView extends LinearLayout {

    public ActionItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
    }

    public void setData(XAction action) {
        removeAllViews();
        TextView name = new TextView(getContext());
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        name.setTextColor(0xFF333333);
        name.setText(action == null || action.name == null ? "" : action.name);
        addView(name);
        if (action == null || action.items == null) {
            return;
        }
        for (XActionItem item : action.items) {
            if (item == null) {
                continue;
            }
            TextView line = new TextView(getContext());
            line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            line.setTextColor(0xFF999999);
            line.setText(getContext().getString(R.string.x_action_item_line, item.weight, item.times, item.group));
            addView(line);
        }
    }
}
