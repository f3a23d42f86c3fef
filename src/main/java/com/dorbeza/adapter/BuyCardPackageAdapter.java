/*
 * Lists card packages with XItemHolder rows and tracks which one is selected through each
 * package's own selected flag. setItemSelected writes that flag on every package, and getView
 * reads it to show the check mark. The selection therefore lives in the package objects, not in
 * the adapter.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorbeza.model.BuyCardPackage;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The card packages to buy: months, monthly price and total price, with a check mark on the
 * selected one. Rows use x_item_two_lines (title, subtitle, right text, check mark).
 */
public class BuyCardPackageAdapter extends BaseAdapter {

    private final Context mContext;
    private List<BuyCardPackage> mItems = new ArrayList<BuyCardPackage>();

    public BuyCardPackageAdapter(Context context, List<BuyCardPackage> items) {
        mContext = context;
        setList(items);
    }

    public void setList(List<BuyCardPackage> items) {
        // The caller's list is kept, so selection flags set here are seen by anyone holding the
        // same list.
        mItems = items != null ? items : new ArrayList<BuyCardPackage>();
        notifyDataSetChanged();
    }

    /** Marks one package as selected (and the others as not). */
    public void setItemSelected(int position) {
        // Only the package at position is set to selected. A position outside the list, such as
        // -1, clears every selection, and null entries are skipped.
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) != null) {
                mItems.get(i).setSelected(i == position);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public BuyCardPackage getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        XItemHolder holder = XItemHolder.get(mContext, convertView, parent);
        BuyCardPackage item = mItems.get(position);
        XItemHolder.setText(holder.title, mContext.getString(R.string.x_package_months, item.getNumOfMonth()));
        XItemHolder.setText(holder.subtitle, mContext.getString(R.string.x_package_month_price,
                LangUtils.formatPrice(item.getPrice())));
        // The right-hand text shows the total price, while the subtitle above shows the monthly
        // price; both go through LangUtils.formatPrice.
        XItemHolder.setText(holder.right, LangUtils.formatPrice(item.getToalPrice()));
        holder.check.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        return holder.root;
    }
}
