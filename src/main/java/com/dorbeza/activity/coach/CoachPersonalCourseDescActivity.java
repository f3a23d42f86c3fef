/*
 * Displays four read-only course texts handed over by the coach plan page as a
 * CoachPersonalCourseDescActParam under the "PageParam" extra. autoInject has to run after
 * setContentView so the @From views exist, and initPageParam must come before setUIData. Without a
 * parameter the views keep their layout defaults and only an error is logged.
 */
package com.dorbeza.activity.coach;

import android.os.Bundle;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.xx.R;

/**
 * 课程描述 Activity
 * 
 */
public class CoachPersonalCourseDescActivity extends BaseActivity {

	@From(R.id.tv_course_desc)
	private TextView tvCourseDesc;

	@From(R.id.tv_course_style)
	private TextView tvCourseStyle;

	@From(R.id.tv_course_arrangement)
	private TextView tvCourseArrangement;

	@From(R.id.tv_course_exchange_desc)
	private TextView tvCourseExchangeDesc;

	private CoachPersonalCourseDescActParam mPageParam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_personal_course_desc);
		InjectUtils.autoInject(this);
		setTitle(getString(R.string.personal_course_content_title), true);
		initPageParam();
		setUIData();
	}

	private void initPageParam() {
		if (getIntent() != null && getIntent().getExtras() != null) {
			mPageParam = (CoachPersonalCourseDescActParam) getIntent().getExtras().getSerializable("PageParam");
		}
	}

	private void setUIData() {
		if (mPageParam == null) {
			LogUtils.e("mPageParam is null ");
			return;
		}
		tvCourseDesc.setText(mPageParam.courseDesc);
		tvCourseStyle.setText(mPageParam.courseStyle);
		tvCourseArrangement.setText(mPageParam.courseArrangement);
		tvCourseExchangeDesc.setText(mPageParam.courseExchangeDesc);
	}

	/**
	 * CoachPlanActivity fills all four fields from its course response before starting this page.
	 */
	public static class CoachPersonalCourseDescActParam extends BasePageParam {

		public String courseDesc;

		public String courseStyle;

		public String courseArrangement;

		public String courseExchangeDesc;

	}

}
