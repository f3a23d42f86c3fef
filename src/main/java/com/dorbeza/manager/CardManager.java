/*
 * Static helpers for app-wide setup and state. initInMainThread initializes system and view
 * utilities, the request queue, the session when the user is logged in, push registration and the
 * feedback SDK. The remaining methods cover preference flags stored as strings, session teardown
 * that keeps selected keys, analytics events, the external storage root folder and accessors for
 * the current user taken from CardSessionManager. Two static lists hold the ids of closed
 * reminders in memory only.
 */
package com.dorbeza.manager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.LongSparseArray;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.baidu.android.pushservice.PushManager;
import com.dorbeza.base.CardApplication;
import com.dorbeza.model.CardUser;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.web.RequestQueueManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用管理器，管理了各种数据等
 */
public class CardManager {

    /**
     * These ids are held only in static lists and never saved, so closed reminders reappear after
     * the process restarts. Duplicates are allowed because add does not check for them.
     */
    private static ArrayList<String> vipReminderClosed = new ArrayList<>();
    private static ArrayList<String> classReminderClosed = new ArrayList<>();

    /**
     * SysUtils and ViewUtils are initialized before initManager, which relies on
     * ViewUtils.runInHandlerThread for push setup.
     */
    public static void initInMainThread(Context context) {
        SysUtils.initialize(context);
        ViewUtils.initialize();
        initManager(context);
    }

    public static CardUser getCardUser() {
        return CardSessionManager.getSessionManager().getCardUser();
    }

    private static void initManager(Context context) {
        RequestQueueManager.initialize(context);

        if (CardSessionManager.getSessionManager().isLogin()) {
            initSession(context);
        }
        initPushManager(context);
        // The cast requires the context passed to initInMainThread to be the Application; any
        // other Context subclass throws ClassCastException here.
        FeedbackAPI.init((Application)context,"YOUR_FEEDBACK_APP_KEY");
    }

    public static void initSession(Context context) {
    }

    public static void initPushManager(final Context context) {
        // Push registration is posted to the handler thread rather than run on the calling thread.
        ViewUtils.runInHandlerThread(new Runnable() {

            @Override
            public void run() {
                PushManager.startWork(context, 0,
                        "YOUR_BAIDU_PUSH_API_KEY");
            }
        });
    }

    public static Context getApplicationContext() {
        return CardApplication.getApplication();
    }

    /**
     * Only calls resetSession; unlike logout, it does not clear preferences or the request token.
     */
    public static void exit() {
        CardSessionManager.getSessionManager().resetSession();
    }

    public static void logout() {
        destroySession();
    }

    /**
     * Wipes stored preferences except the kept keys, drops the request token and then clears the
     * session.
     */
    public static void destroySession() {
        clearPreference();
        RequestQueueManager.clearToken();
        CardSessionManager.getSessionManager().clearSession();
    }

    public static void clearPreference() {
        // Passed to IOUtils.clearPreference as the keys to keep across logout. They are mostly
        // guide-shown flags and the selected city, so guides are not shown again and the city
        // choice persists. A new flag that should outlive logout must be added to this list.
        ArrayList<String> keepKeys = new ArrayList<>();
        keepKeys.add("has_show_guide_map");
        keepKeys.add("selected_city_name_by_user");
        keepKeys.add("selected_city_name");
        keepKeys.add("has_show_guide_personal_info");
        keepKeys.add("ad_glance_position");
        keepKeys.add("has show guide_since_v_2_5");
        keepKeys.add("has_show_guide_circle_camera_since_v_2_5");
        keepKeys.add("has_show_guide_user_data_since_v_2_5");
        keepKeys.add("has_show_guide_post_empty_msg_since_v_2_6");
        keepKeys.add("has_show_guide_my_orders");
        keepKeys.add("has_show_guide_go_to_order");
        keepKeys.add("has_show_guide_left_right");
        keepKeys.add("is_special_merchant_online");
        keepKeys.add("erp_order_list_guide_showed_v3.3");
        keepKeys.add("has_show_merchant_type_guide");

		keepKeys.add("has_show_guide_order_class_v3_3");
		keepKeys.add("has_show_guide_fit_data_today");
		keepKeys.add("has_show_guide_card_type_fling");
        keepKeys.add("has_show_guide_order_v3_3");
        keepKeys.add("has_show_guide_my_order_v3_3");
        keepKeys.add("has_show_logo_for_v3_3");
        keepKeys.add("has_show_change_merchant_skin");
        keepKeys.add("has_choosed_card_type");
        keepKeys.add("need_jump_to_gym_card_manager_auto");
        IOUtils.clearPreference(keepKeys);
    }

    public static void logUmengEvent(String event) {
        // Empty event names are skipped rather than sent to analytics.
        if (!LangUtils.isEmpty(event)) {
            MobclickAgent.onEvent(CardManager.getApplicationContext(), event);
        }
    }

    public static void logUmengEvent(String event, int n) {
        if (!LangUtils.isEmpty(event)) {
            MobclickAgent.onEvent(CardManager.getApplicationContext(), event, n);
        }
    }

