/*
 * Result model whose data field holds two lists read from the JSON response, with JSONField
 * mapping each JSON key to a differently named field.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.XBusinessArea;
import com.dorbeza.model.beans.XBusinessDistrict;

import java.util.List;

public class BusinessListResponse extends BaseResult {
	
	private static long serialVersionUID = 42L;

	public static class BusinessListResponseData extends BaseResponseData {
		@JSONField(name="district_blocks")
		public List<XBusinessDistrict> businessDistricts;
		
		/**
		 * The JSON key hot_blocks fills hotDistrict, a list of XBusinessArea rather than
		 * XBusinessDistrict.
		 */
		@JSONField(name="hot_blocks")
		public List<XBusinessArea> hotDistrict;
	}
	
	public BusinessListResponseData data;
}
