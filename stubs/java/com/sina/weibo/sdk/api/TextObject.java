// Stand-in for the Sina Weibo SDK so the app builds and runs here, not the vendor's code.
package com.sina.weibo.sdk.api;

/**
 * Text to share on Weibo.
 */
public class TextObject {

    public String text;
}
