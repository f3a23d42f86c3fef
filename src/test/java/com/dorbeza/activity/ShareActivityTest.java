/*
 * Logs in as USER_ZHANG and waits for the invite text from the server, then opens the invite
 * dialog twice. The WeChat choice only brings up the toast saying WeChat is missing. The Weibo
 * choice records an intent for ShareResponseActivity that carries the invite URL. Started from
 * that intent, ShareResponseActivity finishes with the canceled-send toast.
 */
package com.dorbeza.activity;

import android.content.Intent;

import com.dorbeza.AppTestCase;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 47: invite friends with the server's invite link, to WeChat and Weibo. */
public class ShareActivityTest extends AppTestCase {

    @Test
    public void sharesTheInviteLink() throws Exception {
        login(USER_ZHANG);
        final ShareActivity a = start(ShareActivity.class, null);
        waitFor("invite text", () -> screenText(a).contains("邀请你一起来运动"));

        a.findViewById(R.id.btn_invite_friends).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.wechat_icon).performClick();
        assertEquals(a.getString(R.string.warning_for_no_weixin), lastToast());

        a.findViewById(R.id.btn_invite_friends).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.weibo_share).performClick();
        Intent weibo = nextStarted(a);
        assertEquals(ShareResponseActivity.class.getName(), weibo.getComponent().getClassName());
        assertTrue(weibo.getStringExtra("weibo_share_url_key").contains("invite-1"));

        // Robolectric records started intents without launching them, so the Weibo screen is
        // started here from the recorded intent.
        final ShareResponseActivity share = start(ShareResponseActivity.class, weibo);
        waitFor("closed", share::isFinishing);
        assertEquals(a.getString(R.string.send_canceled), lastToast());
    }
}
