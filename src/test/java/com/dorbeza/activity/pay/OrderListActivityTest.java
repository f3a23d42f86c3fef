/*
 * The first test opens my orders from the gym card's function and switches to the gym card tab.
 * From a finished order's comment button it opens the comment page, rates and writes a comment,
 * and sends it. It then waits until the server holds one more comment by this user for the gym and
 * the page closes. The second test starts the order list with a booking success flag and HTML, and
 * checks that its web dialog answers the device URL by loading a JavaScript call and stays shown.
 */
package com.dorbeza.activity.pay;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.activity.circle.CommentPublishActivity;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.view.WebViewDialog;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.dorbeza.GymCardEntry.GYM_DONGCHENG;
import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.tapFunction;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: my class orders from the gym card; after a class the order leads to commenting on the gym. */
public class OrderListActivityTest extends AppTestCase {

    /**
     * Depth-first search for the first shown TextView whose text equals text exactly, or null.
     * isShown skips labels in hidden tabs or rows, so the match found is the visible one.
     */
    private static View find(View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())
                && root.isShown()) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View v = find(((android.view.ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Counts comments by uid 1 on gid; the count is taken before sending, so the wait can look for
     * exactly one more.
     */
    private static int comments(long gid) {
        int n = 0;
        for (JSONObject c : ApiServer.get().rows("comments")) {
            if (c.getLongValue("gid") == gid && c.getLongValue("uid") == 1) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aFinishedClassIsCommentedFromTheOrderList() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        tapFunction(card(main, GYM_DONGCHENG), R.drawable.func_my_order);
        final OrderListActivity orders = follow(main, OrderListActivity.class);
        // the gym card opens on its gym's orders; the city card's classes are the first tab
        View tab = find(orders.getWindow().getDecorView(), "健身卡");
        // The tab label need not take clicks itself, so the loop climbs to its nearest clickable
        // ancestor.
        while (!tab.isClickable()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        waitFor("the orders", () -> find(orders.getWindow().getDecorView(), "评价") != null);
        assertTrue(screenText(orders), screenText(orders).contains("已结束"));
        find(orders.getWindow().getDecorView(), "评价").performClick();
        CommentPublishActivity publish = follow(orders, CommentPublishActivity.class);
        // The count is taken before sending, so rows that already existed are not taken as the new
        // one.
        int before = comments(GYM_DONGCHENG);
        publish.findViewById(R.id.iv_comment_publish_star_4).performClick();
        ((EditText) publish.findViewById(R.id.et_comment_publish_content)).setText("教练很专业，器械也新");
        // The title bar's right text is the send action on this page.
        publish.getRightTv().performClick();
        waitFor("the comment is stored", () -> comments(GYM_DONGCHENG) == before + 1);
        // The page closes only on the server's answer, so this wait follows the store check.
        waitFor("the page closes on the answer", publish::isFinishing);
    }

    @Test
    public void theBookingsWebDialogStaysWhenItsPageAsksForTheDeviceId() throws Exception {
        login(USER_ZHANG);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderListActivity.class)
                .putExtra("order_confirm_successful", true).putExtra("xx_course_alert_html", "<p>预约成功</p>");
        start(OrderListActivity.class, i);
        Dialog d = ShadowDialog.getLatestDialog();
        WebView web = ((WebViewDialog) d).getWebView();
        // A true return means the client handled the custom-scheme URL itself instead of loading
        // it; it answers by loading a javascript setDevice call into the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "xxkuaipao://device"));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:setDevice("));
        // Handling the URL must leave the dialog showing.
        assertTrue(d.isShowing());
    }
}
