// Stand-in for the WeChat SDK so the app builds and runs here, not the vendor's code.
package com.tencent.mm.sdk.modelmsg;

/**
 * The "send a message to WeChat" request.
 */
public class SendMessageToWX {

    private SendMessageToWX() {
    }

    /** One share request: an id, the message and where it goes (chat or timeline). */
    public static class Req {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
