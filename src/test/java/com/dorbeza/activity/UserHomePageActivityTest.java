/*
 * Each test logs in and opens a home page through open, which waits for the user's data. USER_LI
 * follows and then unfollows user 3, checked against the stub server's follows table. User 1's bio
 * is edited through UserInfoActivity and read back on a fresh page, and an emptied bio is refused
 * with a toast. The last two tests switch or leave the fit-data tab's fragment while its request
 * is still running.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.fragment.userhome.FitDataFragmentInUserHome;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 43 and 44: a user's home page, follow and unfollow; editing my profile from my page, not clearing its signature. */
public class UserHomePageActivityTest extends AppTestCase {

    /**
     * True when the stub server's follows table has a row with this follower uid and target; false
     * when none matches.
     */
    private static boolean follows(long uid, long target) {
        for (JSONObject r : ApiServer.get().rows("follows")) {
            if (r.getLongValue("uid") == uid && r.getLongValue("target") == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the home page for uid and waits until the follow count is all digits, the sign that
     * the user's data has arrived.
     */
    private static UserHomePageActivity open(int uid) throws Exception {
        Intent i = new Intent().putExtra("current_user_id", uid);
        final UserHomePageActivity a = start(UserHomePageActivity.class, i);
        waitFor("user loaded", () -> text(a, R.id.tv_care_num).matches("\\d+"));
        return a;
    }

    @Test
    public void followsAndUnfollowsAnotherUser() throws Exception {
        login(USER_LI);
        final UserHomePageActivity a = open(3);
        assertEquals("王强", text(a, R.id.tv_user_name));
        assertEquals(a.getString(R.string.add_favor), text(a, R.id.tv_care_user));

        a.findViewById(R.id.tv_care_user).performClick();
        waitFor("followed", () -> a.getString(R.string.cancel_favor).equals(text(a, R.id.tv_care_user)));
        assertTrue(follows(2, 3));

        a.findViewById(R.id.tv_care_user).performClick();
        // Unfollowing asks first: the confirm text must be in the dialog, and its negative button
        // is the one that carries out the unfollow here.
        assertTrue(dialogText().contains(a.getString(R.string.cancel_follow_confirm)));
        ((CustomDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_negative).performClick();
        waitFor("unfollowed", () -> a.getString(R.string.add_favor).equals(text(a, R.id.tv_care_user)));
        assertFalse(follows(2, 3));
    }

    @Test
    public void myPageEditsMyProfile() throws Exception {
        login(USER_ZHANG);
        UserHomePageActivity home = open(1);
        home.findViewById(R.id.tv_edit_info).performClick();
        Intent next = nextStarted(home);
        assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());

        final UserInfoActivity edit = start(UserInfoActivity.class, next);
        ((EditText) edit.findViewById(R.id.et_user_info_bio)).setText("练腿的一天");
        edit.findViewById(R.id.right_text).performClick();
        waitFor("saved", edit::isFinishing);
        // A new page is opened so the bio is read back from the stub server rather than from the
        // edited screen.
        final UserHomePageActivity again = open(1);
        waitFor("new bio", () -> "练腿的一天".equals(text(again, R.id.tv_user_desc)));
    }

    @Test
    public void aClearedSignatureIsRefusedAsOnTheSignaturePage() throws Exception {
        login(USER_ZHANG);
        UserHomePageActivity home = open(1);
        home.findViewById(R.id.tv_edit_info).performClick();
        final UserInfoActivity edit = start(UserInfoActivity.class, nextStarted(home));
        ((EditText) edit.findViewById(R.id.et_user_info_bio)).setText("");
        edit.findViewById(R.id.right_text).performClick();
        waitFor("the refusal", () -> lastToast().equals("签名不能为空~"));
        assertFalse(edit.isFinishing());
    }

    /**
     * Looks up the fit-data fragment by the tag FragmentPagerAdapter gives a page,
     * android:switcher:<pager id>:<position>, here position 2 of the sticky-nav ViewPager.
     */
    private static FitDataFragmentInUserHome fitData(UserHomePageActivity a) {
        return (FitDataFragmentInUserHome) a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.id_stickynavlayout_viewpager + ":2");
    }

    @Test
    public void anotherUserGivenMidRequestIsShown() throws Exception {
        login(USER_LI);
        final UserHomePageActivity a = open(3);
        waitFor("王强's fit data", () -> "1".equals(text(a, R.id.tv_history_sum)));
        // User 3 is asked for again and then user 1 at once, so two requests overlap. The history
        // count must end at user 1's 3, not at user 3's 1 from the other reply.
        fitData(a).updateUserID(3, false);
        fitData(a).updateUserID(1, false);
        waitFor("张伟's fit data", () -> "3".equals(text(a, R.id.tv_history_sum)));
    }

    @Test
    public void leavingBeforeTheFitDataArrivesIsHarmless() throws Exception {
        login(USER_LI);
        ActivityController<UserHomePageActivity> c = Robolectric.buildActivity(UserHomePageActivity.class,
                new Intent().putExtra("current_user_id", 3)).setup();
        waitFor("王强's fit data", () -> "1".equals(text(c.get(), R.id.tv_history_sum)));
        // Starts a request for user 1 and destroys the activity before the reply comes. The settle
        // gives that reply time to arrive, and the test passes as long as nothing throws.
        fitData(c.get()).updateUserID(1, false);
        c.pause().stop().destroy();
        settle(1000);
    }
}
