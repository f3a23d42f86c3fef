/*
 * Result model grouping gyms by city: data.gyms reads the cities array, and in each PromotionGym
 * the pinyin key fills cityName while name and gyms keep their own keys.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.XGym;

import java.util.List;

public class PromotionGymsResponse extends BaseResult {
	public static class PromotionGym {
		@JSONField(name = "pinyin")
		public String cityName;
		public List<XGym> gyms;
		public String name;
	}
	
	public static class Data {
		@JSONField(name = "cities")
		public List<PromotionGym> gyms;
	}
	
	public Data data;
}
