/*
 * Shows a two-row payment method list with one radio button checked at a time. getView binds each
 * row's label from PAY_NAMES and checks it when its position equals mSelectedPosition. A row click
 * stores that position and calls notifyDataSetChanged, so every visible row rebinds and the
 * previously checked one clears. Callers read the result through getSelectedPosition.
 */
package com.dorbeza.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorbeza.xx.R;

/**
 * 支付方式列表：第 0 项支付宝，第 1 项微信支付，点一行选中它（默认选中第 0 项）。
 */
public class PaySelectAdapter extends BaseAdapter {

    /**
     * Array order fixes the positions: index 0 and 1 here are the values getSelectedPosition
     * reports.
     */
    private static final int[] PAY_NAMES = {R.string.base_pay_alipay, R.string.base_pay_wechat};

    private final Context mContext;
    private int mSelectedPosition = 0;

    public PaySelectAdapter(Context context) {
        mContext = context;
    }

    /**
     * 选中的一项：0 支付宝，1 微信支付
     */
    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    @Override
    public int getCount() {
        return PAY_NAMES.length;
    }

    @Override
    public Object getItem(int position) {
        return mContext.getString(PAY_NAMES[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows skip inflation, so every field below must be set on each call.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pay_select, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.pay_select_name);
        RadioButton check = (RadioButton) convertView.findViewById(R.id.pay_select_check);
        name.setText(PAY_NAMES[position]);
        check.setChecked(position == mSelectedPosition);
        // A new listener per bind captures this row's position, replacing whatever a recycled view
        // carried.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the row that is already checked does nothing and skips the redraw.
                if (mSelectedPosition != position) {
                    mSelectedPosition = position;
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }
}
