package com.dorbeza.base.utils;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.dorbeza.base.model.bean.XLocation;
import com.dorbeza.manager.CardManager;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;

/**
 * One-shot city location through the AMap location service: startLocation asks for a fix,
 * the listener gets the located city name (null location when locating failed) once, and locating stops.
 */
public class XLocationHelper implements AMapLocationListener {

    /** Receives the result of one startLocation. */
    public interface XLocationListener {
        /** @param location the located city, or null when locating failed */
        void onLocationReceived(XLocation location);
    }

    private static XLocationHelper sInstance;

    private LocationManagerProxy mLocationManagerProxy;
    private XLocationListener mListener;

    private XLocationHelper() {
    }

    public static synchronized XLocationHelper getInstance() {
        if (sInstance == null) {
            sInstance = new XLocationHelper();
        }
        return sInstance;
    }

    public void setLocationListener(XLocationListener listener) {
        mListener = listener;
    }

    /** Asks the "lbs" provider for a fix; a running request is replaced. */
    public void startLocation() {
        Context context = CardManager.getApplicationContext();
        if (context == null) {
            deliver(null);
            return;
        }
        if (mLocationManagerProxy == null) {
            mLocationManagerProxy = LocationManagerProxy.getInstance(context);
        }
        mLocationManagerProxy.removeUpdates(this);
        mLocationManagerProxy.requestLocationData("lbs", 10000, 500, this);
    }

    /** Stops locating; the listener is kept for the next startLocation. */
    public void stopLocation() {
        if (mLocationManagerProxy != null) {
            mLocationManagerProxy.removeUpdates(this);
            mLocationManagerProxy.destroy();
        }
        mLocationManagerProxy = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        XLocation location = null;
        if (amapLocation != null && amapLocation.getAMapException() != null
                && amapLocation.getAMapException().getErrorCode() == 0) {
            location = new XLocation();
            location.cityName = amapLocation.getCity();
        }
        LogUtils.d("XLocationHelper located city=%s", location == null ? null : location.cityName);
        stopLocation();
        deliver(location);
    }

    private void deliver(final XLocation location) {
        final XLocationListener listener = mListener;
        if (listener == null) {
            return;
        }
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                listener.onLocationReceived(location);
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
