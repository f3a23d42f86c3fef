// Stand-in for the AMap location SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.location;

import android.location.LocationListener;

/**
 * Receives the fixes requested through {@link LocationManagerProxy}; the plain
 * {@link LocationListener} callbacks are inherited because callers implement them too.
 */
public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
