// Stand-in for the isnc face SDK so the app builds and runs here, not the vendor's code.
package com.isnc.facesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Face sign-in. There is no face recognition here: a sign-in is answered as cancelled, by
 * handing the activity, on the main looper, an activity result with
 * {@link #REQUEST_CODE_FACE_LOGIN} and {@link Activity#RESULT_CANCELED}, as the face screen
 * would when the user backs out of it. Logout has nothing to undo.
 */
public class SuperID {

    private static final String TAG = "SuperID";

    /** Request code of the (never shown) face sign-in screen. */
    public static final int REQUEST_CODE_FACE_LOGIN = 800;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SuperID() {
    }

    public static void faceLoginWithPhoneUid(final Activity activity, String phone, String uid,
                                             String name, String extra) {
        if (activity == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    deliverResult(activity, REQUEST_CODE_FACE_LOGIN, Activity.RESULT_CANCELED, null);
                }
            }
        });
    }

    public static void faceLogout(Activity activity) {
        Log.d(TAG, "face sign-in not available; nothing to log out");
    }

    /** Calls the activity's (protected) onActivityResult, as the framework would. */
    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            // the activity's own failure: let it surface as it would from the framework
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (Exception e) {
            Log.w(TAG, "could not deliver the cancelled face sign-in", e);
        }
    }
}
