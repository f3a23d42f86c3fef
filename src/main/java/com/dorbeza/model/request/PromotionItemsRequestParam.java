/*
 * Builds a paged promotion-item query: the superclass parameters are added first, then each filter
 * only when it is set, then the paging values.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.utils.LangUtils;

public class PromotionItemsRequestParam extends BaseRequestParam {
	public long gymId;
	
	public int orderType;
	
	public String searchWord;
	
	public String city;
	
	public int page;
	
	public int pageSize;

	@Override
	protected void addRequestParams() {
		super.addRequestParams();
		if (!LangUtils.isEmpty(city)) {
			addParam("city", city);	
		}
		// gymId and orderType count as set only above zero, so 0 or a negative value sends no
		// gym_id or ordering key.
		if(gymId > 0) {
			addParam("gym_id", gymId);
		}
		if (orderType > 0) {
			addParam("ordering", orderType);
		}
		
		if (!LangUtils.isEmpty(searchWord)) {
			addParam("q", searchWord);	
		}
		
		// Paging is always sent; an untouched instance sends page 0 and page_size 0.
		addParam("page", page);
		addParam("page_size", pageSize);
		
	}
}
