/*
 * Shows one avatar image per like entry in a grid. Only the first maxColumnCount entries appear
 * until showAll is switched on. setDatas and setShowAll both refresh the grid, but
 * setMaxColumnCount does not, so a new limit takes effect on the next refresh.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorbeza.activity.circle.CircleActivity;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class AvatarGridAdapter extends BaseAdapter {

    private Context              mContext;

    private List<CircleActivity.LikeAvatarData> mUrlString;
    private boolean              showAll        = false;
    /**
     * Cap on visible avatars while showAll is false.
     */
    private int                  maxColumnCount = 6;

    public AvatarGridAdapter(Context context, List<CircleActivity.LikeAvatarData> urlString){
        mContext = context;
        mUrlString = new ArrayList<CircleActivity.LikeAvatarData>();
    }

    public void setDatas(List<CircleActivity.LikeAvatarData> urlString) {
        if (mUrlString == null) {
            mUrlString = new ArrayList<CircleActivity.LikeAvatarData>();
        }
        mUrlString.clear();
        mUrlString.addAll(urlString);
        notifyDataSetChanged();
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
        notifyDataSetChanged();
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setMaxColumnCount(int maxColumnCount) {
        this.maxColumnCount = maxColumnCount;
    }

    @Override
    public int getCount() {

        // With 10 entries and a limit of 6 this gives 6, or 10 when showAll is set; with 4 entries
        // it gives 4 either way.
        return LangUtils.isEmpty(mUrlString) ? 0 : mUrlString.size() >= maxColumnCount ? (showAll ? mUrlString.size()
                : maxColumnCount) : mUrlString.size();
    }

    @Override
    public CircleActivity.LikeAvatarData getItem(int position) {

        return LangUtils.isEmpty(mUrlString) ? null : mUrlString.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.adapter_avatar_layout, null);
            holder.img = (RoundLazyImageView) ViewUtils.find(convertView, R.id.adapter_avatar_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both the default image and the key are set on every bind, because convertView may be a
        // reused cell that still shows another position's avatar.
        holder.img.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
        holder.img.setImageKey(getItem(position).logo);
        return convertView;
    }

    private class ViewHolder {
        private RoundLazyImageView img;
    }
}