    public static boolean isRunningApp() {
        boolean isRunning = false;
        // Scans up to 100 running tasks and reports true when one of them has both its top and
        // base activity in this package.
        ActivityManager am = (ActivityManager) CardManager.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = CardManager.getApplicationContext().getPackageName();
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity.getPackageName().equals(packageName) && info.baseActivity.getPackageName().equals(packageName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static String getOfficialRootPath() {
        final String rootPathName = "XiaoXiongDorbeZa";
        File root = null;
        // The folder is created under external storage only when SysUtils reports it writable.
        // Null is returned if storage is not writable or mkdirs failed, so callers must check the
        // result.
        if (SysUtils.EXTERNAL_STORAGE_WRITABLE) {
            root = new File(Environment.getExternalStorageDirectory(), rootPathName);
            if (!root.exists()) {
                root.mkdirs();
            }
        }

        if (root != null && root.exists()) {
            return root.getPath();
        } else {
            return null;
        }
    }
    /**
     * Same lookup and creation as getOfficialRootPath, but returns the File itself.
     */
    public static File getOfficialRootFile() {
        final String rootPathName = "XiaoXiongDorbeZa";
        File root = null;
        if (SysUtils.EXTERNAL_STORAGE_WRITABLE) {
            root = new File(Environment.getExternalStorageDirectory(), rootPathName);
            if (!root.exists()) {
                root.mkdirs();
            }
        }

        if (root != null && root.exists()) {
            return root;
        } else {
            return null;
        }
    }
    public static boolean isSpecialMerchantOnline() {
        return false;
    }

    public static void setSpecialMerchantOnline(boolean isSpecialMerchantOnline) {
        // Booleans are stored as the strings "true" and "false" and read back by comparing with
        // "true".
        IOUtils.savePreferenceValue("is_special_merchant_online", isSpecialMerchantOnline ? "true" : "false");
    }

    public static boolean isAutoUpgradeOn() {
        String state = IOUtils.getPreferenceValue("update_auto_upgrade_state");
        // An unset value counts as on, so auto upgrade stays enabled until the user turns it off;
        // any stored value other than "true" counts as off.
        return LangUtils.isEmpty(state) ? true : "true".equals(state);
    }

    public static void setAutoUpgradeOn(boolean isAutoUpgradeOn) {
        IOUtils.savePreferenceValue("update_auto_upgrade_state", isAutoUpgradeOn ? "true" : "false");
    }

    public static boolean isDownloadPicOnlyInWifi() {
        // Unlike the other flags, an unset value reads as false here.
        return "true".equals(IOUtils.getPreferenceValue("get_pic_only_in_wifi"));
    }

    public static void setDownloadPicOnlyInWifi(boolean isShowPicOnlyInWifi) {
        IOUtils.savePreferenceValue("get_pic_only_in_wifi", isShowPicOnlyInWifi ? "true" : "false");
    }

    public static boolean isLikePushOn() {
        String state = IOUtils.getPreferenceValue("like_push_open");
        // An unset value defaults to on, the same as the comments and follow switches.
        return LangUtils.isEmpty(state) ? true : "true".equals(state);
    }

    public static void setLikePushOn(boolean isPushOn) {
        IOUtils.savePreferenceValue("like_push_open", isPushOn ? "true" : "false");
    }

    public static boolean isCommentsPushOn() {
        String state = IOUtils.getPreferenceValue("comments_push_open");
        return LangUtils.isEmpty(state) ? true : "true".equals(state);
    }

    public static void setCommentsPushOn(boolean isPushOn) {
        IOUtils.savePreferenceValue("comments_push_open", isPushOn ? "true" : "false");
    }

    public static boolean isFollowPushOn() {
        String state = IOUtils.getPreferenceValue("follow_push_open");
        return LangUtils.isEmpty(state) ? true : "true".equals(state);
    }

    public static void setFollowPushOn(boolean isPushOn) {
        IOUtils.savePreferenceValue("follow_push_open", isPushOn ? "true" : "false");
    }

    /**
     * Returns false for an empty id or when nothing has been closed yet; otherwise it does an
     * exact match against the closed ids.
     */
    public static boolean isVipReminderClosed(String id) {
        if (LangUtils.isEmpty(id) || LangUtils.isEmpty(vipReminderClosed))
            return false;
        return vipReminderClosed.contains(id);
    }

    public static void putVipReminderClosed(String id) {
        if (!LangUtils.isEmpty(id)) {
            vipReminderClosed.add(id);
        }
    }

    public static void putClassReminderClosed(String id) {
        if (!LangUtils.isEmpty(id)) {
            classReminderClosed.add(id);
        }
    }

    public static boolean isClassReminderClosed(String id) {
        if (LangUtils.isEmpty(id) || LangUtils.isEmpty(classReminderClosed))
            return false;
        return classReminderClosed.contains(id);
    }

    /**
     * Uses reflection to read the Resources class's preloaded drawable caches and empty each cache
     * in the array. A missing field or denied access is only logged.
     */
    @TargetApi(16)
    public static void clearPreRes() {
        Resources resources = CardManager.getApplicationContext().getResources();
        try {
            Field field = Resources.class.getDeclaredField("sPreloadedDrawables");
            field.setAccessible(true);
            LongSparseArray<Drawable.ConstantState>[] sPreLoadedDrawables = (LongSparseArray<Drawable.ConstantState>[]) field
                    .get(resources);
            LogUtils.e("wwwwwwww %s", sPreLoadedDrawables.length);
            for (LongSparseArray<Drawable.ConstantState> preLoaded : sPreLoadedDrawables) {
                preLoaded.clear();
            }
        } catch (NoSuchFieldException e) {
            LogUtils.e("清理系统资源  %s", e);
        } catch (IllegalAccessException e) {
            LogUtils.e("清理系统资源sPreLoadedDrawables  %s", e);
        }
    }

    /**
     * Falls back to an empty string, or to 0 in getUID, when no user is in the session.
     */
    public static String getPhone() {
        return getCardUser() != null ? CardManager.getCardUser().getPhoneNumber() : "";
    }

    public static String getName() {
        return getCardUser() != null ? CardManager.getCardUser().getNickname() : "";
    }

    public static int getUID() {
        return getCardUser() != null ? CardManager.getCardUser().getUserID() : 0;
    }
}
