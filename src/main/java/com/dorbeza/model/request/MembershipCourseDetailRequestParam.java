/*
 * Sends the date through addParam under the key date and the course id through addUrlParams, which
 * takes no key.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;

public class MembershipCourseDetailRequestParam extends BaseRequestParam {
	public String courseId;
	
	public String date;

	@Override
	protected void addRequestParams() {
		addParam("date", date);
		addUrlParams(courseId);
	}
}
