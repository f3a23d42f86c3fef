/*
 * Builds MerchantInfoMoreFragment with arguments for gym 1 and tomorrow's date, adds it to a bare
 * FragmentActivity after logging in, and reads the loaded text. The helper more repeats the first
 * test's setup for the other tests. The tests cover the lesson and year-card texts, the extras
 * passed to PersonalCourseActivity, a view rebuilt by detach and attach, and the spinner being
 * hidden once the lessons show.
 */
package com.dorbeza.fragment.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.coach.PersonalCourseActivity;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The "more" page of a gym (declared in MerchantActivity, never created): the gym's personal lessons of the
 * day and its year cards from the server; the lessons open the day's personal-lesson list.
 */
public class MerchantInfoMoreFragmentTest extends AppTestCase {

    @Test
    public void showsLessonsAndYearCardsAndOpensTheLessons() throws Exception {
        login(USER_ZHANG);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MerchantInfoMoreFragment f = new MerchantInfoMoreFragment();
        Bundle b = new Bundle();
        b.putLong("single_card_merchant_id", 1L);
        // 24 × 3600 × 1000 ms is one day, 86,400,000, so the date is this moment tomorrow. The L
        // suffix keeps the product in long arithmetic.
        b.putSerializable("card_merchant_select_date", new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
        f.setArguments(b);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // The wait needs both texts on screen at the same time.
        waitFor("lessons and year cards", () -> screenText(f.getView()).contains("私教体验课")
                && screenText(f.getView()).contains("东城健身年卡"));

        f.getView().findViewById(R.id.personal_coach_plan_layout).performClick();
        // The started intent is taken from the host activity.
        Intent next = nextStarted(host);
        assertEquals(PersonalCourseActivity.class.getName(), next.getComponent().getClassName());
        // The gym id must come through as 1, where 0 would mean the extra is missing, and the date
        // extra must be a Date.
        assertEquals(1L, next.getLongExtra("single_card_merchant_id", 0));
        assertTrue(next.getSerializableExtra("card_merchant_select_date") instanceof Date);
    }

    /** The gym's "more" page for tomorrow, added to a bare host. */
    private static MerchantInfoMoreFragment more(FragmentActivity host) {
        MerchantInfoMoreFragment f = new MerchantInfoMoreFragment();
        Bundle b = new Bundle();
        b.putLong("single_card_merchant_id", 1L);
        b.putSerializable("card_merchant_select_date", new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
        f.setArguments(b);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f;
    }

    @Test
    public void rebuildsItsViewWhileAttached() throws Exception {
        login(USER_ZHANG);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MerchantInfoMoreFragment f = more(host);
        // detach and attach destroy and rebuild the view without onDetach
        host.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        // The rebuilt view has to show its lessons again, so the wait is on the text and not just
        // on the view existing.
        waitFor("lessons again", () -> screenText(f.getView()).contains("私教体验课"));
    }

    @Test
    public void hidesTheSpinnerOnceTheLessonsAreShown() throws Exception {
        login(USER_ZHANG);
        MerchantInfoMoreFragment f = more(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        waitFor("lessons", () -> screenText(f.getView()).contains("私教体验课"));
        // coach_plan_pb must be GONE, not merely INVISIBLE, once the lesson text is shown.
        assertEquals(View.GONE, f.getView().findViewById(R.id.coach_plan_pb).getVisibility());
    }
}
