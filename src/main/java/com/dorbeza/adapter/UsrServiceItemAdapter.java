/*
 * Builds service grid cells in code and binds UsrServiceItem values into them. createCell makes a
 * FrameLayout holding a vertical icon-over-name column, with a red pill badge layered over it.
 * Each view gets a resource id that getView looks up again, so a recycled cell is rebound through
 * the same ids. The badge is visible only when the item's unread number is positive.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.model.UsrServiceItem;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The service grid of a membership card: per service its icon over its name, with a red count
 * when it has unread items (unread number above 0).
 */
public class UsrServiceItemAdapter extends BaseAdapter {

    private final Context mContext;
    private List<UsrServiceItem> mItems = new ArrayList<UsrServiceItem>();

    public UsrServiceItemAdapter(Context context, List<UsrServiceItem> items) {
        mContext = context;
        // Going through setData makes a null list empty here too. The notifyDataSetChanged call
        // has no effect before an observer is registered.
        setData(items);
    }

    public void setData(List<UsrServiceItem> items) {
        mItems = items != null ? items : new ArrayList<UsrServiceItem>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public UsrServiceItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView : createCell();
        UsrServiceItem item = mItems.get(position);
        ((ImageView) cell.findViewById(R.id.x_service_item_icon)).setImageResource(item.getIconResourceID());
        ((TextView) cell.findViewById(R.id.x_service_item_name)).setText(item.getName());
        TextView unread = (TextView) cell.findViewById(R.id.x_service_item_unread);
        // The text is set even for 0, but the next line shows the badge only for values above 0,
        // so zero or negative counts stay hidden.
        unread.setText(String.valueOf(item.getUnreadNum()));
        unread.setVisibility(item.getUnreadNum() > 0 ? View.VISIBLE : View.GONE);
        return cell;
    }

    private View createCell() {
        // Every size below is in dp scaled by density; at density 2 the 30dp icon is 60px square
        // and the vertical padding is 20px.
        float density = mContext.getResources().getDisplayMetrics().density;
        FrameLayout cell = new FrameLayout(mContext);
        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int pad = (int) (10 * density);
        content.setPadding(0, pad, 0, pad);
        ImageView icon = new ImageView(mContext);
        icon.setId(R.id.x_service_item_icon);
        content.addView(icon, new LinearLayout.LayoutParams((int) (30 * density), (int) (30 * density)));
        TextView name = new TextView(mContext);
        name.setId(R.id.x_service_item_name);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // White text, which assumes a dark background behind the grid.
        name.setTextColor(0xFFFFFFFF);
        name.setGravity(Gravity.CENTER);
        content.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The content column is added first so the badge, added later, draws on top of it.
        cell.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        TextView unread = new TextView(mContext);
        unread.setId(R.id.x_service_item_unread);
        unread.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        unread.setTextColor(0xFFFFFFFF);
        unread.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
        // A rounded red background with an 8dp radius gives the badge a pill shape around its 4dp
        // horizontal padding.
        GradientDrawable red = new GradientDrawable();
        red.setColor(0xFFFF3B30);
        red.setCornerRadius(8 * density);
        unread.setBackground(red);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // In the frame, CENTER_HORIZONTAL centers the badge and leftMargin then shifts it 20dp
        // right, past the 15dp right half of the centered 30dp icon. The 4dp top margin places it
        // above the icon, which starts below the 10dp padding.
        params.leftMargin = (int) (20 * density);
        params.topMargin = (int) (4 * density);
        cell.addView(unread, params);
        return cell;
    }
}
