/*
 * Logs in through the phone screen: askCode enters the number and requests a code, the server's
 * last SMS code for that number is typed in, and the login button is clicked. A correct code must
 * close the screen with RESULT_FIRST_USER and leave a logged-in session; a wrong one must bring
 * the server's error toast and leave both the screen and the session as they were.
 */
package com.dorbeza.activity;

import android.app.Activity;
import android.widget.EditText;

import com.dorbeza.AppTestCase;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: log in with phone and SMS code. */
public class PhoneConfirmActivityTest extends AppTestCase {

    /**
     * Requests a code for the number and waits for the request, so the server has one stored
     * before tests read it.
     */
    private PhoneConfirmActivity askCode(String phone) {
        PhoneConfirmActivity a = start(PhoneConfirmActivity.class, null);
        ((EditText) a.findViewById(R.id.x_login_phone)).setText(phone);
        a.findViewById(R.id.x_login_get_code).performClick();
        settle(300);
        return a;
    }

    @Test
    public void logsInWithTheSmsCode() throws Exception {
        PhoneConfirmActivity a = askCode(USER_ZHANG);
        ((EditText) a.findViewById(R.id.et_confirm_code)).setText(ApiServer.get().lastSmsCode(USER_ZHANG));
        a.findViewById(R.id.x_login_button).performClick();
        waitFor("screen closes", a::isFinishing);
        // A successful login closes the screen with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
        CardSessionManager session = CardSessionManager.getSessionManager();
        assertTrue(session.isLogin());
        assertEquals("张伟", session.getCardUser().getNickname());
    }

    @Test
    public void wrongCodeIsRefusedWithTheServersMessage() throws Exception {
        PhoneConfirmActivity a = askCode(USER_ZHANG);
        String code = ApiServer.get().lastSmsCode(USER_ZHANG);
        ((EditText) a.findViewById(R.id.et_confirm_code)).setText(code.equals("0000") ? "1111" : "0000");
        a.findViewById(R.id.x_login_button).performClick();
        waitFor("refusal", () -> lastToast().contains("验证码错误"));
        assertFalse(a.isFinishing());
        assertFalse(CardSessionManager.getSessionManager().isLogin());
    }
}
