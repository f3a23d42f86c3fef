// Stand-in for the AMap 2D map SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.maps2d.model;

/**
 * A marker on the map: its position, and an object the app attaches to it.
 */
public final class Marker {

    private final LatLng position;
    private Object object;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
