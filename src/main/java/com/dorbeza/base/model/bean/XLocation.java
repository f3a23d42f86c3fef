package com.dorbeza.base.model.bean;

import com.dorbeza.model.LocationCoordinate2D;

/**
 * 地址信息
 */
public class XLocation {

    // 坐标
    public LocationCoordinate2D coordiante;

    // 国家名
    public String countryName;

    // 国家代码
    public String countryCode;

    // 省份名
    public String provinceName;

    // 省份代码
    public String provinceCode;

    // 城市名字
    public String cityName;

    // 城市代码
    public String cityCode;

    // 道路名字
    public String roadName;

    // 道路代码
    public String roadCode;
}
