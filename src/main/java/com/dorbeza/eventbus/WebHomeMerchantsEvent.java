package com.dorbeza.eventbus;

import com.dorbeza.model.HomeMerchant;
import com.dorbeza.model.LocationCoordinate2D;

import java.util.ArrayList;

/**
 * 类 名 称：WebHomeMerchantsEvent <br>
 * 类 描 述：获取临近健身房的Event
 * 获取到商家的列表
 */
public class WebHomeMerchantsEvent extends WebBaseEvent {

    // 区域ID
    public long bdId;
    // 区域
    public String district;
    // 场馆类别
    public int gymsType;
    // 翻页参数：offst
    public int offset;
    // 翻页参数：limit
    public int limit;
    // 翻页参数：下一个offset
    public int nextOffset = 0;
    // 是否后面还有数据
    public boolean hasMore = false;
    // 有效的location信息
    public LocationCoordinate2D location;
    // 是否是绑定场馆列表
    public boolean isInBinding = false;
    // 获取到的Home商家列表,需要处理
    public ArrayList<HomeMerchant> merchants;

    /**
     * merchants stays null, and nextOffset 0 and hasMore false remain, unless the response
     * handling sets them.
     */
    public WebHomeMerchantsEvent(boolean bRes) {
        super(bRes);
    }

    /**
     * The no-arg form starts as failed, so bResult must be set to true once the fetch succeeds.
     */
    public WebHomeMerchantsEvent() {
        this(false);
    }
}
