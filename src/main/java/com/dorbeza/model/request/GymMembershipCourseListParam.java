/*
 * Sends the date through addParam under the key date and the gym id through addUrlParams, which
 * takes no key.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;

public class GymMembershipCourseListParam extends BaseRequestParam {
	public String date;
	
	public String gymId;

	@Override
	protected void addRequestParams() {
		addParam("date", date);
		addUrlParams(gymId);
	}
}
