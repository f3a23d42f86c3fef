/*
 * Holds a gym id and hands it to addUrlParams, which takes no key name, unlike the keyed addParam
 * calls elsewhere.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;

public class GymMemberShipCardListRequestParam extends BaseRequestParam {
	private static long serialVersionUID = 42L;

	public long gymId;
	
	@Override
	protected void addRequestParams() {
		addUrlParams(gymId);
	}

}
