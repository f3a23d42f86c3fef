/*
 * Drives the find-friends screen in two ways: its nickname search, including a query with no
 * match, and the Weibo friends entry, whose screen ends itself when no sign-in completes.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.widget.EditText;

import com.dorbeza.AppTestCase;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 46: find friends by searching users; the Weibo friends screen without a Weibo sign-in. */
public class BeFriendActivityTest extends AppTestCase {

    @Test
    public void searchesUsersByNickname() throws Exception {
        login(USER_ZHANG);
        final BeFriendActivity a = start(BeFriendActivity.class, null);
        // Tapping the icon first opens the search field; the query is sent by the tap on
        // care_search_tv that follows.
        a.findViewById(R.id.care_search_edit_pic).performClick();
        ((EditText) a.findViewById(R.id.care_search_edit)).setText("李");
        a.findViewById(R.id.care_search_tv).performClick();
        waitFor("result", () -> screenText(a).contains("李娜"));
        // The other seeded user's absence shows that the results were filtered by the typed text
        // rather than listing every user.
        assertFalse(screenText(a).contains("王强"));

        ((EditText) a.findViewById(R.id.care_search_edit)).setText("没有这个人");
        a.findViewById(R.id.care_search_tv).performClick();
        waitFor("no result", () -> screenText(a).contains(a.getString(R.string.people_be_friend_no_result)));
    }

    @Test
    public void weiboFriendsCloseWhenSignInIsCancelled() throws Exception {
        login(USER_ZHANG);
        BeFriendActivity a = start(BeFriendActivity.class, null);
        a.findViewById(R.id.be_friend_sina).performClick();
        Intent next = nextStarted(a);
        assertEquals(InviteSinaFriendActivity.class.getName(), next.getComponent().getClassName());

        final InviteSinaFriendActivity sina = start(InviteSinaFriendActivity.class, next);
        // No Weibo sign-in is completed in the test, so the screen is cancelled and closes itself;
        // polling isFinishing allows that close to happen asynchronously.
        waitFor("closed", sina::isFinishing);
        assertEquals("授权认证取消！", lastToast());
    }
}
