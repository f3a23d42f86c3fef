/*
 * Picks the second of the two recommended pictures and opens its detail screen from the recorded
 * intent. Taps set until that screen finishes, then hands its result back to the settings screen.
 * The settings screen must finish with RESULT_OK, and the stub server must hold the new picture
 * path for user 1.
 */
package com.dorbeza.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 44: my home page background, chosen among the server's pictures on their detail screen. */
public class UserBkgSettingActivityTest extends AppTestCase {

    /**
     * Scans the stub server's users table for the row with this uid and returns its backimg; null
     * when no row matches.
     */
    private static String backImg(long uid) {
        for (JSONObject u : ApiServer.get().rows("users")) {
            if (u.getLongValue("uid") == uid) {
                return u.getString("backimg");
            }
        }
        return null;
    }

    @Test
    public void setsARecommendedBackground() throws Exception {
        login(USER_ZHANG);
        final UserBkgSettingActivity a = start(UserBkgSettingActivity.class, null);
        final GridView grid = (GridView) a.findViewById(R.id.gv_recomment_bkg_imgs);
        waitFor("pictures", () -> grid.getCount() == 2);
        // Position 1 is the second picture, the one expected to be stored as
        // static/bg-default-2.png.
        grid.performItemClick(null, 1, 1);
        Intent toDetail = nextStarted(a);
        final UserBkgSettingDetailActivity detail = start(UserBkgSettingDetailActivity.class, toDetail);
        // The set tap is repeated until the detail screen finishes, which it does only once the
        // picture has been downloaded.
        waitFor("downloaded", () -> {
            detail.findViewById(R.id.tv_set_user_bkg).performClick();
            return detail.isFinishing();
        });
        // The detail's result code and intent are passed to the settings screen by hand, since
        // Robolectric does not deliver results between activities.
        shadowOf(a).receiveResult(toDetail, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor("set", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("static/bg-default-2.png", backImg(1));
    }
}
