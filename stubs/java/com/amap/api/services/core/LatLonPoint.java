// Stand-in for the AMap POI search SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.services.core;

/**
 * A point (degrees) attached to a {@link PoiItem}.
 */
public class LatLonPoint {

    private final double latitude;
    private final double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
