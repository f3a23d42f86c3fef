/*
 * Opens the gym detail screen with a gym id and two false flags, and waits for the gym's name and
 * one of its comments. It then checks the phone number, taps the comments area and starts the
 * comment list from the intent that tap produced.
 */
package com.dorbeza.activity.gym;

import android.content.Intent;
import android.view.View;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.circle.CommentListActivity;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 10: a gym's detail with its phone, summary and comments; the comments open their list. */
public class MerchantDetailActivityTest extends AppTestCase {

    /** Opens the detail as the gym page's logo does. */
    static MerchantDetailActivity open(long gid) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MerchantDetailActivity.class);
        i.putExtra("intent_card_merchant_id", gid);
        i.putExtra("intent_card_merchant_cika_support", false);
        i.putExtra("merchant_bind_state", false);
        return start(MerchantDetailActivity.class, i);
    }

    @Test
    public void showsTheDetailAndOpensTheComments() throws Exception {
        final MerchantDetailActivity a = open(3);
        waitFor("the detail", () -> "西单瑜伽馆".equals(text(a, R.id.merchant_name)));
        waitFor("the comments", () -> screenText(a).contains("老师讲解细致。"));
        assertEquals("010-66020003", text(a, R.id.merchant_phone_tv));
        a.findViewById(R.id.layout_comments).performClick();
        Intent next = nextStarted(a);
        assertEquals(CommentListActivity.class.getName(), next.getComponent().getClassName());
        // The gym id goes in as a long extra, but the comment list receives it as an int; with 0
        // as the default, a missing extra would fail this check.
        assertEquals(3, next.getIntExtra("publish_comment_merchant_id", 0));
        CommentListActivity list = start(CommentListActivity.class, next);
        final View comments = list.findViewById(R.id.lv_comments);
        // A non-zero height shows the list has been laid out, not just filled, before its text is
        // read.
        waitFor("the comment list", () -> comments.getHeight() > 0 && screenText(comments).contains("老师讲解细致。"));
    }
}
