// Stand-in for the AMap 2D map SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

/**
 * Map maths.
 */
public class AMapUtils {

    /** Mean Earth radius in metres. */
    private static final double EARTH_RADIUS = 6371000.0;

    private AMapUtils() {
    }

    /**
     * Great-circle (haversine) distance in metres between two points; 0 when either is null.
     */
    public static float calculateLineDistance(LatLng from, LatLng to) {
        if (from == null || to == null) {
            return 0f;
        }
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0.0, 1 - h)));
        return (float) (EARTH_RADIUS * c);
    }
}
