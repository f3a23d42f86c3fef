/*
 * Drives the promotion screen and the commission screen against the ApiServer data, logging in as
 * a fixture user before each activity starts. The first test taps the last view in the title bar's
 * right part and checks that the started intent names BrokerageActivity. It then starts that
 * activity from the same intent and reads the three commission totals and the list. The second
 * test logs in as USER_LI, who has no commission, and checks that the empty message shows without
 * the retry text. The third seeds ten extra promotion_cards rows and pages the commission list
 * with onLoadMore.
 */
package com.dorbeza.activity.promotion;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import com.dorbeza.AppTestCase;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 48: the gym cards to promote, and my commission (none yet: its message, and no button that does nothing). */
public class PromotionActivityTest extends AppTestCase {

    @Test
    public void listsPromotionsAndOpensMyCommission() throws Exception {
        login(USER_ZHANG);
        final PromotionActivity a = start(PromotionActivity.class, null);
        waitFor("promotions", () -> screenText(a).contains("国贸力量年卡"));

        // "我的佣金" is the last view of the title bar's right part
        ViewGroup right = (ViewGroup) a.findViewById(R.id.right_layout);
        right.getChildAt(right.getChildCount() - 1).performClick();
        Intent next = nextStarted(a);
        assertEquals(BrokerageActivity.class.getName(), next.getComponent().getClassName());

        // Starting from the captured intent keeps any extras PromotionActivity put into it, so the
        // commission screen opens the way a real tap would open it.
        final BrokerageActivity b = start(BrokerageActivity.class, next);
        // The test waits only for the unconfirmed total. The unfinished and finished totals are
        // then asserted at once, which assumes the same load fills them with it.
        waitFor("commission", () -> "30".equals(text(b, R.id.tv_unconfirmed_value)));
        assertEquals("100", text(b, R.id.tv_unfinished_value));
        assertEquals("50", text(b, R.id.tv_finished_value));
        waitFor("commission list", () -> screenText(b).contains("西单瑜伽次卡"));
        assertTrue(screenText(b).contains("东城健身年卡"));
    }

    @Test
    public void noCommissionShowsItsMessageAlone() throws Exception {
        login(USER_LI);
        final BrokerageActivity b = start(BrokerageActivity.class, null);
        waitFor("no commission", () -> screenText(b).contains("您还未成功推广"));
        // The screen text is the assertion message, so a failure shows what was on screen when the
        // retry text appeared.
        assertFalse(screenText(b), screenText(b).contains("点击重试"));
    }

    /**
     * Counts only data rows, because the adapter count includes header and footer views. For
     * example, with one header and one footer, 12 - 1 - 1 = 10 rows.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void loadingMoreAddsTheNextPageOfCommissions() throws Exception {
        // 10 more commissions of 张伟, 12 in all: a page of 10, then 2 more
        for (int k = 0; k < 10; k++) {
            // The rows go in before login and start so that the first list request already sees
            // them. uid 1 is the user named in the comment above.
            ApiServer.get().store().table("promotion_cards").add(new JSONObject().fluentPut("id", 100 + k)
                    .fluentPut("uid", 1).fluentPut("card_name", "次卡" + k).fluentPut("gym_name", "东城健身中心")
                    .fluentPut("member_phone_tail", "0004").fluentPut("insert_time", "2020-01-01 10:00:00")
                    .fluentPut("amount", 10).fluentPut("status", 1));
        }
        login(USER_ZHANG);
        final BrokerageActivity b = start(BrokerageActivity.class, null);
        final ListView list = (ListView) b.findViewById(R.id.lv_items);
        waitFor("the first page", () -> rows(list) == 10);
        b.onLoadMore();
        // Waiting for any change rather than for 12 lets the exact assertion report a wrong total
        // instead of timing out. settle(300) gives late rows time to arrive first.
        waitFor("the next page", () -> rows(list) != 10);
        settle(300);
        assertEquals(12, rows(list));
    }
}
