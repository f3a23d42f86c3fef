/*
 * Builds a list of a user's coach courses from the raw response text by hand rather than by
 * annotation binding. arrangeResponseData first runs the base handling, then reads the paging link
 * and the "items" array, mapping each object into an XUserCoachCourse with a nested XCoach.
 * Callers read hasMore, moreUrl and coachCourses after that call.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.XCoach;
import com.dorbeza.model.beans.XUserCoachCourse;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

public class UserCoachCoursesResponse extends BaseResult {
	private static long serialVersionUID = 42L;

	public boolean hasMore;
	public String moreUrl;
	public List<XUserCoachCourse> coachCourses;
	
	@Override
	public void arrangeResponseData(String responseData) {
		super.arrangeResponseData(responseData);
		JSONObject r = WebUtils.parseJsonObject(responseData);
		moreUrl = WebUtils.getJsonString(r, "more_url");
		// Any non-empty more_url counts as another page being available, so hasMore is derived
		// rather than read from the response.
		hasMore = !LangUtils.isEmpty(moreUrl);
		JSONArray jCoaches = WebUtils.getJsonArray(r, "items");
		coachCourses = new ArrayList<XUserCoachCourse>();
		
		// Entries for which getJsonObject returns null are skipped, so the list can be shorter
		// than the array.
		for (int i = 0; i < jCoaches.size(); i++) {
			JSONObject jCoach = WebUtils.getJsonObject(jCoaches, i);
			if (jCoach != null) {
				XUserCoachCourse course = new XUserCoachCourse();
				course.id = WebUtils.getJsonLong(jCoach, "id");
				course.status = WebUtils.getJsonInt(jCoach, "status");
				course.remainingCourses = WebUtils.getJsonInt(jCoach, "remaining");
				course.courseTimes = WebUtils.getJsonInt(jCoach, "quantity");
				course.courseId = WebUtils.getJsonInt(jCoach, "individual_course_id");
				course.courseName = WebUtils.getJsonString(jCoach, "individual_course_name");
				course.isERP = WebUtils.getJsonBoolean(jCoach, "is_erp_combo");
				// The coach object is always created, so course.coach is never null even when the
				// "coach" key is absent; its fields then keep their defaults.
				course.coach = new XCoach();
				JSONObject joCoach = WebUtils.getJsonObject(jCoach, "coach");
				if ( joCoach != null ) {
					course.coach.name = WebUtils.getJsonString(joCoach, "name");
					course.coach.id = WebUtils.getJsonLong(joCoach, "id");
					course.coach.imgUrl = WebUtils.getJsonString(joCoach, "img_url");
				}
				coachCourses.add(course);
			}
		}
	}
}
