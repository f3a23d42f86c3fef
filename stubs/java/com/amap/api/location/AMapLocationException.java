// Stand-in for the AMap location SDK so the app builds and runs here, not the vendor's code.
package com.amap.api.location;

/**
 * The error carried by every {@link AMapLocation}: code 0 means the fix succeeded.
 */
public class AMapLocationException {

    private final int errorCode;
    private final String errorMessage;

    public AMapLocationException(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
