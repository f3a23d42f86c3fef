package com.dorbeza.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Checks for a newer version of the app. There is no update service, so the installed version is
 * always the latest: a check the user asked for says so, the silent check at start-up says
 * nothing.
 */
public class AppUpdateHelper {

    private final Context mContext;

    public AppUpdateHelper(Context context) {
        mContext = context;
    }

    /**
     * @param silent true for the automatic check when the app starts, false when the user taps
     *               "check version" and expects an answer
     */
    public void checkUpdate(boolean silent) {
        LogUtils.d("checkUpdate silent=%s version=%s", silent, SysUtils.APP_VERSION_NAME);
        if (!silent && mContext != null) {
            ViewUtils.showToast("已是最新版本", Toast.LENGTH_SHORT);
        }
    }
}
