// Stand-in for the Tencent QQ SDK so the app builds and runs here, not the vendor's code.
package com.tencent.connect.share;

/**
 * Keys and values of the Bundle given to {@code Tencent.shareToQQ}.
 */
public class QQShare {

    public static final String SHARE_TO_QQ_KEY_TYPE = "share_to_qq_key_type";
    public static final String SHARE_TO_QQ_TITLE = "share_to_qq_title";
    public static final String SHARE_TO_QQ_SUMMARY = "share_to_qq_summary";
    public static final String SHARE_TO_QQ_TARGET_URL = "share_to_qq_target_url";
    public static final String SHARE_TO_QQ_IMAGE_URL = "share_to_qq_image_url";
    public static final String SHARE_TO_QQ_IMAGE_LOCAL_URL = "share_to_qq_image_local_url";

    /** A link with title, summary and picture. */
    public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
    /** A picture only. */
    public static final int SHARE_TO_QQ_TYPE_IMAGE = 2;

    private QQShare() {
    }
}
