package com.dorbeza.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.dorbeza.model.CardErpOrder;
import com.dorbeza.web.UrlRequest;

import java.util.HashMap;
import java.util.List;

/**
 * 会员卡（商家）订单的分页数据源：GET client/user/orders/erp with limit and a 1-based page; the
 * data is a "list" of {@link CardErpOrder} plus "pagination".
 */
public class CardErpOrderDataSource extends BaseDataSource {

    /**
     * One page of ERP orders.
     */
    public static class CardErpOrderList extends BaseDataList<CardErpOrder> {

        @Override
        @JSONField(name = "list")
        public void setList(List<CardErpOrder> list) {
            super.setList(list);
        }
    }

    public CardErpOrderDataSource(int limit) {
        super(limit);
    }

    @Override
    public UrlRequest getUrlRequest() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("limit", limit);
        int page = 0;
        if (dataList != null) {
            page = dataList.getPage();
        }
        map.put("page", ++page);
        UrlRequest urlRequest = new UrlRequest("client/user/orders/erp", map);
        urlRequest.setModelClass(CardErpOrderList.class);
        return urlRequest;
    }
}
