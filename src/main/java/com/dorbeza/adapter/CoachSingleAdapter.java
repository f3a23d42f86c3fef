/*
 * Lists personal-coach courses in the order given, grouped under date headers. A row shows its
 * date header only when its start day differs from the previous row's. Each row shows the price,
 * name, time range, a type icon, a capacity tag such as "1V2" and green label tags. Tapping a row
 * opens ClassInfoActivity with the course id and start time. The constructor and setData copy the
 * data into mCourses.
 */
package com.dorbeza.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbeza.activity.ClassInfoActivity;
import com.dorbeza.manager.CardManager;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.PersonalCourseList;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CoachSingleAdapter extends BaseAdapter {

    private Context mContext;
    private List<PersonalCourseList> mCourses;

    public CoachSingleAdapter(Context context, List<PersonalCourseList> courses) {
        this.mContext = context;

        if (mContext == null) {
            mContext = CardManager.getApplicationContext();
        }

        // Always null inside the constructor, so the list is always created and the following
        // clear has nothing to remove.
        if (mCourses == null) {
            mCourses = new ArrayList<PersonalCourseList>();
        }
        mCourses.clear();

        if (courses != null) {
            mCourses.addAll(courses);
        }

    }

    public void setData(List<PersonalCourseList> courses) {

        mCourses.clear();

        if (courses != null) {
            mCourses.addAll(courses);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCourses == null ? 0 : mCourses.size();
    }

    @Override
    public Object getItem(int position) {
        // Bounds-checked so getView can ask for position - 1 at row 0 and get null.
        return mCourses == null || position >= mCourses.size() || (position < 0) ? null : mCourses.get(position);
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
            convertView = View.inflate(mContext, R.layout.adapter_personal_course_layout, null);

            holder.coachClassName = (TextView) ViewUtils.find(convertView, R.id.tv_coach_class_name);
            holder.coachDesc = (TextView) ViewUtils.find(convertView, R.id.tv_coach_class_desc);
            holder.coachImg = (ImageView) ViewUtils.find(convertView, R.id.iv_coach_class_type);
            holder.coachPrice = (TextView) ViewUtils.find(convertView, R.id.tv_coach_class_price);
            holder.coachTypeLayout = (LinearLayout) ViewUtils.find(convertView, R.id.tv_type_coach_class_layout);
            holder.coachTime = (TextView) ViewUtils.find(convertView, R.id.tv_coach_time);
            holder.coachLayout = (RelativeLayout) ViewUtils.find(convertView, R.id.coatch_single_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.coachTime.setClickable(false);

        // Null for the first row, which forces that row to show the date header.
        final PersonalCourseList pcPre = (PersonalCourseList) getItem(position - 1);
        final PersonalCourseList pc = (PersonalCourseList) getItem(position);

        /*
         *  设置数据
         */
        if (pc != null) {
            boolean showDate;
            
            if (pcPre == null) {
                showDate = true;
            } else {

                // The header shows when LangUtils.daysBetweenDate reports a nonzero day difference
                // in either direction; two courses on the same day give 0, so the header is
                // hidden.
                showDate = Math.abs(LangUtils.daysBetweenDate(pcPre.getStart_time(), pc.getStart_time())) > 0;
            }

            SimpleDateFormat dateFormat = null;
            // Courses starting today show the "today" string instead of a formatted date; a null
            // start time takes the formatted path.
            if (pc.getStart_time() != null && LangUtils.isSameDay(pc.getStart_time(), new Date())) {
                dateFormat = null;
            } else {
                dateFormat = new SimpleDateFormat(mContext.getString(R.string.coach_single_time_year_format), Locale.getDefault());
            }

            // 设置哪部分显示显示日期
            holder.coachTime.setVisibility(showDate ? View.VISIBLE : View.GONE);
            if (showDate) {
                // The text is the formatted date, a space, then the full weekday name from
                // getWeek.
                holder.coachTime.setText(dateFormat == null ? mContext.getString(R.string.coach_single_time_today) : dateFormat.format(pc.getStart_time()) + " " + getWeek(pc.getStart_time()));
            }

            // Prefixes the amount with the yen/yuan sign.
            holder.coachPrice.setText(String.format("\u00a5%s", pc.getAmount()));
            holder.coachClassName.setText(pc.getName());
            SimpleDateFormat format1 = new SimpleDateFormat(ViewUtils.getString(R.string.fomat_ignore_year_month_day_week));

            String desc = format1.format(pc.getStart_time()) + "--" + format1.format(pc.getEnd_time());
            holder.coachDesc.setText(desc);
            holder.coachImg.setImageResource(CardClass.getSingleClassTypeDrawableID(pc.getCourse_type()));

            // Recycled rows still hold the previous course's tags; without clearing them, tags
            // would pile up.
            holder.coachTypeLayout.removeAllViews();

            // Null when the capacity is 0 or less, and then no capacity tag is added.
            TextView tv = initCourseTypeView(pc.getCourse_type(), pc.getMax_capacity());
            if (tv != null) {
                holder.coachTypeLayout.addView(tv);
            }

            // getLabels must not be null. Each label tag gets a 10 px left margin.
            for (int j = 0; j < pc.getLabels().size(); j++) {
                TextView tv1 = (TextView) View.inflate(mContext, R.layout.ui_coach_teach_type, null);
                tv1.setBackgroundResource(R.drawable.corners_personal_coach_green);
                tv1.setText((CharSequence) pc.getLabels().get(j));
                tv1.setTextColor(mContext.getResources().getColor(R.color.personal_course_green));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 10;
                holder.coachTypeLayout.addView(tv1, params);
            }

            // Set again on every bind, so the click uses this row's course rather than the one the
            // recycled view last showed.
            holder.coachLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("single_card_class_id", pc.getId());
                    bundle.putSerializable("card_merchant_select_date", pc.getStart_time());
                    // Any context works for this jump. With the application-context fallback from
                    // the constructor the course page opens in a new task.
                    JumpCenter.Jump2Activity(mContext, ClassInfoActivity.class, -1, bundle);
                }
            });
        }
        return convertView;
    }

    private TextView initCourseTypeView(int course_type, int max_capacity) {

        TextView tv = (TextView) View.inflate(mContext, R.layout.ui_coach_teach_type, null);

        // For example, a capacity of 3 gives the text "1V3"; a capacity of 0 or less returns null.
        if (max_capacity <= 0) {
            tv = null;
        } else {
            tv.setText(String.format("1V%s", max_capacity)); // 1V2的形式
            tv.setBackgroundResource(R.drawable.corners_personal_coach_blue);
            tv.setTextColor(mContext.getResources().getColor(R.color.personal_course_blue));
        }

        return tv;

    }

    /**
     * 获取星期
     * 
     * @param date
     */
    private String getWeek(Date date) {
        // "EEEE" gives the full weekday name in the default locale.
        SimpleDateFormat dateFm = new SimpleDateFormat("EEEE");
        return dateFm.format(date);
    }

    private static class ViewHolder {

        ImageView coachImg;
        TextView coachClassName;
        TextView coachDesc;
        LinearLayout coachTypeLayout;
        TextView coachPrice;
        TextView coachTime;
        RelativeLayout coachLayout;

    }
}
