// Stand-in for the AMap location SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.location;

import android.location.Location;

/**
 * A location fix: the coordinates (from {@link Location}) plus the city, district and address
 * names, and the error object that says whether the fix succeeded (code 0).
 */
public class AMapLocation extends Location {

    private String city = "";
    private String district = "";
    private String address = "";
    private AMapLocationException exception = new AMapLocationException(0, "success");

    public AMapLocation(String provider) {
        super(provider);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public AMapLocationException getAMapException() {
        return exception;
    }

    public void setAMapException(AMapLocationException exception) {
        this.exception = exception;
    }
}
