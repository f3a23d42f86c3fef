/*
 * Shows a list of emojis as image cells for a grid, one cell per list entry. Cells are built in
 * code on first use and reused afterwards, so each later call only swaps the picture.
 */
package com.dorbeza.activity.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorbeza.model.beans.XEmoji;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the emoji panel: a grid cell with each emoji's picture (the delete key included).
 */
public class EmojisAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<XEmoji> mItems;

    public EmojisAdapter(Context context, List<XEmoji> items) {
        mContext = context;
        // A null list gives an empty grid; otherwise the caller's list is kept as it is, not
        // copied.
        mItems = items != null ? items : new ArrayList<XEmoji>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView cell = (ImageView) convertView;
        if (cell == null) {
            // 40dp converted to pixels: at density 3 the cell is 120 px high and the padding, a
            // fifth of that, is 24 px on each side.
            int size = (int) (40 * mContext.getResources().getDisplayMetrics().density);
            int pad = size / 5;
            cell = new ImageView(mContext);
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            cell.setPadding(pad, pad, pad, pad);
            cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        XEmoji emoji = mItems.get(position);
        // A null entry or a resId of 0 clears the image, so a reused cell does not keep showing
        // the previous emoji.
        if (emoji != null && emoji.resId != 0) {
            cell.setImageResource(emoji.resId);
        } else {
            cell.setImageDrawable(null);
        }
        return cell;
    }
}
