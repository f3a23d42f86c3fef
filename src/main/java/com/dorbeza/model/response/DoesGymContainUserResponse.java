/*
 * After super.arrangeResponseData runs, a non-null data has its sex set from the gender key of the
 * raw JSON text.
 */
package com.dorbeza.model.response;

import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.Gender;
import com.dorbeza.model.beans.XUser;
import com.dorbeza.utils.WebUtils;

public class DoesGymContainUserResponse extends BaseResult {
	
	private static long serialVersionUID = 42L;

	public XUser data;

	@Override
	public void arrangeResponseData(String responseStr) {
		super.arrangeResponseData(responseStr);
		if (data != null) {
			String gender = WebUtils.getJsonString(WebUtils.parseJsonObject(responseStr), "gender", "");
			// Only the exact string m maps to male; a missing gender, which defaults to the empty
			// string, or any other value maps to female.
			data.sex = "m".equals(gender) ? Gender.MALE.getSex() : Gender.FEMALE.getSex();
		}
	}
}
