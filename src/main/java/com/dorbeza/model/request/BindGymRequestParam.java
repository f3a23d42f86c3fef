/*
 * Carries one gym id, which addRequestParams passes to addParam under the key gym.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;

public class BindGymRequestParam extends BaseRequestParam {

	private static long serialVersionUID = 42L;

	public long gymId;
	
	@Override
	protected void addRequestParams() {
		addParam("gym", gymId);
	}
}
