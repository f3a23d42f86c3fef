package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.utils.LangUtils;

/**
 * 场馆列表（XService.GymList）的请求参数：场馆类型、支持的卡类型、商圈、城区、城市、位置和分页。
 */
public class GymListRequestParam extends BaseRequestParam {

    private static final long serialVersionUID = 42L;

    public int gymsType;
    /**
     * Card type filter; 6 is the default (all gyms of the city card).
     */
    public int supportCardType;
    /**
     * Business area id; 0 means any.
     */
    public int areaId;
    public String district;
    public String city;
    public LocationCoordinate2D location;
    public int offset;
    public int limit;

    @Override
    protected void addRequestParams() {
        addParam("gyms_type", gymsType);
        addParam("support_card_type", supportCardType);
        if (areaId > 0) {
            addParam("area_id", areaId);
        }
        if (LangUtils.isNotEmpty(district)) {
            addParam("district", district);
        }
        if (LangUtils.isNotEmpty(city)) {
            addParam("city", city);
        }
        // The position is sent only when known; the server then sorts by distance.
        if (location != null) {
            addParam("lat", String.valueOf(location.getLatitude()));
            addParam("lon", String.valueOf(location.getLongitude()));
        }
        addParam("offset", offset);
        addParam("limit", limit);
    }
}
