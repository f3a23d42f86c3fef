/*
 * List adapter for the courses of a purchased membership card. getView inflates or reuses a row
 * with a ViewHolder and passes it to setData. setData fills in the coach picture and name, course
 * name, time and label, and colours the label by whether the course is disabled. The data list and
 * item lookup come from XSimpleAdapter.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbeza.base.adapter.XSimpleAdapter;
import com.dorbeza.model.response.GymMembershipCourseListResponse;
import com.dorbeza.view.RoundCachedImageView;
import com.dorbeza.xx.R;

import java.util.List;

/**
 * 购买的会员卡的课表列表适配器
 *
 */
public class MembershipCourseListAdapter extends XSimpleAdapter<GymMembershipCourseListResponse.GymMembershipCourse> {

  public MembershipCourseListAdapter(Context context, List<GymMembershipCourseListResponse.GymMembershipCourse> dataList) {
    super(context, dataList);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View view = convertView;
    ViewHolder holder;
    if (null == view) {
      holder = new ViewHolder();
      view = View.inflate(mContext, R.layout.adapter_membership_course_item, null);
      holder.tvClassName = (TextView) view.findViewById(R.id.tv_class_name);
      holder.tvTime = (TextView) view.findViewById(R.id.tv_class_time);
      holder.tvTag = (TextView) view.findViewById(R.id.tv_class_remaining);
      holder.tvCoachName = (TextView) view.findViewById(R.id.tv_coach_name);
      holder.ivCoach = (RoundCachedImageView) view.findViewById(R.id.iv_coach_img);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    setData(position, holder);

    return view;
  }

  /**
   * Does nothing when there is no item at this position, which leaves a recycled row unchanged;
   * course.coach is read without a check, so each course needs a coach.
   */
  private void setData(int position, ViewHolder holder) {
    if (null != getItem(position) && null != holder) {

      GymMembershipCourseListResponse.GymMembershipCourse course = getItem(position);
      holder.ivCoach.setImageUrl(course.coach.imgUrl);
      holder.tvClassName.setText(course.name);
      holder.tvTime.setText(course.time);
      holder.tvCoachName.setText(course.coach.name);
      holder.tvTag.setText(course.label);

      // Available courses show the label in the primary colour and disabled ones in gray; both
      // branches set it, so recycled rows do not keep the old colour.
      if (!course.isDisabled) {
        holder.tvTag.setTextColor(mContext.getResources().getColor(R.color.papaya_primary_color));
      } else {
        holder.tvTag.setTextColor(mContext.getResources().getColor(R.color.text_color_gray));
      }
    }
  }

  /**
   * Static, so it holds no reference to the adapter.
   */
  private static class ViewHolder {
    public TextView tvClassName;
    public TextView tvTime;
    public TextView tvTag;
    public TextView tvCoachName;
    public RoundCachedImageView ivCoach;
  }
}
