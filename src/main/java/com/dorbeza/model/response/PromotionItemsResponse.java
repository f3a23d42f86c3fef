/*
 * Result model for a page of promotion items. After super.arrangeResponseData, arrangeResponseData
 * copies the pagination's hasMore into Data.hasMore and fills any empty item name from the first
 * entry of that item's usable_card_list array; getOriginPrice reads card_fee from that same first
 * entry.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.Pagination;
import com.dorbeza.model.beans.XGym;
import com.dorbeza.model.beans.XShare;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.WebUtils;

import java.util.Date;
import java.util.List;

public class PromotionItemsResponse extends BaseResult {
	public static class PromotionItem {
		public long id;
		
		public String name;
		
		public String desc;
		
		public String remark;
		
		public int type;
		
		/**
		 * Renamed keys: commission fills price, fixed_value fills promotionPrice, and start_date
		 * and expire_date fill the Date fields startTime and endTime.
		 */
		@JSONField(name = "commission")
		public int price;
		
		@JSONField(name = "fixed_value")
		public int promotionPrice;

		@JSONField(name = "min_consumption")
		public int minConsumption;
		
		@JSONField(name = "start_date")
		public Date startTime;
		
		@JSONField(name = "expire_date")
		public Date endTime;
		
		public int status;
		
		public XGym gym;
		
		public XShare share;

		@JSONField(name = "for_new")
		public boolean isForNew;

		@JSONField(name = "usable_card_list")
		public JSONArray jsonArray;

		/**
		 * Returns 0 when the array is null or empty, when its first element is not an object, or
		 * when card_fee is missing, since getIntValue yields 0 then; e.g. a first entry with
		 * card_fee 199 gives 199.
		 */
		public int getOriginPrice() {
			if (jsonArray != null && jsonArray.size() > 0) {
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				if (jsonObject != null) {
					return jsonObject.getIntValue("card_fee");
				}
			}

			return 0;
		}
	}
	
	public static class Data {
		public List<PromotionItem> items;
		
		public Pagination pagination;
		
		public boolean hasMore;
	}
	
	public Data data;

	@Override
	public void arrangeResponseData(String responseStr) {
		super.arrangeResponseData(responseStr);

		// Without pagination nothing is done: hasMore keeps its default false and no item name is
		// filled.
		if (data != null && data.pagination != null) {
			data.hasMore = data.pagination.hasMore();

			if (!LangUtils.isEmpty(data.items)) {
				for (int i = 0; i < data.items.size(); i++) {
					PromotionItem item = data.items.get(i);
					if (item != null) {
						if (LangUtils.isEmpty(item.name)) {
							// An item with an empty name takes the name key of its first
							// usable-card entry, or the empty string when that key is absent.
							item.name = WebUtils.getJsonString(WebUtils.getJsonObject(item.jsonArray, 0), "name", "");
						}
					}
				}
			}
		}
	}
}
