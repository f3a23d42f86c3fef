package com.dorbeza.activity.coach;

import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.AppTestCase;
import com.dorbeza.base.model.BasePageParam;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertFalse;

/** A rule job 19 rests on: another user's personal-coach course is not shown, with the server's message. */
public class PersonalCoachDetailActivityTest extends AppTestCase {

    @Test
    public void anotherUsersCourseIsRefused() throws Exception {
        login(USER_LI);
        PersonalCoachDetailActivity.PersonalCoachDetailParam p = new PersonalCoachDetailActivity.PersonalCoachDetailParam();
        p.gymId = 1;
        p.orderID = 501;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PersonalCoachDetailActivity.class);
        i.putExtra(BasePageParam.PARAM_KEY, p);
        final PersonalCoachDetailActivity course = start(PersonalCoachDetailActivity.class, i);
        waitFor("the refusal", () -> {
            Toast t = ShadowToast.getLatestToast();
            return t != null && t.getView() instanceof TextView
                    && ((TextView) t.getView()).getText().toString().contains("不存在的私教订单");
        });
        assertFalse(screenText(course), screenText(course).contains("刘教练"));
        assertFalse(screenText(course).contains("胸背训练"));
    }
}
