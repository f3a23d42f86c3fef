/*
 * Carries a gym search made while binding. It holds the request fields (type, area id, paging
 * offset and limit, location, keyword) and the resulting merchants list. The no-argument
 * constructor starts with bResult false.
 */
package com.dorbeza.eventbus;

import com.dorbeza.model.HomeMerchant;
import com.dorbeza.model.LocationCoordinate2D;

import java.util.ArrayList;

/**
 * 类 名 称：WebBindSearchMerchantsEvent <br>
 * 类 描 述：场馆绑定时搜索商家的Event
 */
public class WebBindSearchMerchantsEvent extends WebBaseEvent {
    public int gymsType;
    public long bdId;
    public int offset;
    public int limit;
    public LocationCoordinate2D location;
    // 搜索到的商家列表
    public ArrayList<HomeMerchant> merchants;
    public String searchKeyWord;

    public WebBindSearchMerchantsEvent(boolean bRes) {
        super(bRes);
    }

    public WebBindSearchMerchantsEvent() {
        this(false);
    }
}
