// Stand-in for the Tencent QQ SDK so the app builds and runs here, not the vendor's code.
package com.tencent.tauth;

/**
 * Why a QQ action failed.
 */
public class UiError {

    public final int errorCode;
    public final String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
