/*
 * Shows a grid of coaches, each cell with a round avatar and a name. The adapter copies the given
 * list into its own list, which setCoachData replaces. When no context is passed it falls back to
 * the application context from CardManager, so inflation still has a context.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbeza.manager.CardManager;
import com.dorbeza.model.PersonalCoach;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class CoachGridAdapter extends BaseAdapter {
    private Context mContext;
    private List<PersonalCoach> coachData;

    public CoachGridAdapter(Context context, List<PersonalCoach> coachData) {
        this.mContext = context;
        if (mContext == null) {
            mContext = CardManager.getApplicationContext();
        }
        // The field is always null at this point, so the list is always created. It is never null
        // afterwards, which lets setCoachData clear it without a check.
        if (this.coachData == null) {
            this.coachData = new ArrayList<PersonalCoach>();
        }
        if (coachData != null) {
            this.coachData.addAll(coachData);
        }
    }

    /**
     * Passing null empties the grid.
     */
    public void setCoachData(List<PersonalCoach> coachData) {
        this.coachData.clear();
        if (coachData != null) {
            this.coachData.addAll(coachData);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return coachData == null ? 0 : coachData.size();
    }

    @Override
    public PersonalCoach getItem(int position) {
        return coachData == null ? null : coachData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.adapter_coatch_avatar, null);

            holder = new ViewHolder();

            holder.coachAvatar = (RoundLazyImageView) ViewUtils.find(convertView, R.id.adapter_coach_avatar);
            holder.coachTv = (TextView) ViewUtils.find(convertView, R.id.adapter_coach_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.coachAvatar.setDefaultImageResId(R.drawable.default_pic_album);
        // getItem is called twice here; the position must be in range and its entry non-null.
        holder.coachAvatar.setImageKey(getItem(position).getAvatar());

        holder.coachTv.setText(getItem(position).getName());

        return convertView;
    }

    private static class ViewHolder {
        RoundLazyImageView coachAvatar;
        TextView coachTv;
    }

}
