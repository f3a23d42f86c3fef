// Stand-in for the AMap 2D map SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

/**
 * Makes camera moves.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres the map on a point at a zoom level (3 to 19 on the real map). */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
