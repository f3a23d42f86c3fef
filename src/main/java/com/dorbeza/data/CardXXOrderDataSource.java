/*
 * Builds the request for the next page of all user orders, sending limit, the page number and the
 * special flag as 1 or 0.
 */
package com.dorbeza.data;

import com.dorbeza.web.UrlRequest;

import java.util.HashMap;

public class CardXXOrderDataSource extends BaseDataSource {


    private boolean isSpecial = false;

    public CardXXOrderDataSource(int limit, boolean isSpecial) {
        super(limit);
        this.isSpecial = isSpecial;
    }

    @Override
    public UrlRequest getUrlRequest() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("limit", limit);
        int tempPage = 0;
        if (dataList != null) {
            tempPage = dataList.getPage();
        }
        // The page is the last loaded page plus one, so it is 1 when nothing has been loaded yet.
        map.put("page", ++tempPage);
        map.put("special", isSpecial ? 1 : 0);
        UrlRequest urlRequest = new UrlRequest("client/user/orders/all", map);
        urlRequest.setModelClass(CardXXOrderList.class);
        return urlRequest;
    }
}
