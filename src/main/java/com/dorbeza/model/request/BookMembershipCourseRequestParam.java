/*
 * Holds the course id for a booking and passes it to addParam under the key course.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;

public class BookMembershipCourseRequestParam extends BaseRequestParam {
	
	public String courseId;
	
	@Override
	protected void addRequestParams() {
		addParam("course", courseId);
	}
}
