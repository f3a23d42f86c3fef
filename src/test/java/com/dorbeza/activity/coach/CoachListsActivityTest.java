/*
 * Follows job 18 from the home screen. The Dongcheng gym card's coach icon opens the coach list,
 * its first grid item opens a coach page with one plan, and that plan's page leads both to a
 * course description and to buying. Confirming the buy dialog creates a trade order on the stub
 * server, which coachOrders picks out by user and item type. The order keeps status 0, and the
 * plan screen stays open with no success message.
 */
package com.dorbeza.activity.coach;

import android.app.Dialog;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.PhotoViewPagerActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.view.LineGridView;
import com.dorbeza.view.MerchantCardView;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.dorbeza.GymCardEntry.GYM_DONGCHENG;
import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 18: from the gym card's coaches, a coach's page and one of the coach's plans; buying it makes an
 * unpaid order on the server (the payment stand-ins answer unpaid) and no purchase is confirmed.
 */
public class CoachListsActivityTest extends AppTestCase {

    @Test
    public void aCoachsPlanIsOrderedButStaysUnpaid() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        final MerchantCardView gym = card(main, GYM_DONGCHENG);
        // The icon is clicked only once its coach container is shown.
        waitFor("the gym's coaches", () -> gym.findViewById(R.id.layout_gym_coach_container).isShown());
        gym.findViewById(R.id.iv_gym_coach_icon).performClick();

        CoachListsActivity list = follow(main, CoachListsActivity.class);
        waitFor("the coach list", () -> screenText(list).contains("周教练"));
        // Position 0 opens 刘教练's page; waiting for 周教练 only confirms that the list has loaded.
        tapItem((LineGridView) list.findViewById(R.id.coatch_grid), 0);

        final CoachDetailActivity coach = follow(list, CoachDetailActivity.class);
        final LinearLayout plans = (LinearLayout) coach.findViewById(R.id.tv_coach_plan_item_layout);
        // Exactly one child, the coach's single plan.
        waitFor("the coach's plans", () -> plans.getChildCount() == 1);
        String page = screenText(coach);
        assertTrue(page, page.contains("刘教练") && page.contains("增肌私教10节") && page.contains("¥3000"));
        coach.findViewById(R.id.coach_avatar).performClick();
        PhotoViewPagerActivity photo = follow(coach, PhotoViewPagerActivity.class);
        // The avatar opens the photo viewer with the coach's picture as the first photo.
        assertTrue(photo.getIntent().getStringArrayListExtra(PhotoViewPagerActivity.EXTRA_TOTAL_PHOTOS).get(0).endsWith("coach-1.png"));
        plans.getChildAt(0).performClick();

        final CoachPlanActivity plan = follow(coach, CoachPlanActivity.class);
        // text() can be null before the plan loads, so it is checked before contains.
        waitFor("the plan", () -> text(plan, R.id.tv_total_price) != null && text(plan, R.id.tv_total_price).contains("3000"));
        assertEquals("10节", text(plan, R.id.tv_course_num));
        // The price and pay row opens the course description screen.
        plan.findViewById(R.id.rl_course_and_pay_info).performClick();
        CoachPersonalCourseDescActivity desc = follow(plan, CoachPersonalCourseDescActivity.class);
        assertEquals("购买→预约→上课签到", text(desc, R.id.tv_course_exchange_desc));

        plan.findViewById(R.id.tv_buy_now).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        // The confirm dialog shows the same price before anything is ordered.
        assertTrue(dialogText(), dialogText().contains("3000"));
        pay.findViewById(R.id.dialog_positive).performClick();
        waitFor("the order", () -> !coachOrders().isEmpty());
        // A short settle after the order appears gives any later response time to show a success
        // dialog, if one were coming.
        settle(300);
        JSONObject order = coachOrders().get(0);
        // The fee is stored in hundredths of a yuan: ¥3000 × 100 = 300000.
        assertEquals(300000, order.getIntValue("total_fee"));
        // Status 0 and no success dialog together make up the unpaid outcome this test expects.
        assertEquals(0, order.getIntValue("status"));
        assertFalse("no purchase is confirmed while unpaid", dialogText().contains("购买成功"));
        assertFalse(plan.isFinishing());
    }

    private static List<JSONObject> coachOrders() {
        List<JSONObject> rows = ApiServer.get().rows("trade_orders");
        // Keeps only user 1's coach_plan orders, removing the other rows from the returned list in
        // place.
        rows.removeIf(r -> r.getLongValue("uid") != 1 || !"coach_plan".equals(r.getString("item_type")));
        return rows;
    }
}
