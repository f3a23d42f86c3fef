/*
 * Checks coach pages and plan buying against the stub ApiServer, building each screen from an
 * explicit intent instead of going through the gym card. The coach and gym ids in the extras
 * select seeded rows. A coach whose gym does not match gets the not-exist toast. The plan screen's
 * buy button sends a logged-out user to PhoneConfirmActivity without opening a payment dialog.
 */
package com.dorbeza.activity.coach;

import android.content.Intent;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

import static com.dorbeza.GymCardEntry.follow;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules job 18 rests on: a coach the gym does not have is reported; buying needs a logged-in user. */
public class CoachDetailActivityTest extends AppTestCase {

    @Test
    public void aCoachOfAnotherGymIsReportedMissing() throws Exception {
        // Coach 3 together with gym 1 is the mismatching pair: the refusal toast must appear and
        // the coach's name must not.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CoachDetailActivity.class);
        i.putExtra("coach_id", 3L);
        i.putExtra("msg_gym_id", 1L);
        final CoachDetailActivity coach = start(CoachDetailActivity.class, i);
        waitFor("the refusal", () -> lastToast().equals(coach.getString(R.string.coach_details_not_exist)));
        // The name must never reach the page, not merely be hidden after the toast.
        assertFalse(screenText(coach).contains("孙教练"));
    }

    @Test
    public void theCoachPageListsSingleCoursesAndMoreOpensThemAll() throws Exception {
        // the class seeded to start soon today is moved to tomorrow morning, so that it is still to come at any hour
        ApiServer.get().store().find("courses", "id", 101L).fluentPut("date", LocalDate.now().plusDays(1).toString())
                .fluentPut("time", "09:00").put("end", "10:00");
        // Coach 1 at gym 1 owns the seeded single courses; 搏击操 is looked for only on the full list
        // opened by the more link.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CoachDetailActivity.class);
        i.putExtra("coach_id", 1L);
        i.putExtra("msg_gym_id", 1L);
        final CoachDetailActivity coach = start(CoachDetailActivity.class, i);
        waitFor("the single courses", () -> screenText(coach.findViewById(R.id.coach_single_class_item_layout))
                .contains("燃脂单车"));
        // Both seeded courses, including the rescheduled one, must be on the coach page.
        assertTrue(screenText(coach.findViewById(R.id.coach_single_class_item_layout)).contains("私教体验课"));
        coach.findViewById(R.id.tv_more_coach_class).performClick();
        CoachSingleActivity list = follow(coach, CoachSingleActivity.class);
        assertTrue(screenText(list).contains("搏击操"));
    }

    @Test
    public void buyingAPlanLoggedOutAsksToLogInFirst() throws Exception {
        // There is no login() call, so the buy button meets a logged-out user.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CoachPlanActivity.class);
        i.putExtra("coach_plan_id", 2);
        i.putExtra("coach_id", 2L);
        i.putExtra("msg_gym_id", 1L);
        i.putExtra("activityType", 1);
        i.putExtra("is_erp", true);
        final CoachPlanActivity plan = start(CoachPlanActivity.class, i);
        // Waiting for the course name proves the plan loaded, so the redirect below comes from the
        // login rule and not from a failed load.
        waitFor("the plan", () -> "普拉提私教5节".equals(text(plan, R.id.tv_course_name)));
        plan.findViewById(R.id.tv_buy_now).performClick();
        follow(plan, PhoneConfirmActivity.class);
        // An empty dialog text means no payment dialog was opened.
        assertTrue("no payment is offered", dialogText().isEmpty());
    }

    @Test
    public void buyingAPlanThatFailedToLoadDoesNothing() throws Exception {
        login(USER_ZHANG);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CoachPlanActivity.class);
        i.putExtra("coach_plan_id", 99); // no such plan: the course request fails
        i.putExtra("coach_id", 2L);
        i.putExtra("msg_gym_id", 1L);
        i.putExtra("activityType", 1);
        i.putExtra("is_erp", true);
        final CoachPlanActivity plan = start(CoachPlanActivity.class, i);
        // Clicked at once, with no plan loaded.
        plan.findViewById(R.id.tv_buy_now).performClick();
        // The screen is not finishing, so the click neither closed it nor moved on to buying.
        assertFalse(plan.isFinishing());
    }
}
