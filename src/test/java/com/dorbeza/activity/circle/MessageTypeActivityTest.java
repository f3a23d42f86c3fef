package com.dorbeza.activity.circle;

import android.content.Intent;
import android.widget.ListView;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 41: the circle tab's message button lists who liked, replied to and followed the user; a reply opens its post. */
public class MessageTypeActivityTest extends AppTestCase {

    @Test
    public void noticesListedAndAReplyOpensItsPost() throws Exception {
        login(USER_ZHANG);
        IOUtils.savePreferenceValue("has_show_guide_circle_camera_since_v_2_5", "true");
        MainActivity main = start(MainActivity.class, null);
        main.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_CIRCLE);
        settle(200);
        main.findViewById(R.id.left_layout).performClick();
        Intent open = nextStarted(main);
        assertEquals(MessageTypeActivity.class.getName(), open.getComponent().getClassName());
        final MessageTypeActivity a = start(MessageTypeActivity.class, open);
        final ListView list = (ListView) a.findViewById(R.id.lv_message_type);
        waitFor("notices", () -> screenText(a).contains("好厉害！"));
        // what was shown is read now
        assertTrue(ApiServer.get().store().user(1).getJSONArray("read_notices").size() > 0);
        // the reply row opens the post with the reply box aimed at the replier
        int row = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screenText(list.getChildAt(i)).contains("好厉害！")) {
                row = i;
            }
        }
        list.performItemClick(list.getChildAt(row), row + list.getFirstVisiblePosition(), 0);
        Intent post = nextStarted(a);
        assertEquals(CircleActivity.class.getName(), post.getComponent().getClassName());
        assertTrue(post.getBooleanExtra("from_reply", false));
        assertTrue(post.getLongExtra("unread_msg_id", -1) > 0);
    }
}
