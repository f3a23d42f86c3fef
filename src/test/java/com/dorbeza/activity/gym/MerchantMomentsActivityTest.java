/*
 * Starts the moments screen for gym 1 and checks its posts and follower count. It then adds 21
 * posts to the server's posts table and checks paging: the first load shows 20 rows and one
 * load-more brings the count to 22. Each poll advances the main looper 200 ms, because the list is
 * filled by a delayed post.
 */
package com.dorbeza.activity.gym;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.fragment.merchant.MerchantInfoMomentsFragment;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** Job 11: a bound gym's moments, opened from the home card's gym talk. */
public class MerchantMomentsActivityTest extends AppTestCase {

    @Test
    public void showsTheGymsMoments() throws Exception {
        login(USER_ZHANG);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MerchantMomentsActivity.class);
        i.putExtra("single_card_merchant_id", 1L);
        final MerchantMomentsActivity a = start(MerchantMomentsActivity.class, i);
        waitFor("moments", () -> {
            MerchantActivityTest.advance(200);
            return screenText(a).contains("今天练了胸和背");
        });
        assertTrue(screenText(a).contains("2人关注"));
    }

    @Test
    public void loadingMoreShowsEveryOlderMoment() throws Exception {
        login(USER_ZHANG);
        // 21 older moments of the gym, 22 in all: a page of 20, then 2 more
        for (int k = 0; k < 21; k++) {
            // The rows go straight into the store before the screen starts, so the first request
            // already sees every post of gym 1. Ids 100 to 120 and minutes 00 to 20 give each post
            // a distinct id and time.
            ApiServer.get().store().table("posts").add(new JSONObject().fluentPut("msg_id", 100 + k).fluentPut("uid", 1)
                    .fluentPut("gid", 1).fluentPut("content", "动态" + k).fluentPut("msg_type", 2)
                    .fluentPut("images", new JSONArray()).fluentPut("create_time", String.format("2020-01-01 10:%02d:00", k)));
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MerchantMomentsActivity.class);
        i.putExtra("single_card_merchant_id", 1L);
        final MerchantMomentsActivity a = start(MerchantMomentsActivity.class, i);
        final XListView list = (XListView) a.findViewById(R.id.id_stickynavlayout_innerscrollview);
        waitFor("the first page", () -> {
            MerchantActivityTest.advance(200);
            // The adapter count includes the list's header and footer views, so they are
            // subtracted to count only the moment rows; 20 is one full page.
            return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 20;
        });
        ((MerchantInfoMomentsFragment) a.getSupportFragmentManager().getFragments().get(0)).onLoadMore();
        waitFor("every moment", () -> {
            MerchantActivityTest.advance(200);
            return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 22;
        });
    }
}
