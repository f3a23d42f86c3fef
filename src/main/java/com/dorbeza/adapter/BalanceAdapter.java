package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorbeza.model.BalanceMessage;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The balance history: one row per entry with the balance after it. Rows use x_item_two_lines
 * (title, right text).
 */
public class BalanceAdapter extends BaseAdapter {

    private final Context mContext;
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
        XItemHolder.setText(holder.title, mContext.getString(R.string.x_balance_item_title));
        holder.subtitle.setVisibility(View.GONE);
        XItemHolder.setText(holder.right, mContext.getString(R.string.x_balance_item_remain, getItem(position).getRemain()));
        return holder.root;
    }
}
