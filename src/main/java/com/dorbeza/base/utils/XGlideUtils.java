package com.dorbeza.base.utils;

import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorbeza.manager.CardManager;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;

import java.io.File;

/**
 * Loads an image URL or a local file path into an ImageView with Glide, centre-cropped. Remote
 * pictures follow the "pictures only on Wi-Fi" setting unless the caller forces them; whatever
 * the view shows already stays when nothing is loaded.
 */
public class XGlideUtils {

    private XGlideUtils() {
    }

    public static void loadImage(ImageView imageView, String path) {
        loadImage(imageView, path, false);
    }

    /**
     * @param alwaysShow true loads even when pictures are limited to Wi-Fi and the device is not
     *                   on Wi-Fi
     */
    public static void loadImage(ImageView imageView, String path, boolean alwaysShow) {
        if (imageView == null || LangUtils.isEmpty(path)) {
            return;
        }
        boolean remote = path.startsWith("http");
        if (remote && !alwaysShow && CardManager.isDownloadPicOnlyInWifi()
                && SysUtils.getNetworkType() != ConnectivityManager.TYPE_WIFI) {
            return;
        }
        Uri uri = remote ? Uri.parse(path) : Uri.fromFile(new File(path));
        try {
            Glide.with(imageView.getContext()).load(uri).centerCrop().into(imageView);
        } catch (IllegalArgumentException e) {
            // The view's activity is already destroyed.
            LogUtils.w(e, "loadImage skipped: %s", path);
        } catch (OutOfMemoryError e) {
            LogUtils.e("loadImage out of memory: %s", path);
        }
    }
}
