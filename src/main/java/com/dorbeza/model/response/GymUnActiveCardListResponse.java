/*
 * Builds its card list by hand from the raw JSON instead of through field mapping. After the
 * superclass runs, arrangeResponseData reads more_url and the items array and turns each item into
 * a MembershipCard that holds only an id and a name.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.MembershipCard;
import com.dorbeza.utils.WebUtils;

import java.util.ArrayList;

public class GymUnActiveCardListResponse extends BaseResult {
	
	public ArrayList<MembershipCard> cardItems;
	
	public String moreUrl;
	
	@Override
	public void arrangeResponseData(String responseStr) {
		super.arrangeResponseData(responseStr);

		JSONObject jsonObj = WebUtils.parseJsonObject(responseStr);
		if(responseStr != null) {
			// The top-level object itself serves as the data object, so more_url and items are
			// looked up at the root.
			JSONObject dataJsonObj = jsonObj;
			
			moreUrl = WebUtils.getJsonString(dataJsonObj, "more_url");
			
			JSONArray cardItemList = WebUtils.getJsonArray(dataJsonObj, "items");
			if(cardItemList != null) {
				// cardItems stays null when items is missing, but becomes an empty list when items
				// is an empty array.
				cardItems = new ArrayList<MembershipCard>();
				
				for(int i = 0; i < cardItemList.size(); i++) {
					JSONObject cardItemJsonObj = WebUtils.getJsonObject(cardItemList, i);
					MembershipCard card = new MembershipCard();
					// The id falls back to 0 when absent; the name is set only when the item has a
					// template object, and comes from that object's name key.
					card.id = WebUtils.getJsonLong(cardItemJsonObj, "id", 0L);
					
					JSONObject cardTemplateJsonObj = WebUtils.getJsonObject(cardItemJsonObj, "template");
					if (cardTemplateJsonObj != null) {
						card.name = WebUtils.getJsonString(cardTemplateJsonObj, "name");
					}
					cardItems.add(card);
				}
			}
			
		}
	}
}
