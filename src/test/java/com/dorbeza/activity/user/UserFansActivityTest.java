/*
 * Lists the fans of user 2 while logged in as USER_LI, then follows one fan back. row finds a
 * visible list row by its name text. follows scans the ApiServer follows table for a given uid and
 * target pair. Together they check both the button label and the stored relation, before and after
 * the click.
 */
package com.dorbeza.activity.user;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 45: my fans, following one of them back. */
public class UserFansActivityTest extends AppTestCase {

    /** The row of the list that shows this name. */
    private static View row(ViewGroup list, String name) {
        // Only the children present now are scanned, so a row scrolled out of view gives null,
        // just as a missing row does.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView n = (TextView) child.findViewById(R.id.fans_name);
            // Children without a fans_name view are skipped. contentEquals compares the name with
            // the view's CharSequence text.
            if (n != null && name.contentEquals(n.getText())) {
                return child;
            }
        }
        return null;
    }

    private static boolean follows(long uid, long target) {
        for (JSONObject r : ApiServer.get().rows("follows")) {
            if (r.getLongValue("uid") == uid && r.getLongValue("target") == target) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void followsAFanBack() throws Exception {
        login(USER_LI);
        // user_id 2 is the logged-in USER_LI, since the follow-back below is stored with uid 2.
        final UserFansActivity a = start(UserFansActivity.class, new Intent().putExtra("user_id", 2));
        final ViewGroup list = (ViewGroup) a.findViewById(R.id.xlist_view_fans);
        waitFor("fans listed", () -> row(list, "王强") != null);
        assertTrue(screenText(a).contains("张伟"));
        final TextView follow = (TextView) row(list, "王强").findViewById(R.id.fans_btn_follow);
        assertEquals(a.getString(R.string.add_favor), follow.getText().toString());
        // Before the click, uid 2 does not follow target 3.
        assertFalse(follows(2, 3));

        follow.performClick();
        waitFor("followed back", () -> follows(2, 3));
        // The row is looked up again because the list may have rebuilt its views after the follow,
        // which would leave the earlier button view stale.
        waitFor("button says so", () -> a.getString(R.string.is_favored).equals(
                ((TextView) row(list, "王强").findViewById(R.id.fans_btn_follow)).getText().toString()));
        // The fan who was not followed back is still listed.
        assertNotNull(row(list, "张伟"));
    }
}
