package com.dorbeza.activity.card;

import android.content.Intent;

import com.dorbeza.AppTestCase;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Job 35: the card's days left, as the home card's day count opens it. */
public class CardLeftDaysActivityTest extends AppTestCase {

    @Test
    public void showsTheUsersDaysLeft() throws Exception {
        login(USER_ZHANG);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CardLeftDaysActivity.class);
        i.putExtra("jump_to_left_day_from_special_card", false);
        CardLeftDaysActivity a = start(CardLeftDaysActivity.class, i);
        assertEquals("剩余120天", text(a, R.id.tv_card_left_days));
    }
}
