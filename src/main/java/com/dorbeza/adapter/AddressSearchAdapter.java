/*
 * Lists the places returned by an address search, each row showing a title over its snippet. The
 * first place where the search text appears in the title is coloured. The list and the search text
 * are replaced through setList and setSearchStr, and each of these refreshes the list.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

/**
 * The places found by the address search: title (with the search text in colour) over the
 * street address. Rows use x_item_two_lines (title, subtitle).
 */
public class AddressSearchAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<PoiItem> mItems = new ArrayList<PoiItem>();
    private String mSearchStr = "";

    public AddressSearchAdapter(Context context, ArrayList<PoiItem> items) {
        mContext = context;
        setList(items);
    }

    public void setList(ArrayList<PoiItem> items) {
        // The caller's list is kept, not copied; null gives an empty list.
        mItems = items != null ? items : new ArrayList<PoiItem>();
        notifyDataSetChanged();
    }

    /** The text to highlight in the titles. */
    public void setSearchStr(String searchStr) {
        // Null is stored as the empty string, which turns highlighting off.
        mSearchStr = searchStr != null ? searchStr : "";
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public PoiItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        XItemHolder holder = XItemHolder.get(mContext, convertView, parent);
        PoiItem item = mItems.get(position);
        // A null title is treated as empty, so indexOf and SpannableString always get a string.
        String title = item.getTitle() != null ? item.getTitle() : "";
        SpannableString text = new SpannableString(title);
        // Highlighting is skipped for an empty search text, where indexOf would return 0. The
        // match is case-sensitive and only the first one is coloured: the title "Central Park Gym"
        // with the search "Park" gives start 8 and a span from 8 to 12.
        int start = mSearchStr.length() > 0 ? title.indexOf(mSearchStr) : -1;
        if (start >= 0) {
            text.setSpan(new ForegroundColorSpan(0xFFFF6A1F), start, start + mSearchStr.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        XItemHolder.setText(holder.title, text);
        XItemHolder.setText(holder.subtitle, item.getSnippet());
        holder.right.setVisibility(View.GONE);
        return holder.root;
    }
}
