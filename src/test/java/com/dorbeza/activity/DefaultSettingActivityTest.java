/*
 * Drives the settings screen through three flows. Logging out goes through a confirm dialog, ends
 * the session and opens phone confirmation. The cache size is shown and then cleared, with the
 * about entry checked on the way. The feedback form refuses an empty submit with a toast, and a
 * filled one reaches the server's feedback table.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 50 and 51: settings (log out, about, clear the cache) and sending feedback. */
public class DefaultSettingActivityTest extends AppTestCase {

    @Test
    public void logsOut() throws Exception {
        login(USER_ZHANG);
        DefaultSettingActivity a = start(DefaultSettingActivity.class, null);
        a.findViewById(R.id.setting_change_account).performClick();
        assertTrue(dialogText().contains(a.getString(R.string.setting_logout_confirm_title)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // Queued work runs first, so the session state and started screen are read only after the
        // logout has been processed.
        settle(200);
        assertFalse(CardSessionManager.getSessionManager().isLogin());
        assertEquals(PhoneConfirmActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void clearsTheCache() throws Exception {
        final File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.bin");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            // Two megabytes of zeros make the shown cache size large enough to be given in MB, so
            // the suffix can be checked now and must change once the cache is cleared.
            out.write(new byte[2 * 1024 * 1024]);
        }
        final DefaultSettingActivity a = start(DefaultSettingActivity.class, null);
        assertTrue(text(a, R.id.chaches_size).endsWith("MB"));
        a.findViewById(R.id.setting_about).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        a.findViewById(R.id.clear_caches_layout).performClick();
        // The wait needs the file gone from disk and the label no longer in MB, so it covers both
        // the deletion and the refresh of the shown size.
        waitFor("cache cleared", () -> !junk.exists() && !text(a, R.id.chaches_size).endsWith("MB"));
    }

    @Test
    public void sendsFeedback() throws Exception {
        login(USER_ZHANG);
        DefaultSettingActivity a = start(DefaultSettingActivity.class, null);
        a.findViewById(R.id.setting_feedback).performClick();
        Intent next = nextStarted(a);
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());

        final FeedbackActivity f = start(FeedbackActivity.class, next);
        // The first submit, with both fields still empty, must end in the empty-feedback toast.
        f.findViewById(R.id.btn_feedback_submit).performClick();
        assertEquals(f.getString(R.string.activity_feedback_empty), lastToast());

        ((EditText) f.findViewById(R.id.edt_feedback_content)).setText("希望增加夜间场馆");
        ((EditText) f.findViewById(R.id.edt_feedback_contact)).setText("13800000001");
        f.findViewById(R.id.btn_feedback_submit).performClick();
        waitFor("sent", f::isFinishing);
        // Only one feedback is sent in this test, so row 0 is taken as that one; uid 1 is the user
        // logged in at the start.
        JSONObject row = ApiServer.get().rows("feedback").get(0);
        assertEquals("希望增加夜间场馆", row.getString("content"));
        assertEquals(1, row.getLongValue("uid"));
    }
}
