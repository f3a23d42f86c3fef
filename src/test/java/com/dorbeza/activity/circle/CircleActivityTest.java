/*
 * As USER_ZHANG, opens a care-feed post in CircleActivity and waits for its like line, one liker
 * and the no-reply text. A reply is then written in UserCommentActivity, and its result is handed
 * back by hand. The reply must show on screen and sit in the stub server's replies table under
 * message 5. Back then returns RESULT_OK with circle_detail_changed set. An empty reply keeps the
 * comment screen open with a toast, and message id 999 shows the deleted-post text.
 */
package com.dorbeza.activity.circle;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.user.UserCommentActivity;
import com.dorbeza.fragment.circle.CircleFragmentCareTest;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 38: a post from the feed, with who liked it; a reply written in UserCommentActivity is posted and shown. */
public class CircleActivityTest extends AppTestCase {

    @Test
    public void readsAPostAndReplies() throws Exception {
        login(USER_ZHANG);
        MainActivity main = CircleFragmentCareTest.openCare();
        CircleFragmentCareTest.post(main, "阴瑜伽之后").findViewById(R.id.comments_details_tv).performClick();
        Intent open = nextStarted(main);
        assertEquals(CircleActivity.class.getName(), open.getComponent().getClassName());
        final CircleActivity a = start(CircleActivity.class, open);
        final GridView likers = (GridView) a.findViewById(R.id.comments_like_grid_face_pic);
        // All three must hold in one check: the like line, a likers grid with exactly one face,
        // and the no-reply text.
        waitFor("post, likers and replies", () -> screenText(a).contains("1人觉得很赞")
                && likers.getAdapter() != null && likers.getAdapter().getCount() == 1
                && screenText(a).contains(a.getString(R.string.circle_no_reply_yet)));

        a.findViewById(R.id.comments_publish_edit).performClick();
        Intent write = nextStarted(a);
        assertEquals(UserCommentActivity.class.getName(), write.getComponent().getClassName());
        UserCommentActivity c = start(UserCommentActivity.class, write);
        ((EditText) c.findViewById(R.id.et_user_comment)).setText("练得不错");
        c.findViewById(R.id.right_text).performClick();
        assertTrue(c.isFinishing());
        // Robolectric does not deliver the comment screen's result, so it is passed to the post
        // screen by hand, after which the new reply and the one-comment count must appear.
        shadowOf(a).receiveResult(write, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        waitFor("reply shown", () -> screenText(a).contains("练得不错") && screenText(a).contains("1条评论"));
        // Exactly one stored reply has this text and belongs to message 5, the post opened above.
        assertEquals(1, ApiServer.get().store().table("replies").stream()
                .filter(o -> "练得不错".equals(((com.alibaba.fastjson.JSONObject) o).getString("content"))
                        && ((com.alibaba.fastjson.JSONObject) o).getLongValue("msg_id") == 5).count());
        // back to the feed with the change
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("circle_detail_changed", false));
    }

    @Test
    public void emptyReplyIsNotSent() throws Exception {
        login(USER_ZHANG);
        UserCommentActivity c = start(UserCommentActivity.class, null);
        c.findViewById(R.id.right_text).performClick();
        assertTrue(!c.isFinishing());
        assertEquals(c.getString(R.string.user_comment_empty_tip), lastToast());
    }

    @Test
    public void deletedPostShowsThePlaceholder() throws Exception {
        login(USER_ZHANG);
        // Message id 999 opens the screen on a post the stub server does not return, which is
        // shown as the deleted-post placeholder.
        Intent i = new Intent().putExtra("unread_msg_id", 999L);
        final CircleActivity a = start(CircleActivity.class, i);
        waitFor("placeholder", () -> screenText(a).contains(a.getString(R.string.circle_msg_has_deleted)));
    }
}
