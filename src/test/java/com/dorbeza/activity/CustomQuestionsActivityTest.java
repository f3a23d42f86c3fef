/*
 * Taps the coupon section of online help, checks that it starts CustomQuestionsDetailsActivity,
 * then starts that same intent and checks the detail screen's title and answer.
 */
package com.dorbeza.activity;

import android.content.Intent;

import com.dorbeza.AppTestCase;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 52: online help opens the answers of a section. */
public class CustomQuestionsActivityTest extends AppTestCase {

    @Test
    public void opensTheCouponAnswers() throws Exception {
        CustomQuestionsActivity a = start(CustomQuestionsActivity.class, null);
        a.findViewById(R.id.coupon_layout).performClick();
        Intent next = nextStarted(a);
        assertEquals(CustomQuestionsDetailsActivity.class.getName(), next.getComponent().getClassName());

        // The captured intent is started rather than a fresh one, so the title and answer depend
        // on the extras the coupon section put in it.
        CustomQuestionsDetailsActivity d = start(CustomQuestionsDetailsActivity.class, next);
        assertEquals("优惠券说明", text(d, R.id.center_title_text));
        assertTrue(text(d, R.id.tv_custom_questions_answer).contains("每个订单只能使用一张优惠券"));
    }
}
