/*
 * Drives the circle tab's posting flow under Robolectric. A PNG is written to a temporary folder
 * named by a system property so that the photo picker lists it. The tab's camera button starts
 * MessagePostEmptyActivity, which starts the picker, and each screen's result is handed back by
 * hand with receiveResult so the chain can go on. Outcomes are checked on the ApiServer posts
 * table and on CardMessagePostManager's queue of unsent messages: the queue is empty once a post
 * has gone up and keeps one entry when the post was refused. The gallery property is process-wide,
 * so clearGallery removes it after each test.
 */
package com.dorbeza.activity.circle;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.manager.CardMessagePostManager;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.photopicker.PhotoPickerActivity;
import com.dorbeza.xx.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 40: the circle tab's camera opens the post screen and the gallery; the post and its photo go up in the
 * background; an empty post is refused; a post that fails stays as a draft; a user without a nickname names
 * himself first.
 */
public class MessagePostEmptyActivityTest extends AppTestCase {

    /**
     * Runs after each test, so a later test's picker never sees the previous test's temporary
     * folder.
     */
    @After
    public void clearGallery() {
        System.clearProperty(PhotoPickerActivity.GALLERY_PROPERTY);
    }

    private static MainActivity circleTab() {
        // Saved before MainActivity starts, so the guide keyed by this preference already counts
        // as shown when the tab opens.
        IOUtils.savePreferenceValue("has_show_guide_circle_camera_since_v_2_5", "true");
        MainActivity a = start(MainActivity.class, null);
        a.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_CIRCLE);
        // Gives the tab switch 200 ms to settle before callers click its title buttons.
        settle(200);
        return a;
    }

    /** A small PNG in a gallery folder that the picker's setting names. */
    private static File gallery() throws Exception {
        // nanoTime gives a new folder on each call, so photos from an earlier test never add a
        // cell to the grid that post() expects to hold exactly two.
        File dir = new File(System.getProperty("java.io.tmpdir"), "circle-gallery-" + System.nanoTime());
        dir.mkdirs();
        File png = new File(dir, "gym.png");
        // An 8x8 bitmap is enough for a real, decodable PNG; the quality of 100 does not matter
        // for the lossless PNG format.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The property is set only after the file is written, so the picker reads a folder that
        // already holds the photo.
        System.setProperty(PhotoPickerActivity.GALLERY_PROPERTY, dir.getPath());
        return png;
    }

    /** Camera, pick the gallery's photo, write the text and publish; the post screen's result goes back to MainActivity. */
    private static void post(MainActivity main, String content) {
        // For a user who has a nickname, the camera button starts the post screen directly; the
        // last test covers the nickname dialog instead.
        main.findViewById(R.id.right_btn).performClick();
        // Robolectric does not launch the activities that are started, so each screen is built
        // from the intent its predecessor queued.
        Intent postIntent = nextStarted(main);
        assertEquals(MessagePostEmptyActivity.class.getName(), postIntent.getComponent().getClassName());
        MessagePostEmptyActivity post = start(MessagePostEmptyActivity.class, postIntent);
        // The post screen starts the picker on its own when created, so the intent is already
        // queued without any click.
        Intent pickIntent = nextStarted(post);
        assertEquals(PhotoPickerActivity.class.getName(), pickIntent.getComponent().getClassName());
        PhotoPickerActivity picker = start(PhotoPickerActivity.class, pickIntent);
        GridView grid = (GridView) picker.findViewById(R.id.gv_photo_picker);
        // the camera cell, then the gallery's one photo
        assertEquals(2, grid.getAdapter().getCount());
        // Child 0 is the camera cell and child 1 is the photo.
        grid.getChildAt(1).performClick();
        picker.findViewById(R.id.right_text).performClick();
        // Feeds the picker's result code and data back to the post screen under the same request
        // intent, as the system would on return.
        shadowOf(post).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((EditText) post.findViewById(R.id.et_message_post_content)).setText(content);
        post.findViewById(R.id.right_text).performClick();
        // The screen finishes right after publishing, so the upload has to continue in the
        // background.
        assertTrue(post.isFinishing());
        // Passing the post screen's result to MainActivity lets it turn to the Care page that the
        // first test checks.
        shadowOf(main).receiveResult(postIntent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
    }

    /**
     * Returns the first posts row whose content matches exactly, or null; the table is read under
     * the store's monitor because the upload runs in the background.
     */
    private static JSONObject serverPost(String content) {
        synchronized (ApiServer.get().store()) {
            for (Object o : ApiServer.get().store().table("posts")) {
                if (content.equals(((JSONObject) o).getString("content"))) {
                    return (JSONObject) o;
                }
            }
        }
        return null;
    }

    @Test
    public void postsAPhotoFromTheGallery() throws Exception {
        gallery();
        login(USER_ZHANG);
        final MainActivity main = circleTab();
        post(main, "第一次发图 #燃脂#");
        // Waits for both the server row and an empty unsent queue, so the assertions below see a
        // finished upload.
        waitFor("post online", () -> serverPost("第一次发图 #燃脂#") != null
                && CardMessagePostManager.getInstance().getUnPostMsgs().isEmpty());
        JSONObject p = serverPost("第一次发图 #燃脂#");
        // Exactly one image: the single photo picked from the gallery.
        assertEquals(1, p.getJSONArray("images").size());
        assertEquals(2, p.getIntValue("msg_type"));
        // the tab turns to Care, which shows the new post
        waitFor("care page shows it", () -> screenText(main.findViewById(R.id.lv_circle_care)).contains("第一次发图"));
    }

    @Test
    public void emptyPostIsRefused() throws Exception {
        login(USER_ZHANG);
        // Started directly with msy_type 2, with no picked photo and no text, so there is nothing
        // to send.
        MessagePostEmptyActivity post = start(MessagePostEmptyActivity.class, new Intent().putExtra("msy_type", 2));
        post.findViewById(R.id.right_text).performClick();
        // A refused post leaves the screen open, shows the empty tip and queues nothing.
        assertFalse(post.isFinishing());
        assertEquals(post.getString(R.string.message_post_empty_tip), lastToast());
        assertTrue(CardMessagePostManager.getInstance().getUnPostMsgs().isEmpty());
    }

    @Test
    public void failedPostStaysAsADraft() throws Exception {
        gallery();
        login(USER_ZHANG);
        final MainActivity main = circleTab();
        // Opens the Care page first, because the draft tip checked below is shown there.
        main.findViewById(R.id.tv_care_title).performClick();
        // the session is gone on the server, so the post is refused
        ApiServer.get().reset();
        post(main, "发不出去的动态");
        // The failure toast comes only after the background request has failed.
        waitFor("post failed", () -> lastToast().equals(main.getString(R.string.post_msg_fail)));
        assertEquals(null, serverPost("发不出去的动态"));
        // The failed post stays in the unsent queue as the only draft.
        assertEquals(1, CardMessagePostManager.getInstance().getUnPostMsgs().size());
        // the Care page tells of it and leads to the drafts
        final View tip = main.findViewById(R.id.tv_post_circle_fail_tip);
        // it shows 2 s after the failure is told
        waitFor("draft tip", () -> {
            // Advancing the main looper 500 ms on each poll lets the delayed tip appear without
            // waiting two real seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return tip.getVisibility() == View.VISIBLE;
        });
        tip.performClick();
        Intent drafts = nextStarted(main);
        assertEquals(CircleDraftsActivity.class.getName(), drafts.getComponent().getClassName());
        CircleDraftsActivity d = start(CircleDraftsActivity.class, drafts);
        // The message argument prints the drafts screen's text if the draft is missing.
        assertTrue(screenText(d), screenText(d).contains("发不出去的动态"));
        // and the post screen offers the draft again
        MessagePostEmptyActivity again = start(MessagePostEmptyActivity.class, new Intent().putExtra("msy_type", 2));
        assertEquals("发不出去的动态", ((EditText) again.findViewById(R.id.et_message_post_content)).getText().toString());
    }

    @Test
    public void userWithoutNicknameNamesHimselfFirst() throws Exception {
        // This phone number's user has no nickname, so the camera button asks for one first.
        login("13900000009");
        final MainActivity main = circleTab();
        main.findViewById(R.id.right_btn).performClick();
        // The nickname prompt is the latest dialog shown, and its et_input field takes the name.
        android.app.Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.et_input)).setText("新朋友");
        dlg.findViewById(R.id.dialog_button_positive).performClick();
        // Reads the users row on the server, so the name has to have been saved there and not only
        // on the device.
        waitFor("nickname saved", () -> "新朋友".equals(ApiServer.get().store().find("users", "phone", "13900000009")
                .getString("nickname")));
        waitFor("post screen", () -> {
            // peekNextStartedActivity leaves the intent in the queue, so polling does not consume
            // it.
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && MessagePostEmptyActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }
}
