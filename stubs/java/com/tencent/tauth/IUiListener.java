// Stand-in for the Tencent QQ SDK so the app builds and runs here, not the vendor's code.
package com.tencent.tauth;

/**
 * Receives the outcome of a QQ action.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
