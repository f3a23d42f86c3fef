package com.dorbeza.activity.card;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.xx.R;

import org.junit.Test;

import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.xxCard;
import static org.junit.Assert.assertEquals;

/** Job 35: the XX card's days left, opened from the day count of the home tab's XX card. */
public class CardLeftDaysActivityTest extends AppTestCase {

    @Test
    public void showsTheUsersDaysLeft() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        xxCard(main).findViewById(R.id.fragment_home_card_left_day).performClick();
        CardLeftDaysActivity a = follow(main, CardLeftDaysActivity.class);
        assertEquals("剩余120天", text(a, R.id.tv_card_left_days));
    }
}
