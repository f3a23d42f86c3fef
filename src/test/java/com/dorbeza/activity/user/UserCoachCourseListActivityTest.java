/*
 * Follows four screens from a gym's my-coach function: the course list, one course's sign-in
 * history, a taken class and the coach's training record of it. At each step the test taps a row
 * or view, follows to the started activity, and checks text loaded from ApiServer.
 */
package com.dorbeza.activity.user;

import android.os.Looper;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.coach.PersonalCoachCourseDetailActivity;
import com.dorbeza.activity.coach.PersonalCoachDetailActivity;
import com.dorbeza.activity.coach.PersonalCourseRecordActivity;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import org.junit.Test;

import java.time.Duration;

import static com.dorbeza.GymCardEntry.GYM_DONGCHENG;
import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.tapFunction;
import static com.dorbeza.GymCardEntry.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 19: my personal-coach courses at a gym, one course's sign-in records, a taken class and the coach's
 * training record of it.
 */
public class UserCoachCourseListActivityTest extends AppTestCase {

    @Test
    public void myCoursesLeadToTheCoachsRecordOfATakenClass() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        tapFunction(card(main, GYM_DONGCHENG), R.mipmap.ic_my_coach);

        final UserCoachCourseListActivity mine = follow(main, UserCoachCourseListActivity.class);
        final XListView courses = (XListView) mine.findViewById(R.id.lv_courses);
        waitFor("my courses", () -> {
            // Each check advances the main looper by 500 ms so that delayed work posted there
            // runs. The list must also be shown, not merely filled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return courses.isShown() && screenText(mine).contains("增肌私教10节");
        });
        String list = screenText(mine);
        // The course row must show the coach's name and both class counts.
        assertTrue(list, list.contains("刘教练") && list.contains("10节") && list.contains("7节"));
        tapItem(courses, 1);

        final PersonalCoachDetailActivity course = follow(mine, PersonalCoachDetailActivity.class);
        final XListView records = (XListView) course.findViewById(R.id.sign_history_list);
        waitFor("the sign-in records", () -> screenText(course).contains("胸背训练"));
        // The course page shows 7 classes still available.
        assertEquals("7节", text(course, R.id.coach_available_class_num));
        // newest first: the booked shoulder class, then the leg class the coach wrote up
        assertTrue(screenText(course).indexOf("肩部训练") < screenText(course).indexOf("腿部训练"));
        // Position 2 opens the leg class, which the newest-first list shows after the booked
        // shoulder class.
        tapItem(records, 2);

        final PersonalCoachCourseDetailActivity taken = follow(course, PersonalCoachCourseDetailActivity.class);
        waitFor("the class", () -> "增肌私教10节".equals(text(taken, R.id.personal_course_detail_name)));
        // The title shows the record string, so a training record exists. The row clicked next is
        // the parent of the arrow view.
        assertEquals(taken.getString(R.string.coach_course_detail_record), text(taken, R.id.personal_course_detail_record_title));
        ((android.view.View) taken.findViewById(R.id.personal_course_detail_record_arrow).getParent()).performClick();

        PersonalCourseRecordActivity record = follow(taken, PersonalCourseRecordActivity.class);
        // The record shows the body parts, the coach's comment and the duration, exactly as
        // stored.
        assertEquals("腿-股四头肌,腘绳肌", text(record, R.id.tv_body));
        assertEquals("深蹲膝盖不要内扣", text(record, R.id.tv_comment));
        assertEquals("15分钟", text(record, R.id.tv_time));
    }
}
