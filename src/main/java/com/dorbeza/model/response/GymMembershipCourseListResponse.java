/*
 * Result model for a gym's course list: data holds GymMembershipCourse entries, each with a nested
 * MembershipCoach that extends XCoach.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.XCoach;

import java.io.Serializable;
import java.util.List;

public class GymMembershipCourseListResponse extends BaseResult {
	
	public static class GymMembershipCourse implements Serializable {

		@JSONField(name = "is_disabled")
		public boolean isDisabled;
		public MembershipCoach coach;
		public String date;
		public String id;
		public String name;
		public String time;
		public String label;
	}
	
	/**
	 * This MembershipCoach reads imgUrl from the JSON key avatar, whereas the nested class of the
	 * same name in GymThreeTimesCardResponse reads it from img, so the two cannot be swapped.
	 */
	public static class MembershipCoach extends XCoach{
		@JSONField(name = "avatar")
		public String imgUrl;
	}
	
	public static class GymMembershipCourseListData extends BaseResponseData {
		public List<GymMembershipCourse> courses;
	}
	
	public GymMembershipCourseListData data;
}
