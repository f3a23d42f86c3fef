/*
 * Turns each XUserCoachCourse into a ui_coach_course row, reusing inflated rows through a
 * ViewHolder kept in the view's tag. getView finds or creates the holder and hands it to setData,
 * which fills the names, course counts and coach picture. setData then maps status to a label and
 * to one of two looks. Only status 1 gets the active colours; refunded, expired and any other
 * status get the gray look, and counts appear only for isERP courses, with a dash placeholder
 * otherwise.
 */
package com.dorbeza.activity.user;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.base.adapter.XSimpleAdapter;
import com.dorbeza.base.view.XRoundImageView;
import com.dorbeza.model.beans.XUserCoachCourse;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.List;

public class UserCoachCourseListAdapter extends XSimpleAdapter<XUserCoachCourse> {
    /**
     * Compared against XUserCoachCourse.status in setData; values other than these three fall to
     * the default branch.
     */
    public static final int USABLE_STATUS = 1;
    public static final int REFUND_STATUS = 2;
    public static final int OVERDUE_STATUS = 5;
    
	public UserCoachCourseListAdapter(Context context,
			List<XUserCoachCourse> dataList) {
		super(context, dataList);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            // Inflated without a parent; the lookups below run only for new rows, and recycled
            // rows reuse them through the tag.
            convertView = View.inflate(mContext, R.layout.ui_coach_course, null);
            holder = new ViewHolder();
            
            holder.rlRight = (RelativeLayout)convertView.findViewById(R.id.rl_right);
            holder.vTag = convertView.findViewById(R.id.v_tag);
            holder.tvCourseName = (TextView) convertView.findViewById(R.id.tv_course_name);
            holder.ivCoachName = (ImageView) convertView.findViewById(R.id.iv_coach_name);
            holder.tvCoachNameTitle = (TextView) convertView.findViewById(R.id.tv_coach_name_title);
            holder.tvCoachName = (TextView) convertView.findViewById(R.id.tv_coach_name);
            holder.ivCoachHeader = (XRoundImageView) convertView.findViewById(R.id.iv_coach_img);
            // The border colour is #AARRGGBB: alpha 0x4e (about 31% opaque) over white.
            holder.ivCoachHeader.setBorder(ViewUtils.rp(4),
                    Color.parseColor("#4effffff"));
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            holder.ivAllCourses = (ImageView) convertView.findViewById(R.id.iv_all_courses);
            holder.tvAllCoursesTitle = (TextView) convertView.findViewById(R.id.tv_all_courses_title);
            holder.tvAllCourses = (TextView) convertView.findViewById(R.id.tv_all_courses);
            holder.ivRemainingCourses = (ImageView) convertView.findViewById(R.id.iv_remaining_courses);
            holder.tvRemainingCoursesTitle = (TextView) convertView.findViewById(R.id.tv_remaining_courses_title);
            holder.tvRemainingCourses = (TextView) convertView.findViewById(R.id.tv_remaining_courses);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // setData returns early for a null item, leaving a recycled row showing its previous
        // content.
        setData(holder, getItem(position));
        
        return convertView;
    }
	
	private void setData(ViewHolder holder, XUserCoachCourse userCoachCourse) {
	    if (holder == null || userCoachCourse == null) {
	        return;
	    }
	  
	    holder.tvCourseName.setText(userCoachCourse.courseName);
	    holder.tvCoachName.setText(userCoachCourse.coach.name);
	    holder.tvAllCourses.setText(getCourseTimes(userCoachCourse.isERP, userCoachCourse.courseTimes));
	    holder.tvRemainingCourses.setText(getCourseTimes(userCoachCourse.isERP, userCoachCourse.remainingCourses));
	    
	    // Clearing first keeps a recycled row from briefly showing the previous item's coach
	    // picture before the new URI is applied.
	    holder.ivCoachHeader.setImageDrawable(null);
	    holder.ivCoachHeader.setImageUri(userCoachCourse.coach.imgUrl);
	    
	    //课程状态1已生效2退款 5已过期
	    switch (userCoachCourse.status) {
        case USABLE_STATUS:
            setBackgroundColor(holder, true, "进行中");
            break;
            
        case REFUND_STATUS:
            setBackgroundColor(holder, false, "已退款");
            break;
            
        case OVERDUE_STATUS:
            setBackgroundColor(holder, false, "已过期");
            break;
            
        // Any unlisted status, e.g. 0, gets the gray look with an empty label.
        default:
            setBackgroundColor(holder, false, "");
            break;
        }
	}
	
