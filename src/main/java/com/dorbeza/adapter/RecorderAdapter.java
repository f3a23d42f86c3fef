/*
 * Lists shower history entries with XItemHolder rows: the description, the insert time as stored,
 * and the change in minutes formatted through a string resource. The caller's list is held
 * directly and replaced through setDatas.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorbeza.model.response.ShowerHistory;
import com.dorbeza.xx.R;

import java.util.ArrayList;

/**
 * The shower history: per entry its description and time, and the change of minutes
 * ("+30" / "-5"). Rows use x_item_two_lines (title, subtitle, right text).
 */
public class RecorderAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<ShowerHistory.ShowerDataItems> mItems = new ArrayList<ShowerHistory.ShowerDataItems>();

    public RecorderAdapter(Context context, ArrayList<ShowerHistory.ShowerDataItems> items) {
        mContext = context;
        setDatas(items);
    }

    public void setDatas(ArrayList<ShowerHistory.ShowerDataItems> items) {
        mItems = items != null ? items : new ArrayList<ShowerHistory.ShowerDataItems>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ShowerHistory.ShowerDataItems getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The entry's id is used, not its position.
        return mItems.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        XItemHolder holder = XItemHolder.get(mContext, convertView, parent);
        ShowerHistory.ShowerDataItems item = mItems.get(position);
        XItemHolder.setText(holder.title, item.desc);
        XItemHolder.setText(holder.subtitle, item.insertTime);
        // Only a positive change gets a "+". A negative one already carries its "-" when turned
        // into text, and zero shows as 0: 30 gives +30 and -5 gives -5.
        XItemHolder.setText(holder.right, mContext.getString(R.string.x_shower_item_change,
                (item.change > 0 ? "+" : "") + item.change));
        return holder.root;
    }
}
