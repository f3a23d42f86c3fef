package com.dorbeza.activity.coach;

import android.content.Intent;

import com.dorbeza.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertTrue;

/** A gym's personal lessons of a day (opened only by MerchantInfoMoreFragment): the server's lesson of that day with its coach. */
public class PersonalCourseActivityTest extends AppTestCase {

    @Test
    public void showsTheGymsPersonalLessonsOfTheDay() throws Exception {
        login(USER_ZHANG);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PersonalCourseActivity.class);
        i.putExtra("single_card_merchant_id", 1L);
        i.putExtra("card_merchant_select_date", new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
        PersonalCourseActivity a = start(PersonalCourseActivity.class, i);
        waitFor("the lessons", () -> screenText(a).contains("私教体验课"));
        assertTrue(screenText(a).contains("刘教练"));
    }
}
