/*
 * Feeds a list of personal courses into list rows and fills each row with the course name, an
 * HH:mm start-end time, a booking-state or price label, the coach avatar and name, and a row of
 * colored type tags. Callers replace the data through setList, which copies it into the adapter's
 * own list and asks the view to redraw. getView reads rows by position from that list and reuses
 * inflated rows through a holder kept in the view tag. The type tags are rebuilt on every bind,
 * because a recycled row still holds the previous row's tags.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeza.model.PersonalCourse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.RoundLazyImageView;
import com.dorbeza.xx.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PersonalCourseAdapter extends BaseAdapter {

	/**
	 * Prints prices with at most two decimals and drops trailing zeros, so 1250 cents divided by
	 * 100 prints "12.5" and 1200 prints "12".
	 */
	private NumberFormat doubleFormatter = new DecimalFormat("0.##");

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public PersonalCourse getItem(int position) {
		// Positions here are one-based: position 1 returns the first course, while 0 or any
		// position past the list size returns null.
		if (position >= 1 && !LangUtils.isEmpty(list) && position <= list.size()) {
			return list.get(position - 1);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Clears the adapter's own list before copying, so it never holds the caller's list. A null or
	 * empty argument leaves the adapter empty but still notifies the view.
	 */
	public void setList(List<PersonalCourse> list) {

		if (!LangUtils.isEmpty(this.list)) {

			this.list.clear();
		}

		if (!LangUtils.isEmpty(list)) {
			if (this.list == null) {
				this.list = new ArrayList<PersonalCourse>();
			}
			this.list.addAll(list);
		}
		notifyDataSetChanged();
	}

	private List<PersonalCourse> list;

	private Context mContext;

	/**
	 * Creates the backing list up front, so getCount and getView find a list even before setList
	 * is called.
	 */
	public PersonalCourseAdapter(Context con) {
		mContext = con;
		if (list == null) {
			list = new ArrayList<PersonalCourse>();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_personal_course, null);
			holder.tvCourseName = (TextView) convertView.findViewById(R.id.tv_course_name);
			holder.layoutCourseType = (LinearLayout) convertView.findViewById(R.id.layout_course_types);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_course_time);
			holder.tvCoursePrice = (TextView) convertView.findViewById(R.id.tv_course_price);
			holder.tvCoachName = (TextView) convertView.findViewById(R.id.tv_course_coach_name);
			holder.ivCoachAvator = (RoundLazyImageView) convertView.findViewById(R.id.iv_coach_avator);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Indexes zero-based, so position 0 binds the first course.
		PersonalCourse personalCourse = list.get(position);
		if (personalCourse != null) {

			// Every field is written in both branches because a recycled row would otherwise keep
			// the text of the course it showed before.
			if(personalCourse.getName() != null){
				holder.tvCourseName.setText(personalCourse.getName());
			} else {
				holder.tvCourseName.setText("");
			}
			
			if (personalCourse.getStartTime() != null && personalCourse.getEndTime() != null) {
				// Uses 24-hour hours and minutes, so a course from 9:05 to 10:30 shows
				// "09:05-10:30".
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				String strTime = format.format(personalCourse.getStartTime()) + "-" + format.format(personalCourse.getEndTime());
				holder.tvTime.setText(strTime);
			} else {
				holder.tvTime.setText("");
			}

			// 剩余课程数
			int nRemaining = personalCourse.getRemaining();
			// The first matching case wins: already booked, then not bookable, then none
			// remaining, then the price. A remaining count of 0 or -5 shows no_remaining, while -1
			// or 3 falls through to the price.
			if (personalCourse.isOrdered()) {
				holder.tvCoursePrice.setText(mContext.getResources().getString(R.string.already_book));
				holder.tvCoursePrice.setTextColor(mContext.getResources().getColor(R.color.papaya_primary_color));
			} else if (!personalCourse.isClassBookable()) {
				// 不可预约
				holder.tvCoursePrice.setText(mContext.getResources().getString(R.string.not_bookable));
				holder.tvCoursePrice.setTextColor(mContext.getResources().getColor(R.color.text_color_gray));
			} else if(nRemaining <= 0 && nRemaining != -1) {
				//无剩余课程
				holder.tvCoursePrice.setText(mContext.getResources().getString(R.string.no_remaining));
				holder.tvCoursePrice.setTextColor(mContext.getResources().getColor(R.color.text_color_gray));
			} else {
				// The amount is divided by 100 before formatting, so an amount of 9900 is passed
				// to format_money as "99".
				String strSinglePrice = doubleFormatter.format(personalCourse.getAmount() / 100.0);
				String strSinglePriceKey = mContext.getResources().getString(R.string.format_money, strSinglePrice);
				holder.tvCoursePrice.setText(strSinglePriceKey);
				holder.tvCoursePrice.setTextColor(mContext.getResources().getColor(R.color.papaya_primary_color));
			}

			// Every bind resets the loading placeholder. An empty key switches it to the default
			// icon, and a null key skips loading and sets the default icon directly.
			holder.ivCoachAvator.setDefaultImageResId(R.drawable.ic_user_logo_loading_72_in_list);
			if (personalCourse.getCoachImg() != null) {

				// 头像
				if (personalCourse.getCoachImg().equals("")) {
					holder.ivCoachAvator.setDefaultImageResId(R.drawable.ic_user_logo_default_72_in_list);
				}

				holder.ivCoachAvator.setImageKey(personalCourse.getCoachImg());

			} else {
				holder.ivCoachAvator.setImageResource(R.drawable.ic_user_logo_default_72_in_list);
			}
			
			List<String> typesList = personalCourse.getTypeTips();
			if (LangUtils.isEmpty(typesList)) {
				holder.layoutCourseType.setVisibility(View.GONE);
			} else {

				holder.layoutCourseType.setVisibility(View.VISIBLE);
				generateCourseTypeTips(typesList, holder.layoutCourseType);
			}
			
			holder.tvCoachName.setText(personalCourse.getCoachName());

		}
		return convertView;
	}

	/**
	 * Empties the container, then adds one TextView per tip with ViewUtils.rp padding and an
	 * 8-unit left margin. Each tip is green unless it starts with "1V".
	 */
	private void generateCourseTypeTips(List<String> typeTips, LinearLayout rootView) {
		rootView.removeAllViews();
		for (String typeTip : typeTips) {

			TextView tvTip = new TextView(mContext);
			tvTip.setText(typeTip);
			tvTip.setPadding(ViewUtils.rp(4), ViewUtils.rp(2), ViewUtils.rp(4), ViewUtils.rp(2));
			tvTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tvTip.setTextColor(mContext.getResources().getColor(R.color.personal_course_green));
			tvTip.setBackgroundResource(R.drawable.corners_personal_coach_green);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = ViewUtils.rp(8);
			
			// Runs after the green defaults, so the blue color and background replace them for
			// tips such as "1V1".
			if(typeTip.startsWith("1V")) {
				tvTip.setTextColor(mContext.getResources().getColor(R.color.personal_course_blue));
				tvTip.setBackgroundResource(R.drawable.corners_personal_coach_blue);
			}
			
			rootView.addView(tvTip, params);
		}
	}

	/**
	 * Caches the view lookups made once at inflation so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private TextView tvCourseName;
		private LinearLayout layoutCourseType;
		private TextView tvTime;
		private TextView tvCoursePrice;
		private TextView tvCoachName;
		private RoundLazyImageView ivCoachAvator;
	}
}
