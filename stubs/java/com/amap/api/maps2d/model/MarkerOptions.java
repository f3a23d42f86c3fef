// Stand-in for the AMap 2D map SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.maps2d.model;

/**
 * What a new marker shows: its position.
 */
public final class MarkerOptions {

    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
