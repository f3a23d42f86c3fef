/*
 * Starts the followed-gyms list for user 1 directly with the follow_user_id extra. It checks that
 * the two gyms user 1 follows are listed and that a third gym is not.
 */
package com.dorbeza.activity.user;

import android.content.Intent;

import com.dorbeza.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;

/** Job 12: the gyms a user follows, opened from the home card's "my attention". */
public class UserFavoriteGymsActivityTest extends AppTestCase {

    @Test
    public void listsTheFollowedGyms() throws Exception {
        login(USER_ZHANG);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UserFavoriteGymsActivity.class);
        // follow_user_id chooses whose followed gyms are listed. Here it is 1, the id of the
        // logged-in USER_ZHANG.
        i.putExtra("follow_user_id", 1);
        final UserFavoriteGymsActivity a = start(UserFavoriteGymsActivity.class, i);
        waitFor("followed gyms", () -> screenText(a).contains("东城健身中心") && screenText(a).contains("国贸力量工厂"));
        assertFalse(screenText(a).contains("西单瑜伽馆"));
    }
}
