/*
 * Result model that reads the JSON array orders into a list of NearOrdersResponseItem placed
 * directly on the result, not inside a data object.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResult;

import java.util.List;

public class MerchantNearOrdersResponse extends BaseResult {

	private static final long serialVersionUID = 2697492781984270368L;
	
	@JSONField(name="orders")
    public List<NearOrdersResponseItem> merchantNearOrdersResponseItemList;

}
