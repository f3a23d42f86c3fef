// Stand-in for the Sina Weibo SDK so the app builds and runs here, not the vendor's code.
package com.sina.weibo.sdk.exception;

/**
 * A failed Weibo call.
 */
public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
