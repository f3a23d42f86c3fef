/*
 * Lists sign-in records with XItemHolder rows: the description as the title, the insert time
 * formatted as the subtitle, and no right text. The caller's list is held directly and replaced
 * through setDatas.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorbeza.model.response.PersonalCoachSignRecordListResponse.PersonalCoachRecordsEntity;

import java.util.ArrayList;

/**
 * The sign-in records of a personal coach course: description over the sign-in time. The item id
 * of a row is its course arrangement id. Rows use x_item_two_lines (title, subtitle).
 */
public class PersonalCoachRecorderAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<PersonalCoachRecordsEntity> mItems = new ArrayList<PersonalCoachRecordsEntity>();

    public PersonalCoachRecorderAdapter(Context context, ArrayList<PersonalCoachRecordsEntity> items) {
        mContext = context;
        setDatas(items);
    }

    public void setDatas(ArrayList<PersonalCoachRecordsEntity> items) {
        mItems = items != null ? items : new ArrayList<PersonalCoachRecordsEntity>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public PersonalCoachRecordsEntity getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id follows the record's arrangementId rather than its place in the list.
        return mItems.get(position).arrangementId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        XItemHolder holder = XItemHolder.get(mContext, convertView, parent);
        PersonalCoachRecordsEntity item = mItems.get(position);
        XItemHolder.setText(holder.title, item.desc);
        // A missing time passes null and leaves the subtitle empty; otherwise the time is shown as
        // year-month-day with 24-hour hours and minutes.
        XItemHolder.setText(holder.subtitle, item.insert_time == null ? null
                : DateFormat.format("yyyy-MM-dd HH:mm", item.insert_time));
        // This layout's right text is not used, so it is hidden on every row, including reused
        // ones.
        holder.right.setVisibility(View.GONE);
        return holder.root;
    }
}
