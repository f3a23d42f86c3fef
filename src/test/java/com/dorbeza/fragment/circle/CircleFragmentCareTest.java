/*
 * Opens MainActivity on its circle tab, switches to the Care page and works with the posts in
 * lv_circle_care, checking both the screen and the stub server's store. Posts are found by walking
 * the view tree for a CircleView whose text contains a phrase, so no test depends on list
 * positions. The like, delete and report tests go through each post's own controls, then wait on
 * both the server rows and the redrawn rows. A last test covers the logged-out page.
 */
package com.dorbeza.fragment.circle;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.view.CircleView;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 36: the circle tab's Care page shows the posts of the user and of the people followed; like and delete. */
public class CircleFragmentCareTest extends AppTestCase {

    /** The circle tab on its Care page, with the feed loaded. */
    public static MainActivity openCare() throws Exception {
        // The preference is saved before MainActivity starts, so anything the app reads from this
        // key at start-up already sees true.
        IOUtils.savePreferenceValue("has_show_guide_circle_camera_since_v_2_5", "true");
        final MainActivity a = start(MainActivity.class, null);
        a.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_CIRCLE);
        // The tab switch gets 200 ms to run before the Care title is tapped.
        settle(200);
        a.findViewById(R.id.tv_care_title).performClick();
        // openCare returns only once a known post is shown, so callers can look posts up at once.
        waitFor("feed", () -> post(a, "阴瑜伽之后") != null);
        return a;
    }

    /** The shown post whose text contains this, or null. */
    public static CircleView post(MainActivity a, String text) {
        return find(a.findViewById(R.id.lv_circle_care), text);
    }

    /**
     * Depth-first search in child order: the first CircleView whose whole text contains the phrase
     * wins and ends the walk. Text in views outside any CircleView is never matched.
     */
    private static CircleView find(View v, String text) {
        if (v instanceof CircleView && screenText(v).contains(text)) {
            return (CircleView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CircleView c = find(((ViewGroup) v).getChildAt(i), text);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    @Test
    public void feedShowsFollowedPostsAndALikeIsSaved() throws Exception {
        login(USER_ZHANG);
        final MainActivity a = openCare();
        String feed = screenText(a.findViewById(R.id.lv_circle_care));
        // 李娜 and 张伟 (himself) newest first; 李娜 is followed
        assertTrue(feed, feed.indexOf("李娜") < feed.indexOf("新的一周，继续加油"));
        CircleView own = post(a, "新的一周，继续加油");
        own.findViewById(R.id.comments_like_layout).performClick();
        // liked(4, 1) looks in the stub store for a like row for post 4 by user 1, the logged-in
        // user.
        waitFor("like saved", () -> liked(4, 1));
        // The like count is the text of comments_like_img, which must read 1 after one like.
        assertEquals("1", text(own, R.id.comments_like_img));
    }

    @Test
    public void ownPostIsDeletedFromTheMoreMenu() throws Exception {
        login(USER_ZHANG);
        final MainActivity a = openCare();
        post(a, "新的一周，继续加油").findViewById(R.id.comments_more_layout).performClick();
        // getLatestDialog returns the dialog the more tap just opened; for an own post, its action
        // reads the delete label.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("删除", text(d.getWindow().getDecorView(), R.id.ui_circle_delete));
        d.findViewById(R.id.ui_circle_delete).performClick();
        // All three must hold together: the server row for post 4 is gone, the reloaded feed shows
        // the other post again, and the deleted one is no longer found.
        waitFor("post deleted and feed reloaded", () -> ApiServer.get().store().find("posts", "msg_id", 4) == null
                && post(a, "阴瑜伽之后") != null && post(a, "新的一周，继续加油") == null);
        assertTrue(lastToast(), lastToast().contains("删除"));
    }

    @Test
    public void othersPostOffersReportNotDelete() throws Exception {
        login(USER_ZHANG);
        final MainActivity a = openCare();
        post(a, "阴瑜伽之后").findViewById(R.id.comments_more_layout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The same view id, ui_circle_delete, carries the report label when the post is someone
        // else's.
        assertEquals(a.getString(R.string.circle_report), text(d.getWindow().getDecorView(), R.id.ui_circle_delete));
        d.findViewById(R.id.ui_circle_delete).performClick();
        // answered 300 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(a.getString(R.string.circle_report_succ), lastToast());
        // Reporting leaves post 5 in the store.
        assertTrue(ApiServer.get().store().find("posts", "msg_id", 5) != null);
    }

    @Test
    public void loggedOutCarePageAsksToLogIn() throws Exception {
        // No login comes first, so the page opens logged out.
        final MainActivity a = openCareLoggedOut();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_fragment_circle_log_out).getVisibility());
        a.findViewById(R.id.tv_login).performClick();
        assertEquals("com.dorbeza.activity.PhoneConfirmActivity", nextStarted(a).getComponent().getClassName());
    }

    /**
     * Unlike openCare, this waits a fixed 200 ms after the tap instead of waiting for a post.
     */
    private static MainActivity openCareLoggedOut() {
        IOUtils.savePreferenceValue("has_show_guide_circle_camera_since_v_2_5", "true");
        MainActivity a = start(MainActivity.class, null);
        a.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_CIRCLE);
        a.findViewById(R.id.tv_care_title).performClick();
        settle(200);
        return a;
    }

    static boolean liked(long msgId, long uid) {
        // Holding the store's monitor during the scan means no code that also synchronizes on the
        // store can change post_likes in the middle of it.
        synchronized (ApiServer.get().store()) {
            return ApiServer.get().store().table("post_likes").stream().anyMatch(o -> {
                com.alibaba.fastjson.JSONObject r = (com.alibaba.fastjson.JSONObject) o;
                // getLongValue reads a missing field as 0, so a row that lacks msg_id or uid never
                // matches a non-zero id.
                return r.getLongValue("msg_id") == msgId && r.getLongValue("uid") == uid;
            });
        }
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        // Null comes back when the id is absent or the view is not a TextView, so assertEquals
        // against it fails instead of throwing.
        return v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString() : null;
    }
}
