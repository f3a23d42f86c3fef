package com.dorbeza.manager;

import java.io.File;

/**
 * 缓存目录管理：the app's cache directory (images, uploads).
 */
public class CardCacheManager {

    private static CardCacheManager sManager;

    public static synchronized CardCacheManager getManager() {
        if (sManager == null) {
            sManager = new CardCacheManager();
        }
        return sManager;
    }

    /**
     * The application's cache directory (created if missing).
     */
    public File getCacheDir() {
        File dir = CardManager.getApplicationContext().getCacheDir();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
