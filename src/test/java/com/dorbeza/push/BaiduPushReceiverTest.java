/*
 * Drives the app's push handling through PushManager's delivery calls and checks what it does.
 * startWork makes the app register the device in the server's push_devices table. A tapped
 * notification payload opens MessageActivity with a jump code, and MainActivity started with that
 * jump code goes on to MessageActivity. Like pushes post nothing once the like switch has been
 * clicked, while comment pushes still show. A message that arrives while MessageTypeActivity is on
 * top still posts a notification that reopens that screen. Results are read from server rows, from
 * the shadows of the application and the NotificationManager, and from started intents.
 */
package com.dorbeza.push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushManager;
import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.PushSettingActivity;
import com.dorbeza.activity.circle.MessageActivity;
import com.dorbeza.activity.circle.MessageTypeActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 54: push messages through the Baidu push stand-in; the device registration. */
public class BaiduPushReceiverTest extends AppTestCase {

    /**
     * Payload of a tapped notification with type 0 and msg_type 0, which the test expects to open
     * MessageActivity with jump code 0.
     */
    private static final String SYSTEM_MESSAGE = "{\"type\":0,\"msg_type\":0}";

    @Test
    public void registersTheDeviceWithTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushManager.startWork(app, 0, "YOUR_BAIDU_PUSH_API_KEY");
        // Registration reaches the server asynchronously, so the test polls until push_devices has
        // a row instead of reading it at once.
        waitFor("device registered", () -> !ApiServer.get().rows("push_devices").isEmpty());
        JSONObject device = ApiServer.get().rows("push_devices").get(0);
        assertTrue(device.getString("token").startsWith("channel-"));
        assertEquals("Android", device.getString("platform"));
    }

    @Test
    public void aTappedSystemMessageOpensTheMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        login(USER_ZHANG);
        start(PushSettingActivity.class, null); // the app is running
        // Clears whatever starting PushSettingActivity queued, so the next started activity is the
        // one opened by the tap.
        shadowOf(app).clearNextStartedActivities();
        PushManager.deliverNotificationClick(app, "系统消息", "您有一条新消息", SYSTEM_MESSAGE);
        settle(100);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        // The default of -1 keeps a missing extra apart from the expected value 0.
        assertEquals(0, open.getIntExtra("need_jump_other_activities", -1));
    }

    @Test
    public void mainActivityFollowsTheJumpCodeOfAPush() throws Exception {
        login(USER_ZHANG);
        // what the receiver starts when the app is not running
        Intent cold = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("need_jump_other_activities", 0);
        MainActivity a = start(MainActivity.class, cold);
        Intent next;
        // MainActivity may start other screens first. The loop drains its started intents until
        // MessageActivity appears or they run out; if they run out, next ends as null and the
        // assertion fails.
        do {
            next = nextStarted(a);
        } while (next != null && !MessageActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull("MessageActivity opened", next);
    }

    @Test
    public void likeMessagesFollowThePushSwitch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        PushSettingActivity p = start(PushSettingActivity.class, null);
        // One click on the like switch; the two deliveries below check its effect.
        p.findViewById(R.id.like_push_state).performClick();

        PushManager.deliverMessage(app, "{\"title\":\"新的赞\",\"description\":\"李娜赞了你\",\"custom_content\":{\"feed_type\":1}}", null);
        settle(100);
        // feed_type 1 is the like message, and with the switch clicked it must post nothing.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        PushManager.deliverMessage(app, "{\"title\":\"新的评论\",\"description\":\"李娜评论了你\",\"custom_content\":{\"feed_type\":2}}", null);
        settle(100);
        List<android.app.Notification> shown = shadowOf(nm).getAllNotifications();
        // feed_type 2, a comment, does not follow that switch, so exactly one notification shows.
        assertEquals(1, shown.size());
        assertEquals("新的评论", shadowOf(shown.get(0)).getContentTitle().toString());
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void aMessageWhileTheNoticesAreOpenStillNotifies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        login(USER_ZHANG);
        start(MessageTypeActivity.class, null); // the notices screen is on top
        PushManager.deliverMessage(app, "{\"title\":\"新的评论\",\"description\":\"李娜评论了你\"}", null);
        settle(100);
        List<android.app.Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification's PendingIntent keeps the intent it will send, and that saved intent
        // shows the tap returns to the notices screen.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MessageTypeActivity.class.getName(), open.getComponent().getClassName());
    }
}
