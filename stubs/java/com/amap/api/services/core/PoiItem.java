// Stand-in for the AMap POI search SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.services.core;

/**
 * A place found by a POI search: its name (title), its address (snippet) and its position.
 */
public class PoiItem {

    private final String title;
    private final String snippet;
    private final LatLonPoint latLonPoint;

    public PoiItem(String title, String snippet, LatLonPoint latLonPoint) {
        this.title = title;
        this.snippet = snippet;
        this.latLonPoint = latLonPoint;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
