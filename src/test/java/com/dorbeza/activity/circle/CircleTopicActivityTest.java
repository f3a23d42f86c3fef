/*
 * Finds the post "新的一周，继续加油" in the care feed and checks that its text holds exactly one link,
 * covering "#燃脂#". Clicking that link must start the topic screen with "燃脂", without the hashes.
 * The topic screen must list that post and "单车课太燃了", but not "晨泳一千米".
 */
package com.dorbeza.activity.circle;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.fragment.circle.CircleFragmentCareTest;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 39: a topic link in a post opens the topic's posts. */
public class CircleTopicActivityTest extends AppTestCase {

    @Test
    public void topicLinkOpensTheTopicsPosts() throws Exception {
        login(USER_ZHANG);
        MainActivity main = CircleFragmentCareTest.openCare();
        TextView text = (TextView) CircleFragmentCareTest.post(main, "新的一周，继续加油")
                .findViewById(R.id.comments_details_tv);
        Spanned spanned = (Spanned) text.getText();
        // Spans are collected over the whole text, so any other part turned into a link would
        // raise the count above one.
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("#燃脂#", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
        // Calling the span's onClick runs the link directly, with no touch handling on the text
        // view.
        links[0].onClick(text);
        Intent open = nextStarted(main);
        assertEquals(CircleTopicActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("燃脂", open.getStringExtra("fetch_circle_topic_extra"));
        final CircleTopicActivity a = start(CircleTopicActivity.class, open);
        waitFor("topic posts", () -> screenText(a).contains("新的一周，继续加油") && screenText(a).contains("单车课太燃了"));
        // A post outside the topic must be left out of the list.
        assertFalse(screenText(a), screenText(a).contains("晨泳一千米"));
        assertTrue(screenText(a).contains("燃脂"));
    }
}
