/*
 * Result model for a gym's membership cards: data carries the is_erp flag and the card list, read
 * from the JSON key service into cardList; arrangeResponseData only delegates to the superclass.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResponseData;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.beans.MembershipCard;

import java.util.List;

public class GymMembershipCardListResponse extends BaseResult {
	
	private static long serialVersionUID = 42L;

	
	public static class GymMembershipCardListData extends BaseResponseData {
		@JSONField(name = "is_erp")
		public boolean isErp;
		@JSONField(name = "service")
		public List<MembershipCard> cardList;
	}
	
	public GymMembershipCardListData data;

	@Override
	public void arrangeResponseData(String responseStr) {
		super.arrangeResponseData(responseStr);
	}
}
