/*
 * Checks the message list in three cases. USER_ZHANG, coming from the Me tab, sees only their own
 * messages, newest first. A notification with an empty date is still listed for user 3. After a
 * refresh, a new type-7 message appears, and tapping its row starts nothing. Messages are put
 * straight into the stub server's notifications table before login or before the refresh.
 */
package com.dorbeza.activity.circle;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 42: the Me tab's message button lists the user's system messages, newest first. */
public class MessageActivityTest extends AppTestCase {

    @Test
    public void systemMessagesOfTheUser() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        main.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_USER);
        settle(200);
        main.findViewById(R.id.iv_title_right_system_msg).performClick();
        Intent open = nextStarted(main);
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        final MessageActivity a = start(MessageActivity.class, open);
        waitFor("messages", () -> screenText(a).contains("会员卡即将到期"));
        String shown = screenText(a);
        // Newest first means 预约成功 comes before 会员卡即将到期 in the screen text.
        assertTrue(shown, shown.indexOf("预约成功") < shown.indexOf("会员卡即将到期"));
        // another user's message is not listed
        assertFalse(shown, shown.contains("哈他瑜伽"));
    }

    @Test
    public void aMessageWithoutDateIsListed() throws Exception {
        // Added before login, so the first load for user 3 includes a row whose date and text
        // fields are all empty.
        ApiServer.get().store().table("notifications").add(JSON.parseObject("{\"id\":9,\"uid\":3,\"type\":2,"
                + "\"title\":\"课程已取消\",\"pre_desc\":\"\",\"text\":\"\",\"remark\":\"\",\"date\":\"\",\"course_id\":0}"));
        login(USER_WANG);
        final MessageActivity a = start(MessageActivity.class, null);
        waitFor("the undated message", () -> screenText(a).contains("课程已取消"));
    }

    @Test
    public void aMessageOfAnotherTypeShowsItsOwnText() throws Exception {
        login(USER_LI);
        final MessageActivity a = start(MessageActivity.class, null);
        waitFor("the sign-in message", () -> screenText(a).contains("签到成功"));
        // a newer message of a type without a detail block, drawn into the sign-in message's row
        ApiServer.get().store().table("notifications").add(JSON.parseObject("{\"id\":9,\"uid\":2,\"type\":7,"
                + "\"title\":\"新功能上线\",\"pre_desc\":\"\",\"text\":\"\",\"remark\":\"\",\"date\":\""
                + LocalDate.now() + " 00:00:00\",\"course_id\":0}"));
        // The list is reloaded by hand so that the message added after the first load is fetched.
        a.onRefresh();
        waitFor("the new message", () -> screenText(a).contains("新功能上线"));
        // The first row after the header views is the newest message; tapping its background must
        // start no activity.
        a.mListView.getChildAt(a.mListView.getHeaderViewsCount()).findViewById(R.id.layout_bg).performClick();
        assertNull(nextStarted(a));
    }
}
