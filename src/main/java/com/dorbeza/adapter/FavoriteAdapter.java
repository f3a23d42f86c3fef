/*
 * Shows a list of favorite merchants, each row with a logo, name, location and up to six category
 * icons. setData copies the given merchants into the adapter's own list and triggers a redraw;
 * until it is first called the list is null and getCount reports zero. getView reuses rows through
 * a ViewHolder stored in the view tag and resets every category icon so recycled rows carry
 * nothing over.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeza.model.CardMerchant;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.LazyImageView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAdapter extends BaseAdapter {

    private Context mContext;
    private List<CardMerchant> mLists;

    public FavoriteAdapter(Context context) {
        mContext = context;
    }

    /**
     * Clearing before adding makes each call a full replacement; a null or empty argument leaves
     * an empty list.
     */
    public void setData(ArrayList<CardMerchant> favorites) {
        if (mLists == null) {
            mLists = new ArrayList<CardMerchant>();
        }
        mLists.clear();
        if (LangUtils.isNotEmpty(favorites)) {
            mLists.addAll(favorites);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLists == null ? 0 : mLists.size();
    }

    @Override
    public CardMerchant getItem(int position) {
        return mLists == null ? null : mLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Inflates and looks up child views only for a fresh row; recycled rows take the holder
        // from their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.ui_collection_layout, null);
            holder.logo = (LazyImageView) convertView.findViewById(R.id.imageView_merchant);
            holder.merchantName = (TextView) convertView.findViewById(R.id.name_of_club);
            holder.merchantLoc = (TextView) convertView.findViewById(R.id.location_of_club);
            holder.ivSwim = (ImageView) convertView.findViewById(R.id.iv_swim);
            holder.ivBike = (ImageView) convertView.findViewById(R.id.iv_bike);
            holder.ivHickey = (ImageView) convertView.findViewById(R.id.iv_hickey);
            holder.ivYoga = (ImageView) convertView.findViewById(R.id.iv_yoga);
            holder.ivDance = (ImageView) convertView.findViewById(R.id.iv_dance);
            holder.ivWushu = (ImageView) convertView.findViewById(R.id.iv_wushu);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CardMerchant cm = mLists.get(position);

        // 设置logo
        if (LangUtils.isNotEmpty(cm.getLogoKey())) {
            // A merchant with a logo key loads it through the lazy image view; otherwise the
            // bundled venue_pic drawable is shown stretched with FIT_XY.
            holder.logo.setImageKey(cm.getLogoKey());
        } else {
            try {
                holder.logo.setImageResource(R.drawable.venue_pic);
                holder.logo.setScaleType(ImageView.ScaleType.FIT_XY);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // If decoding the drawable runs out of memory, a second attempt goes through
                // ViewUtils.readBitmap; a further OutOfMemoryError is only printed, so getView
                // still returns the row.
                try {
                    holder.logo.setImageBitmap(ViewUtils.readBitmap(mContext, R.drawable.venue_pic));
                    holder.logo.setScaleType(ImageView.ScaleType.FIT_XY);
                } catch (OutOfMemoryError e2) {
                    e2.printStackTrace();
                }
            }

        }

        // 设置名称
        holder.merchantName.setText(cm.getName());
        holder.merchantLoc.setText(cm.getLocation());

        List<String> cateList = cm.getCateList();
        // Every icon is hidden first, so only categories in this merchant's list end up visible,
        // whatever the reused row showed before.
        holder.ivSwim.setVisibility(View.GONE);
        holder.ivBike.setVisibility(View.GONE);
        holder.ivHickey.setVisibility(View.GONE);
        holder.ivYoga.setVisibility(View.GONE);
        holder.ivDance.setVisibility(View.GONE);
        holder.ivWushu.setVisibility(View.GONE);
        LogUtils.d("dddddddddddd cardClasses:%s", cateList);
        if (LangUtils.isNotEmpty(cateList)) {
            // Each category name is compared exactly with six fixed names, one per icon; unknown
            // names are ignored and duplicates just set the same icon again.
            for (String name : cateList) {
                if (name.equals("器械健身")) {
                    holder.ivHickey.setVisibility(View.VISIBLE);
                } else if (name.equals("游泳")) {
                    holder.ivSwim.setVisibility(View.VISIBLE);
                } else if (name.equals("瑜伽")) {
                    holder.ivYoga.setVisibility(View.VISIBLE);
                } else if (name.equals("舞蹈")) {
                    holder.ivDance.setVisibility(View.VISIBLE);
                } else if (name.equals("单车")) {
                    holder.ivBike.setVisibility(View.VISIBLE);
                } else if (name.equals("武术")) {
                    holder.ivWushu.setVisibility(View.VISIBLE);
                }
            }
        }

        return convertView;
    }

    /**
     * Holds the row's child views found once at inflation, kept in the view tag.
     */
    private class ViewHolder {
        LazyImageView logo;
        TextView merchantName;
        TextView merchantLoc;

        ImageView ivSwim;
        ImageView ivBike;
        ImageView ivWushu;
        ImageView ivHickey;
        ImageView ivDance;
        ImageView ivYoga;
    }

}
