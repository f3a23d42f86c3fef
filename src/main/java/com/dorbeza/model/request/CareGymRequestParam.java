/*
 * Holds a gym id and passes it to addParam under the short key gid rather than gym or gym_id.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;

public class CareGymRequestParam extends BaseRequestParam {

	private static long serialVersionUID = 42L;

	public long gymId;

	@Override
	protected void addRequestParams() {
		addParam("gid", gymId);
	}


}
