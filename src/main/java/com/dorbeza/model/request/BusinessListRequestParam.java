/*
 * Adds city as the only parameter this class sends. It is added only when non-empty, so an unset
 * city sends no city key at all.
 */
package com.dorbeza.model.request;

import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.utils.LangUtils;

/**
 * 城市商圈列表（XService.BusinessDistrict）的请求参数：城市名。
 */
public class BusinessListRequestParam extends BaseRequestParam {

    private static final long serialVersionUID = 42L;

    public String city;

    @Override
    protected void addRequestParams() {
        if (LangUtils.isNotEmpty(city)) {
            addParam("city", city);
        }
    }
}