	/**
	 * Example: isERP true and times 8 gives "8节"; isERP false gives "---" whatever times is, for
	 * both the total and the remaining count.
	 */
	private String getCourseTimes(boolean isERP, int times) {
	    return isERP ? String.format("%s节", times) : "---";
	}
	
	/**
	 * Both branches set the label plus the same twelve views (course name, right panel, tag, three
	 * icons and six coach or count texts), so a recycled row never keeps colours from the other
	 * look; ivCoachHeader is not restyled here.
	 */
	private void setBackgroundColor(ViewHolder holder, boolean usable, String status) {
	    holder.tvStatus.setText(status);
	    if (usable) {
	        holder.tvCourseName.setTextColor(mContext.getResources().getColor(
                    R.color.text_color_gray_black));
            holder.rlRight.setBackgroundResource(R.drawable.user_coach_list_head_bg);
            holder.vTag.setBackgroundColor(mContext.getResources().getColor(
                    R.color.buy_card_month_card_title_color));
            holder.ivCoachName.setImageResource(R.drawable.ic_people_icon);
            holder.tvCoachNameTitle.setTextColor(mContext.getResources().getColor(
                    R.color.text_color_gray_66));
            holder.tvCoachName.setTextColor(mContext.getResources().getColor(
                    R.color.text_color_gray_66));
            holder.ivAllCourses.setImageResource(R.drawable.ic_number_icon);
            holder.tvAllCoursesTitle.setTextColor(mContext.getResources().getColor(
                    R.color.text_color_gray_66));
            holder.tvAllCourses.setTextColor(
                    mContext.getResources().getColor(R.color.text_color_gray_66));
            holder.ivRemainingCourses.setImageResource(R.drawable.ic_rezidues_number_icon);
            holder.tvRemainingCoursesTitle.setTextColor(
                    mContext.getResources().getColor(R.color.text_color_gray_66));
            holder.tvRemainingCourses.setTextColor(
                    mContext.getResources().getColor(R.color.text_color_gray_66));
	    } else {
	        holder.tvCourseName.setTextColor(mContext.getResources().getColor(
	                R.color.dark_shadow));
            holder.rlRight.setBackgroundResource(R.drawable.user_coach_list_head_bg_gray);
            holder.vTag.setBackgroundColor(mContext.getResources().getColor(
                    R.color.dark_shadow));
            holder.ivCoachName.setImageResource(R.drawable.ic_people_gray_icon);
            holder.tvCoachNameTitle.setTextColor(mContext.getResources().getColor(
                    R.color.dark_shadow));
            holder.tvCoachName.setTextColor(
                    mContext.getResources().getColor(R.color.dark_shadow));
            holder.ivAllCourses.setImageResource(R.drawable.ic_number_gray_icon);
            holder.tvAllCoursesTitle.setTextColor(
                    mContext.getResources().getColor(R.color.dark_shadow));
            holder.tvAllCourses.setTextColor(
                    mContext.getResources().getColor(R.color.dark_shadow));
            holder.ivRemainingCourses.setImageResource(R.drawable.ic_rezidues_number_gray_icon);
            holder.tvRemainingCoursesTitle.setTextColor(
                    mContext.getResources().getColor(R.color.dark_shadow));
            holder.tvRemainingCourses.setTextColor(
                    mContext.getResources().getColor(R.color.dark_shadow));
	    }
	}
	
	/**
	 * Created once per inflated row and stored in its tag, so getView avoids repeating
	 * findViewById on recycled rows.
	 */
	private static class ViewHolder {
	    RelativeLayout rlRight;
	    View vTag;
	    TextView tvCourseName;
	    ImageView ivCoachName;
	    TextView tvCoachNameTitle;
	    TextView tvCoachName;
	    XRoundImageView ivCoachHeader;
	    TextView tvStatus;
	    ImageView ivAllCourses;
	    TextView tvAllCoursesTitle;
	    TextView tvAllCourses;
	    ImageView ivRemainingCourses;
	    TextView tvRemainingCoursesTitle;
	    TextView tvRemainingCourses;
	}
}
