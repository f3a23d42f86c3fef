/*
 * Result model for course listings that reads two lists, coach_courses and courses, and after
 * super.arrangeResponseData adds the coach entries after the ordinary ones. ThreeTimesCourse
 * extends XCourse with type, capacity and start time, and its own MembershipCoach reads the image
 * URL from the JSON key img.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.XCoach;
import com.dorbeza.model.beans.XCourse;

import java.util.ArrayList;
import java.util.List;

public class GymThreeTimesCardResponse extends BaseResult {
	
	/**
	 * Unlike most data holders here, this class does not extend BaseResponseData.
	 */
	public static class GymThreeTimesCardData {
		@JSONField(name = "coach_courses")
		public List<ThreeTimesCourse> coachCourses;
		public List<ThreeTimesCourse> courses;
	}
	
	public static class ThreeTimesCourse extends XCourse{
		@JSONField(name = "course_type")
		public int type;
		
		@JSONField(name = "max_capacity")
		public int maxStudentsCount;
		
		@JSONField(name = "time")
		public String startTime;
		
		public MembershipCoach coach;
	}
	
	public static class MembershipCoach extends XCoach{
		@JSONField(name = "img")
		public String imgUrl;
	}
	
	public GymThreeTimesCardData data;
	
	@Override
	public void arrangeResponseData(String responseStr) {
		super.arrangeResponseData(responseStr);
		if (data != null) {
			// Coach courses are appended so that courses holds both kinds; if coachCourses is null,
			// nothing is merged.
			if (data.coachCourses != null) {
				// courses may be absent while coach_courses is present; creating an empty list
				// first keeps addAll from hitting null, e.g. courses null plus two coach courses
				// gives a list of two.
				if (data.courses == null) {
					data.courses = new ArrayList<ThreeTimesCourse>();
				}
				data.courses.addAll(data.coachCourses);
			}
		}
	}
}
