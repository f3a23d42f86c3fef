/*
 * Passes three identifiers to addParam: courseId goes out under the key combo_id, while gym_id and
 * coach_id use their own field names as keys.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;

/**
 * 个人课信息请求，需要课程id、场馆id 和 教练id
 */
public class CoachPersonalCourseRequestParam extends BaseRequestParam {
	
	public String courseId;
	
	public String gym_id;
	
	public String coach_id;
	
	@Override
	protected void addRequestParams() {
		addParam("combo_id", courseId);
		addParam("gym_id", gym_id);
		addParam("coach_id", coach_id);
		
	}

}
