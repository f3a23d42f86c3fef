/*
 * Renders each course of a three-times card response as one list row. getView inflates the row
 * layout only when no recycled view is given, caches its four child views in a ViewHolder stored
 * as the view's tag, and then setItemViewData fills them from the course at that position.
 * getClassTypeDrawableID maps the course's type code to an icon. The disabled flag switches the
 * tag text between gray and the primary color.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeza.base.adapter.XSimpleAdapter;
import com.dorbeza.model.response.GymThreeTimesCardResponse;
import com.dorbeza.xx.R;

import java.util.List;

public class ThreeTimesCourseListAdapter extends XSimpleAdapter<GymThreeTimesCardResponse.ThreeTimesCourse> {

	public ThreeTimesCourseListAdapter(Context context, List<GymThreeTimesCardResponse.ThreeTimesCourse> dataList) {
		super(context, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		// A recycled row already carries its holder in the tag, so findViewById runs only once for
		// each row view.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.adapter_three_times_course_item, null);
			viewHolder = new ViewHolder();
			viewHolder.ivClassType = (ImageView) convertView.findViewById(R.id.iv_class_type);
			viewHolder.tvClassName = (TextView) convertView.findViewById(R.id.tv_class_name);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_class_time);
			viewHolder.tvTag = (TextView) convertView.findViewById(R.id.tv_class_tag);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// XSimpleAdapter.getItem gives null for a position at or past the count, and the row then
		// keeps whatever it showed before.
		setItemViewData(viewHolder, getItem(position));

		return convertView;
	}

	private void setItemViewData(ViewHolder viewHolder, GymThreeTimesCardResponse.ThreeTimesCourse courseGroup) {

		if (courseGroup != null) {
			viewHolder.ivClassType.setImageResource(getClassTypeDrawableID(courseGroup.type));
			viewHolder.tvClassName.setText(courseGroup.name);
			viewHolder.tvTime.setText(courseGroup.startTime);
			viewHolder.tvTag.setText(courseGroup.description);
			// Both branches set a color because a recycled row would otherwise keep the color of
			// the course it last showed.
			if (courseGroup.disabled) {
				viewHolder.tvTag.setTextColor(mContext.getResources().getColor(R.color.text_color_gray));
			} else {
				viewHolder.tvTag.setTextColor(mContext.getResources().getColor(R.color.papaya_primary_color));
			}
		}
	}

	// 根据服务端给的课程类别ID来获取对应的图片ID
	private int getClassTypeDrawableID(int courseType) {
		// The first drawable is the fallback. For example, type 4 picks the dance icon, while type
		// 2 or 0 matches no case and keeps this one.
		int value = R.drawable.ic_my_order_swimming;
		switch (courseType) {
			case 1:
				value = R.drawable.ic_my_order_hickey;
				break;
			case 3:
				value = R.drawable.ic_my_order_yoga;
				break;
			case 4:
				value = R.drawable.ic_my_order_dance;
				break;
			case 5:
				value = R.drawable.ic_my_order_bike;
				break;
			case 6:
				value = R.drawable.ic_my_order_wushu;
				break;
			default:
				break;
		}
		return value;
	}

	private static class ViewHolder {
		public ImageView ivClassType;
		public TextView tvClassName;
		public TextView tvTime;
		public TextView tvTag;
	}

}
