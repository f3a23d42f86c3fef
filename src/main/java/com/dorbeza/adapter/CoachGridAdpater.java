/*
 * Supplies a grid of coach avatars and names from PersonalCoach items. The adapter keeps its own
 * list: the constructor copies the given entries into it, and setCoachData replaces them and
 * notifies the view. getView reuses rows through a ViewHolder stored in each row's tag.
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

/**
 * 
 * 类 名 称：CoachGridAdpater 
 * <br>类 描 述：有私教课机构的教练头像列表的Adapter
 *
 */
public class CoachGridAdpater extends BaseAdapter {
	private Context mContext;
	
	/** 私教数据集合列表*/
	
	private List<PersonalCoach> coachData;

	public CoachGridAdpater(Context context,List<PersonalCoach>  list) {
		mContext = context;
		// Falls back to the application context, so getView always has a context to inflate rows
		// with.
		if (mContext==null) {
			mContext = CardManager.getApplicationContext();
		}
		
		// coachData is always null here, so a new list is always created before any copy.
		if(coachData == null){
			coachData = new ArrayList<PersonalCoach>();
		}
		if(list != null){
			this.coachData.addAll(list);
		}
	}
	/**
	 * 
	 * 方法描述：更新列表数据
	 * @param coachData
	 * @return void
	 */
	public void setCoachData(List<PersonalCoach> coachData){
		// The list is cleared first, so passing null empties the grid.
		this.coachData.clear();
		if(coachData != null){
			this.coachData.addAll(coachData);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return coachData == null ? 0:coachData.size();
	}

	@Override
	public PersonalCoach getItem(int position) {
		return coachData == null ? null:coachData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when there is no recycled view; otherwise its holder comes back
		// from the tag, which saves repeated view lookups.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.adapter_coatch_avatar, null);
			holder = new ViewHolder();
			holder.coachAvatar = (RoundLazyImageView) ViewUtils.find(convertView, R.id.adapter_coach_avatar);
			holder.coachTv = (TextView) ViewUtils.find(convertView, R.id.adapter_coach_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

			// 获取教练头像和姓名
		holder.coachAvatar.setDefaultImageResId(R.drawable.default_pic_album);
		holder.coachAvatar.setImageKey(getItem(position).getAvatar());
		holder.coachTv.setText(getItem(position).getName());

		return convertView;
	}

	
	private class ViewHolder {
		RoundLazyImageView coachAvatar;
		TextView coachTv;

	}

}
