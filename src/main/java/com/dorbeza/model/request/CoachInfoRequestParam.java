/*
 * Carries one coach id and passes it to addParam under the generic key id, not coach_id.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;

/**
 * 教练信息请求
 */
public class CoachInfoRequestParam extends BaseRequestParam {

	private static long serialVersionUID = 42L;

	public String coachId;
	
	@Override
	protected void addRequestParams() {
		addParam("id", coachId);
	}


}
