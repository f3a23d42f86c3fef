/*
 * Opens personal-coach order 501 at gym 1 through a page parameter object and checks its sign-in
 * record list, an XListView whose count includes one header row and one footer row. Clicks at
 * positions 1 to 3 must each start PersonalCoachCourseDetailActivity with that record's
 * arrangement id, while the footer position starts nothing. Another user opening the same order
 * gets the server's refusal as a toast. Extra seeded arrangements show paging: the first page
 * holds ten records, and onLoadMore adds the eleventh.
 */
package com.dorbeza.activity.coach;

import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.dorbeza.AppTestCase;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 19: every sign-in record of a course opens its class, the list's footer does not; a rule it rests
 * on: another user's personal-coach course is not shown, with the server's message.
 */
public class PersonalCoachDetailActivityTest extends AppTestCase {

    @Test
    public void everyRecordOpensItsClass() throws Exception {
        login(USER_ZHANG);
        final PersonalCoachDetailActivity course = openCourse501();
        final XListView records = (XListView) course.findViewById(R.id.sign_history_list);
        waitFor("the sign-in records", () -> screenText(course).contains("胸背训练"));
        // one header (position 0), the three records, one footer
        assertEquals(5, records.getCount());
        // Expected arrangement ids by position: position 1 is 9003 and position 3 is 9001.
        long[] classes = {9003, 9002, 9001};
        for (int pos = 1; pos <= 3; pos++) {
            // Clicks by position with a null view, passing the id that the list reports for that
            // position.
            records.performItemClick(null, pos, records.getItemIdAtPosition(pos));
            // getNextStartedActivity removes the intent, so each round sees only its own click and
            // the footer check starts from an empty queue.
            Intent next = shadowOf(course).getNextStartedActivity();
            assertNotNull("record " + pos + " opens nothing", next);
            assertEquals(PersonalCoachCourseDetailActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(classes[pos - 1], ((PersonalCoachCourseDetailActivity.PersonalCoachCourseDetailParam)
                    next.getSerializableExtra(BasePageParam.PARAM_KEY)).arrangementId);
        }
        // Position 4 is the footer, since the header is 0 and the records are 1 to 3.
        records.performItemClick(null, 4, records.getItemIdAtPosition(4));
        assertNull(shadowOf(course).getNextStartedActivity());
    }

    @Test
    public void anotherUsersCourseIsRefused() throws Exception {
        // USER_LI does not own order 501.
        login(USER_LI);
        final PersonalCoachDetailActivity course = openCourse501();
        waitFor("the refusal", () -> {
            Toast t = ShadowToast.getLatestToast();
            // A toast whose view is not a TextView is skipped, because only text can be matched.
            return t != null && t.getView() instanceof TextView
                    && ((TextView) t.getView()).getText().toString().contains("不存在的私教订单");
        });
        // The message argument prints the page if the coach's name leaked onto it.
        assertFalse(screenText(course), screenText(course).contains("刘教练"));
        assertFalse(screenText(course).contains("胸背训练"));
    }

    /** More sign-ins than a page: loading more adds the older ones. */
    @Test
    public void loadingMoreAddsTheOlderRecords() throws Exception {
        // eight older sign-ins: eleven records, one more than a page
        for (int n = 1; n <= 8; n++) {
            // n from 1 to 8 gives ids 9101 to 9108 and insert times 2000-01-11 to 2000-01-18, all
            // on order 501 for uid 1.
            ApiServer.get().store().table("coach_arrangements").add(JSON.parseObject("{\"id\":" + (9100 + n)
                    + ",\"order_id\":501,\"uid\":1,\"gid\":1,\"coach_id\":1,\"insert_time\":\"2000-01-1" + n
                    + " 10:00:00\",\"desc\":\"旧课\",\"status\":1,\"progress\":1,\"item_type\":1}"));
        }
        // Seeding comes before login and opening, so the first request already sees all eleven
        // records.
        login(USER_ZHANG);
        final PersonalCoachDetailActivity course = openCourse501();
        final XListView records = (XListView) course.findViewById(R.id.sign_history_list);
        // one header, ten records, one footer
        waitFor("the first page", () -> records.getCount() == 12);
        // Calls the list callback directly instead of scrolling down to the footer.
        course.onLoadMore();
        // 12 + 1 = 13: the eleventh record arrives with the second page.
        waitFor("the next page", () -> records.getCount() == 13);
    }

    /** 张伟's 增肌私教10节 at 东城 (order 501), opened by its page parameter. */
    private PersonalCoachDetailActivity openCourse501() throws Exception {
        // The activity takes its gym and order from this one object under PARAM_KEY, not from
        // separate extras.
        PersonalCoachDetailActivity.PersonalCoachDetailParam p = new PersonalCoachDetailActivity.PersonalCoachDetailParam();
        p.gymId = 1;
        p.orderID = 501;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PersonalCoachDetailActivity.class);
        i.putExtra(BasePageParam.PARAM_KEY, p);
        return start(PersonalCoachDetailActivity.class, i);
    }
}
