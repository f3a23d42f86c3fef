/*
 * Result model for a page of gyms: data holds the XGym list plus has_more and next_offset values,
 * and arrangeResponseData only delegates to the superclass.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.XGym;

import java.util.ArrayList;

public class GymListResponse extends BaseResult {
	
	private static long serialVersionUID = 42L;

	public static class GymListResponseData extends BaseResponseData {
		public ArrayList<XGym> gyms;
		
		@JSONField(name="has_more")
		public boolean hasMore;
		
		@JSONField(name="next_offset")
		public boolean nextOffset;
	}
	
	public GymListResponseData data;

	@Override
	public void arrangeResponseData(String responseStr) {
		super.arrangeResponseData(responseStr);
	}
}
