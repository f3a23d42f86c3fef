/*
 * Activates a gym card by two routes: from the home card's reminder, following each started
 * activity in turn, or directly through activePage, which starts JumpCenterActivity with a
 * JumpPageParam. Each hop waits until the current page finishes and then starts the class named by
 * its next started intent. The first test ends by checking on the server that card 1002 now has
 * status 1; the second checks that a cancelled face sign-in leaves the verify page unchanged and
 * starts nothing.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorbeza.AppTestCase;
import com.dorbeza.LooperClock;
import com.dorbeza.activity.user.UserActiveCardActivity;
import com.dorbeza.activity.user.UserActiveSuccessActivity;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.view.MerchantCardView;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.dorbeza.GymCardEntry.GYM_DONGCHENG;
import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 14: activate an unactivated gym card, as the gym card's "activate" reminder opens it (JumpCenterActivity,
 * jumpType 1). The face sign-in stand-in answers cancelled.
 */
public class JumpCenterActivityTest extends AppTestCase {

    /**
     * jumpType 1 makes JumpCenterActivity forward to the activation page and finish; the forwarded
     * intent is checked and then started.
     */
    private static UserActiveCardActivity activePage(long gym) throws Exception {
        JumpCenterActivity.JumpPageParam p = new JumpCenterActivity.JumpPageParam();
        p.gymId = gym;
        p.jumpType = 1;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), JumpCenterActivity.class);
        i.putExtra(BasePageParam.PARAM_KEY, p);
        JumpCenterActivity j = start(JumpCenterActivity.class, i);
        // Each poll succeeds only when tick() returns true and the jump page is finishing, which
        // it does once it has forwarded.
        waitFor("the activation page", () -> LooperClock.tick() && j.isFinishing());
        Intent next = nextStarted(j);
        assertEquals(UserActiveCardActivity.class.getName(), next.getComponent().getClassName());
        return start(UserActiveCardActivity.class, next);
    }

    @Test
    public void aMemberTheGymKnowsConfirmsAndActivatesTheCard() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        // The reminder layout is looked up before the card loads; it becomes visible only when the
        // server's unactivated card arrives.
        MerchantCardView card = card(main, GYM_DONGCHENG);
        View reminder = card.findViewById(R.id.merchant_card_view_sensitize_reminder_layout);
        waitFor("the activate reminder", () -> LooperClock.tick() && reminder.isShown());
        assertTrue(screenText(reminder).contains("东城健身季卡"));
        reminder.findViewById(R.id.sensitize_renew_btn).performClick();
        JumpCenterActivity jump = follow(main, JumpCenterActivity.class);
        UserActiveCardActivity form = follow(jump, UserActiveCardActivity.class);
        // The form's name field is filled in from the logged-in user's profile.
        assertEquals("张伟", ((EditText) form.findViewById(R.id.edt_name)).getText().toString());
        form.findViewById(R.id.btn_submit).performClick();
        // Submitting confirms the data, after which the form finishes and hands over to the
        // success page.
        waitFor("confirmed", () -> LooperClock.tick() && form.isFinishing());
        Intent next = nextStarted(form);
        assertEquals(UserActiveSuccessActivity.class.getName(), next.getComponent().getClassName());

        UserActiveSuccessActivity success = start(UserActiveSuccessActivity.class, next);
        // Waits until the success page shows the card being activated.
        waitFor("the card to activate", () -> LooperClock.tick() && "东城健身季卡".equals(text(success, R.id.tv_gym)));
        success.findViewById(R.id.btn_submit).performClick();
        waitFor("activated", () -> LooperClock.tick() && success.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(success).getComponent().getClassName());
        // Reads the server's own store directly: activation must have set card 1002's status to 1.
        assertEquals(1, ApiServer.get().store().find("user_cards", "id", 1002L).getIntValue("status"));
    }

    @Test
    public void aCancelledFaceSignInStaysOnTheVerifyPage() throws Exception {
        login(USER_ZHANG);
        // Gym 2 is opened directly, without going through the home card.
        UserActiveCardActivity page = activePage(2);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_not_active).getVisibility());
        page.findViewById(R.id.btn_active).performClick();
        // Gives the face sign-in time to answer, which here comes back cancelled.
        settle(300);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_not_active).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ll_active).getVisibility());
        // Null means the verify page started no further screen.
        assertNull(nextStarted(page));
    }
}
