package com.dorbeza.manager;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 记录应用中活着的 Activity。
 * BaseActivity (and the screens that do not extend it) report onResumed / onPaused / onDestroyed;
 * {@link #getActiveActivity()} is the activity resumed last that is still alive, used to show
 * dialogs from code that has no screen of its own.
 */
public class CardActivityManager {

    private static final ArrayList<WeakReference<Activity>> sLiveActivities = new ArrayList<>();
    private static WeakReference<Activity> sActive;

    public static synchronized void onResumed(Activity activity) {
        if (activity == null) {
            return;
        }
        remove(activity);
        sLiveActivities.add(new WeakReference<>(activity));
        sActive = new WeakReference<>(activity);
    }

    public static synchronized void onPaused(Activity activity) {
        // The paused activity stays the active one until another is resumed, so a dialog can
        // still be shown over it while it is covered by a translucent screen.
    }

    public static synchronized void onDestroyed(Activity activity) {
        remove(activity);
        if (sActive != null && sActive.get() == activity) {
            sActive = sLiveActivities.isEmpty() ? null
                    : new WeakReference<>(sLiveActivities.get(sLiveActivities.size() - 1).get());
        }
    }

    /**
     * The activity resumed last that is still alive, or null.
     */
    public static synchronized Activity getActiveActivity() {
        Activity a = sActive == null ? null : sActive.get();
        if (a != null && !a.isFinishing()) {
            return a;
        }
        for (int i = sLiveActivities.size() - 1; i >= 0; i--) {
            Activity b = sLiveActivities.get(i).get();
            if (b != null && !b.isFinishing()) {
                return b;
            }
        }
        return a;
    }

    /**
     * Number of activities that were resumed and are not destroyed yet.
     */
    public static synchronized int liveActivityCount() {
        remove(null);
        return sLiveActivities.size();
    }

    private static void remove(Activity activity) {
        Iterator<WeakReference<Activity>> it = sLiveActivities.iterator();
        while (it.hasNext()) {
            Activity a = it.next().get();
            if (a == null || a == activity) {
                it.remove();
            }
        }
    }
}
