/*
 * Shows balance entries as rows built through XItemHolder. Each row has a title, a line with the
 * entry's content and date, and the signed amount on the right. setData copies the entries into
 * the adapter's own list, so later changes to the caller's list do not show until setData is
 * called again.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorbeza.model.BalanceMessage;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The balance history: one row per entry (title, what it was and when, the change in yuan).
 * Rows use x_item_two_lines.
 */
public class BalanceAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Never holds null, so getView can use each item without checking.
     */
    private final List<BalanceMessage> mItems = new ArrayList<BalanceMessage>();

    public BalanceAdapter(Context context, List<BalanceMessage> items) {
        mContext = context;
        setData(items);
    }

    /** Copies the entries (nulls left out). */
    public void setData(List<BalanceMessage> items) {
        mItems.clear();
        if (items != null) {
            for (BalanceMessage item : items) {
                if (item != null) {
                    mItems.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public BalanceMessage getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        XItemHolder holder = XItemHolder.get(mContext, convertView, parent);
        BalanceMessage item = getItem(position);
        // An empty title falls back to a default text.
        XItemHolder.setText(holder.title, LangUtils.isEmpty(item.getTitle())
                ? mContext.getString(R.string.x_balance_item_title) : item.getTitle());
        String when = LangUtils.formatDate(item.getDate(), "yyyy-MM-dd HH:mm");
        // Content and date are joined by two spaces. If either is empty the other is shown alone,
        // and if both are empty the line is empty.
        String sub = LangUtils.isEmpty(item.getContent()) ? when
                : (LangUtils.isEmpty(when) ? item.getContent() : item.getContent() + "  " + when);
        XItemHolder.setText(holder.subtitle, sub);
        // The change in yuan with its sign, e.g. 800 cents gives "+¥8.00".
        long money = item.getMoney();
        // Zero counts as positive and shows "+". For a negative amount such as -1250, the sign
        // comes from the check and the value from Math.abs, giving "-" and 12.50.
        XItemHolder.setText(holder.right, (money >= 0 ? "+" : "-") + mContext.getString(R.string.x_balance_item_remain,
                String.format(Locale.US, "%.2f", Math.abs(money) / 100.0)));
        return holder.root;
    }
}
