// Stand-in for the AMap location SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Location client. There is no positioning service here: the fix is the place that Java system
 * properties name ({@code card.location.lat}, {@code card.location.lng}, {@code card.location.city},
 * {@code card.location.district}, {@code card.location.address}); unset, it is the centre of
 * Beijing. Setting {@code card.location.error} to a non-zero code makes every fix fail with that
 * code instead. The first fix is posted to the main looper {@link #FIRST_FIX_DELAY_MS} ms (real time)
 * after {@link #requestLocationData(String, long, float, AMapLocationListener)} and then again every
 * {@code minTime} ms while the listener stays registered.
 */
public class LocationManagerProxy {

    private static final String TAG = "LocationManagerProxy";

    public static final String PROP_LAT = "card.location.lat";
    public static final String PROP_LNG = "card.location.lng";
    public static final String PROP_CITY = "card.location.city";
    public static final String PROP_DISTRICT = "card.location.district";
    public static final String PROP_ADDRESS = "card.location.address";
    public static final String PROP_ERROR = "card.location.error";

    /** Default place: the centre of Beijing. */
    public static final double DEFAULT_LAT = 39.9042;
    public static final double DEFAULT_LNG = 116.4074;
    public static final String DEFAULT_CITY = "北京市";
    public static final String DEFAULT_DISTRICT = "东城区";
    public static final String DEFAULT_ADDRESS = "北京市东城区";

    /** Real time (ms) the first fix takes after requestLocationData, as positioning does. */
    static final long FIRST_FIX_DELAY_MS = 300;

    private static LocationManagerProxy sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<Registration>();

    private LocationManagerProxy() {
    }

    public static synchronized LocationManagerProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocationManagerProxy();
        }
        return sInstance;
    }

    /**
     * Registers the listener; the first fix follows at once on the main looper, later ones every
     * minTime ms (none when minTime is 0 or less) until {@link #removeUpdates} is called.
     */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    AMapLocationListener listener) {
        if (listener == null) {
            return;
        }
        removeUpdates(listener);
        final Registration r = new Registration(provider, minTime, listener);
        registrations.add(r);
        // Like the SDK, the first fix comes back a moment later, from another thread, to the main looper.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(FIRST_FIX_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                mainHandler.post(r);
            }
        }, "location-fix");
        t.setDaemon(true);
        t.start();
    }

    public void removeUpdates(AMapLocationListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener) {
                mainHandler.removeCallbacks(r);
                registrations.remove(i);
            }
        }
    }

    /** Drops every listener; the next getInstance builds a new proxy. */
    public void destroy() {
        for (Registration r : registrations) {
            mainHandler.removeCallbacks(r);
        }
        registrations.clear();
        synchronized (LocationManagerProxy.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    /** Builds the fix the settings describe (or the failure that card.location.error names). */
    static AMapLocation currentFix(String provider) {
        AMapLocation location = new AMapLocation(provider == null ? "lbs" : provider);
        location.setTime(System.currentTimeMillis());
        int error = parseInt(System.getProperty(PROP_ERROR), 0);
        if (error != 0) {
            location.setAMapException(new AMapLocationException(error, "定位失败"));
            return location;
        }
        String city = System.getProperty(PROP_CITY);
        boolean defaultPlace = city == null || city.length() == 0;
        location.setLatitude(parseDouble(System.getProperty(PROP_LAT), DEFAULT_LAT));
        location.setLongitude(parseDouble(System.getProperty(PROP_LNG), DEFAULT_LNG));
        location.setCity(defaultPlace ? DEFAULT_CITY : city);
        location.setDistrict(System.getProperty(PROP_DISTRICT, defaultPlace ? DEFAULT_DISTRICT : ""));
        location.setAddress(System.getProperty(PROP_ADDRESS, defaultPlace ? DEFAULT_ADDRESS : ""));
        return location;
    }

    private static double parseDouble(String s, double def) {
        if (s == null || s.trim().length() == 0) {
            return def;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "bad coordinate " + s + ", using " + def);
            return def;
        }
    }

    private static int parseInt(String s, int def) {
        if (s == null || s.trim().length() == 0) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** One registered listener; running it delivers a fix and schedules the next one. */
    private class Registration implements Runnable {
        final String provider;
        final long minTime;
        final AMapLocationListener listener;

        Registration(String provider, long minTime, AMapLocationListener listener) {
            this.provider = provider;
            this.minTime = minTime;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (!registrations.contains(this)) {
                return;
            }
            if (minTime > 0) {
                mainHandler.postDelayed(this, minTime);
            }
            listener.onLocationChanged(currentFix(provider));
        }
    }
}
