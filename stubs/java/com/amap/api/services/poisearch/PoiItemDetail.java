// Stand-in for the AMap POI search SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.services.poisearch;

/**
 * Details of one POI; only the type is used (the detail callback), this stand-in never sends one.
 */
public class PoiItemDetail {
}
