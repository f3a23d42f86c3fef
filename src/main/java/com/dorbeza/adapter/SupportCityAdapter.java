/*
 * Feeds a list of city names into x_item_two_lines rows through XItemHolder, showing only the
 * title and a check mark on the row whose name equals the selected city. setList and
 * setSelectedCity both replace state and then call notifyDataSetChanged, so visible rows redraw at
 * once.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The cities the service supports, with a check mark on the selected one. Rows use
 * x_item_two_lines (title, check mark).
 */
public class SupportCityAdapter extends BaseAdapter {

    private final Context mContext;
    private List<String> mCities = new ArrayList<String>();
    private String mSelectedCity;

    public SupportCityAdapter(Context context, String selectedCity) {
        mContext = context;
        mSelectedCity = selectedCity;
    }

    public void setList(List<String> cities) {
        // The list is kept as given, not copied, and a null list becomes an empty one so getCount
        // returns 0.
        mCities = cities != null ? cities : new ArrayList<String>();
        notifyDataSetChanged();
    }

    public void setSelectedCity(String city) {
        mSelectedCity = city;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCities.size();
    }

    @Override
    public String getItem(int position) {
        return mCities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        XItemHolder holder = XItemHolder.get(mContext, convertView, parent);
        String city = mCities.get(position);
        XItemHolder.setText(holder.title, city);
        // Subtitle and right text are hidden on every bind, so each row shows only its title and
        // check mark.
        holder.subtitle.setVisibility(View.GONE);
        holder.right.setVisibility(View.GONE);
        // Uses exact String.equals: a null city never matches, and a null selection matches no
        // row, so no check mark shows.
        holder.check.setVisibility(city != null && city.equals(mSelectedCity) ? View.VISIBLE : View.GONE);
        return holder.root;
    }
}
