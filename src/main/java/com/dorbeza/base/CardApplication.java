/*
 * Keeps the running Application in a static field set in onCreate before
 * CardManager.initInMainThread runs, so code called from that init can already use
 * getApplication(); before onCreate it returns null.
 */
package com.dorbeza.base;

import android.app.Application;

import com.dorbeza.manager.CardManager;

/**
 * 应用的 Application：保存实例供 getApplication() 使用，启动时初始化各个工具类和管理器
 * （CardManager.initInMainThread：SysUtils、ViewUtils、请求队列、登录状态、推送和反馈）。
 */
public class CardApplication extends Application {

    private static CardApplication sApplication;

    /**
     * 应用实例（应用的 Context）
     */
    public static CardApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        CardManager.initInMainThread(this);
    }
}
