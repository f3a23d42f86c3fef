/*
 * Shows a list of minute values as text cells and highlights the one equal to the chosen value
 * with an orange border and the primary text color, leaving the rest gray. The adapter keeps its
 * own copy of the values, and both setDatas and setChooseValue refresh the view.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;

public class DefaultMinutesAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Integer> datas;
    /**
     * Starts at 0, so a 0 entry is highlighted until setChooseValue is called.
     */
    private int chooseValue;

    public DefaultMinutesAdapter(Context context, ArrayList<Integer> datas) {
        this.context = context;
        // Copies the caller's list; passing null gives an empty adapter.
        this.datas = new ArrayList<>();
        if (datas != null) {
            this.datas.addAll(datas);
        }
    }

    public void setDatas(ArrayList<Integer> datas) {
        this.datas.clear();
        if (datas != null) {
            this.datas.addAll(datas);
        }
        notifyDataSetChanged();
    }

    public void setChooseValue(int value) {
        this.chooseValue = value;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return LangUtils.isEmpty(datas) ? 0 : datas.size();
    }

    @Override
    public Integer getItem(int position) {
        return LangUtils.isEmpty(datas) ? null : datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.default_minute_text_view, null);
            holder = new ViewHolder();
            holder.minuteTv = (TextView) ViewUtils.find(convertView, R.id.default_minute_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        int value = datas.get(position);
        // Compared on each bind; for example, values 5, 10 and 15 with chooseValue 10 mark only
        // the middle cell orange. Both branches set the background and the color, so a recycled
        // cell loses an earlier highlight.
        if (chooseValue == value) {
            holder.minuteTv.setBackgroundResource(R.drawable.corners_default_time_orange_stroke_bg);
            holder.minuteTv.setTextColor(context.getResources().getColor(R.color.papaya_primary_color));
        } else {
            holder.minuteTv.setBackgroundResource(R.drawable.corners_default_time_gray_stroke_bg);
            holder.minuteTv.setTextColor(context.getResources().getColor(R.color.text_color_gray_33));
        }
        holder.minuteTv.setText(String.valueOf(value));
        return convertView;
    }

    private class ViewHolder {
        TextView minuteTv;
    }

}
