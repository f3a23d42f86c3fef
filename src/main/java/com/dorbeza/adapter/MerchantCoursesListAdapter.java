/*
 * Shows two course lists in one list view, with plain courses first and coach courses after them.
 * setData copies both lists and notifies the view. getItem maps a flat position onto the right
 * list, and getView fills a recycled row from that item. The row shows the coach's name and avatar
 * when a coach is set, and the course-type icon when none is set.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbeza.model.CardClass;
import com.dorbeza.model.MerchantCourse;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class MerchantCoursesListAdapter extends BaseAdapter {

	/**
	 * Both lists are created in the constructor and refilled in place by setData.
	 */
	List<MerchantCourse> courses;
	List<MerchantCourse> coachCourses;

	private Context context;

	private class ViewHolder {
		private TextView tvCoachName;
		private TextView tvTime;
		private TextView tvRight;
		private TextView tvCourseName;
		private RoundLazyImageView ivClassType;

	}

	public MerchantCoursesListAdapter(Context context) {
		this.context = context;

		courses = new ArrayList<MerchantCourse>();
		coachCourses = new ArrayList<MerchantCourse>();
	}
	

	/**
	 * Each list is cleared and then refilled, so passing null for either empties that half of the
	 * list.
	 */
	public void setData(List<MerchantCourse> courses,
			List<MerchantCourse> coachCourses) {

		this.courses.clear();
		if (courses != null)
			this.courses.addAll(courses);

		this.coachCourses.clear();
		if (coachCourses != null)
			this.coachCourses.addAll(coachCourses);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (courses == null && coachCourses == null) {
			return 0;
		} else if (courses == null && coachCourses != null) {
			return courses.size();
		} else if (courses != null && coachCourses == null) {
			return coachCourses.size();
		} else {
			// With both lists present, the count is their sum, for example 3 courses plus 2 coach
			// courses gives 5 rows.
			return coachCourses.size() + courses.size();
		}

	}

	@Override
	public Object getItem(int position) {
		if (courses == null && coachCourses == null) {
			return null;
		} else if (courses == null && coachCourses != null) {
			return courses.get(position);
		} else if (courses != null && coachCourses == null) {
			return coachCourses.get(position);
		} else {
			// Example with 3 courses: positions 0 to 2 come from courses, and position 4 maps to
			// coachCourses index 1.
			if (position < courses.size()) {
				return courses.get(position);
			} else {
				return coachCourses.get(position - courses.size());
			}
		}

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
			convertView = View.inflate(context,
					R.layout.adapter_merchant_courses, null);
			holder.tvCoachName = ViewUtils.find(convertView,
					R.id.tv_coach_name);

			holder.ivClassType = ViewUtils.find(convertView,
					R.id.iv_course_type);

			holder.tvRight = ViewUtils.find(convertView,
					R.id.tv_course_remaining);

			holder.tvCourseName = ViewUtils.find(convertView,
					R.id.tv_course_name);
			holder.tvTime = ViewUtils.find(convertView, R.id.tv_course_time);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// Flat-position lookup that lets one row layout serve both lists.
		MerchantCourse mc = (MerchantCourse) getItem(position);

		/*
		 * 教练
		 */
		holder.tvCoachName.setVisibility(mc.getCoach() == null ? View.GONE
				: View.VISIBLE);
		// Sets a loading placeholder first. An empty avatar key swaps the placeholder to the
		// default logo before setImageKey. A null avatar sets the default logo directly.
		if (mc.getCoach() != null) {

			holder.tvCoachName.setText(mc.getCoach().getName());

			holder.ivClassType
					.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
			String avatar = mc.getCoach().getImg();
			if (avatar != null) {
				if (avatar.equals("")) {
					holder.ivClassType
							.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
				}
				holder.ivClassType.setImageKey(avatar);
			} else {
				holder.ivClassType
						.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
			}

		} else {

			// With no coach, the image view shows the course-type drawable as its default.
			holder.ivClassType.setDefaultImageResId(CardClass
					.getClassTypeDrawableID(mc.getCourse_type()));

			holder.ivClassType.setImageUrl("");
		}

		/*
		 * 时间 剩余名额
		 */
		holder.tvTime.setText(mc.getTime());
		holder.tvCourseName.setText(mc.getName());
		holder.tvRight.setText(mc.getDesc());

		// Disabled courses show their description in grey; all others use the primary colour.
		holder.tvRight.setTextColor(mc.isIs_disabled() ? context.getResources()
				.getColor(R.color.text_color_gray) : context.getResources()
				.getColor(R.color.papaya_primary_color));

		return convertView;
	}



}
