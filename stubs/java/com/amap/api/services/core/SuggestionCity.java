// Stand-in for the AMap POI search SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.services.core;

/**
 * A city a POI search suggests searching in instead; only the type is used, and this stand-in
 * never suggests one.
 */
public class SuggestionCity {
}
