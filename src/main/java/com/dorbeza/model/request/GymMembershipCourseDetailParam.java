/*
 * Hands the course id to addUrlParams with no key name; no keyed parameter is added.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;

public class GymMembershipCourseDetailParam extends BaseRequestParam {
	public String courseId;
	
	@Override
	protected void addRequestParams() {
		addUrlParams(courseId);
	}
}
