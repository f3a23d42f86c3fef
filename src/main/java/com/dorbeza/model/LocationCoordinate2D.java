package com.dorbeza.model;

import com.amap.api.maps2d.model.LatLng;

import java.io.Serializable;

/**
 * 经纬度坐标：一个纬度、经度值对，可转换成地图 SDK 的 LatLng 做距离计算。
 */
public class LocationCoordinate2D implements Serializable {

    private static final long serialVersionUID = 2350937219361617042L;

    private double latitude;
    private double longitude;

    public LocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Converts to the map SDK's LatLng; a null location gives null.
     */
    public static LatLng toMapData(LocationCoordinate2D location) {
        if (location == null) {
            return null;
        }
        return new LatLng(location.getLatitude(), location.getLongitude());
    }
}
