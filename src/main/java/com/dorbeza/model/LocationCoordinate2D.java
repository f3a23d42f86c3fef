/*
 * Stores a latitude and longitude that only the constructor writes, gives them value equality with
 * a matching hash so equal points collapse in sets and map keys, and converts them to the map
 * SDK's LatLng with null passed through.
 */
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

    /** Two coordinates are equal when both latitude and longitude are. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocationCoordinate2D)) {
            return false;
        }
        LocationCoordinate2D other = (LocationCoordinate2D) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==,
        // which keeps equals consistent with hashCode.
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        long a = Double.doubleToLongBits(latitude);
        long b = Double.doubleToLongBits(longitude);
        // Each double's 64 bits are folded to 32 by xoring its halves, the same mix
        // Double.hashCode uses, then latitude is weighted by 31 so swapped coordinates usually
        // hash differently.
        return 31 * (int) (a ^ (a >>> 32)) + (int) (b ^ (b >>> 32));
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
