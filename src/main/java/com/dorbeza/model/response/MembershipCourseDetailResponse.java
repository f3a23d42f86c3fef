/*
 * Result model for one course's details: data carries its timing, booking state through is_ordered
 * and order_id, the is_erp_vip and required_goods flags, and nested XCoach and XGym objects, with
 * snake_case keys mapped through JSONField.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.XCoach;
import com.dorbeza.model.beans.XGym;

public class MembershipCourseDetailResponse extends BaseResult {

	public static class MembershipCourseDetailResponseData extends BaseResponseData {
		public XCoach coach;
		@JSONField(name = "course_type")
		public int courseType;
		public String date;
		public String time;
		public String desc;
		public String id;
		public String name;
		/**
		 * start_time and end_time are kept as strings; they are not parsed into dates here.
		 */
		@JSONField(name = "start_time")
		public String startTime;
		@JSONField(name = "end_time")
		public String endTime;
		@JSONField(name = "is_erp_vip")
		public boolean isErpVip;
		@JSONField(name = "is_ordered")
		public boolean isOrdered;
		@JSONField(name = "order_id")
		public String orderId;
		public String remark;
		public XGym gym;
		@JSONField(name = "required_goods")
		public boolean requiredGoods;
	}
	
	public MembershipCourseDetailResponseData data;
}
