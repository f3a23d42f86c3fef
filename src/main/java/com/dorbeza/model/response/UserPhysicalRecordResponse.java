/*
 * Parses a user's body-measurement records from raw response text. After the base handling,
 * arrangeResponseData reads the paging link and the "items" array and turns each object into an
 * XUserPhysicalRecord. If the text does not parse to an object, all three public fields keep their
 * prior values.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.XUserPhysicalRecord;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

public class UserPhysicalRecordResponse extends BaseResult {
	private static long serialVersionUID = 42L;

	public boolean hasMore;
	public String moreUrl;
	public List<XUserPhysicalRecord> physicalRecords;

	@Override
	public void arrangeResponseData(String responseData) {
		super.arrangeResponseData(responseData);
		JSONObject r = WebUtils.parseJsonObject(responseData);
		if (r != null) {
			moreUrl = WebUtils.getJsonString(r, "more_url");
			// A non-empty more_url means another page exists.
			hasMore = !LangUtils.isEmpty(moreUrl);
			JSONArray jRecords = WebUtils.getJsonArray(r, "items");
			physicalRecords = new ArrayList<XUserPhysicalRecord>();
			
			for (int i = 0; i < jRecords.size(); i++) {
				JSONObject jRecord = WebUtils.getJsonObject(jRecords, i);
				// Array entries that getJsonObject returns as null are skipped.
				if (jRecord != null) {
					XUserPhysicalRecord record = new XUserPhysicalRecord();
					record.id = WebUtils.getJsonLong(jRecord, "id");
					record.date = WebUtils.getJsonString(jRecord, "exam_date");
					// Missing muscle, weight or fat rate fall back to 0, so a zero can mean either
					// a measured zero or an absent value.
					record.muscle = WebUtils.getJsonFloat(jRecord, "muscle", 0f);
					record.weight = WebUtils.getJsonFloat(jRecord, "weight", 0f);
					record.fatRate = WebUtils.getJsonFloat(jRecord, "fat_rate", 0f);
					record.identity = WebUtils.getJsonString(jRecord, "identity");
					physicalRecords.add(record);
				}
			}
		}
	}
}
