// Stand-in for the WeChat SDK so the app builds and runs here, not the vendor's code.
package com.tencent.mm.sdk.modelmsg;

/**
 * A shared image, given by its file path.
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {

    private String imagePath;

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
