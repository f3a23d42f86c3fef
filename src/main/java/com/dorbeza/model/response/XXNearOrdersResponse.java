/*
 * Binds the response's "orders" array straight onto a list of XXNearOrdersResponseItem, without
 * the nested data object the neighbouring responses use.
 */
package com.dorbeza.model.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.base.net.model.BaseResult;

import java.util.List;

public class XXNearOrdersResponse extends BaseResult {
    private static final long serialVersionUID = -4337426177490098988L;
    @JSONField(name = "orders")
    public List<XXNearOrdersResponseItem> xxNearOrdersResponseItemList;
}
