// Stand-in for the isnc face SDK so the app builds and runs here, not the vendor's code.
package com.isnc.facesdk.common;

import android.content.Context;

/**
 * Values a face sign-in leaves behind ("open_id", "info"). No face sign-in ever succeeds here, so
 * nothing is cached and every key reads as "".
 */
public class Cache {

    private Cache() {
    }

    public static String getCached(Context context, String key) {
        return "";
    }
}
