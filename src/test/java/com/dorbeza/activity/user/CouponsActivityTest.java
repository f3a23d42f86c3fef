/*
 * Opens the coupon list from the user tab of MainActivity and adds coupons by code through the
 * input field and the add button. A valid code must put the new coupon at the end of the list,
 * after which the rules row opens the rules page. An invalid code must raise the server's message
 * in a dialog and add nothing.
 */
package com.dorbeza.activity.user;

import android.widget.EditText;
import android.widget.ListView;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.CouponsRulesActivity;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.xx.R;

import org.junit.Test;

import static com.dorbeza.GymCardEntry.follow;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 24: my coupons from the Me tab: the list, adding one by its code, the rules. */
public class CouponsActivityTest extends AppTestCase {

    private CouponsActivity coupons() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        // Switches the pager to the user tab, and settle lets that page lay out before its coupons
        // view is clicked.
        main.setViewPagerCurrentIndex(MainActivity.INDEX_OF_TAB_USER);
        settle(300);
        main.findViewById(R.id.tv_my_coupons).performClick();
        final CouponsActivity a = follow(main, CouponsActivity.class);
        waitFor("the list", () -> screenText(a).contains("新人立减券"));
        return a;
    }

    private static void add(CouponsActivity a, String code) {
        ((EditText) a.findViewById(R.id.et_input_code)).setText(code);
        a.findViewById(R.id.tv_add).performClick();
    }

    @Test
    public void addsACouponByCodeAndShowsTheRules() throws Exception {
        final CouponsActivity a = coupons();
        add(a, "welcome20");
        final ListView list = (ListView) a.findViewById(R.id.lv_coupons);
        waitFor("the new coupon", () -> {
            // A ListView creates views only for visible rows, so each check scrolls to the last
            // row to bring a coupon added at the end into view.
            list.setSelection(list.getCount() - 1);
            return screenText(a).contains("兑换立减券");
        });
        // The rules entry is found by its text among the children now shown, not by a fixed
        // position.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screenText(list.getChildAt(i)).contains("优惠券使用规则")) {
                list.getChildAt(i).performClick();
            }
        }
        CouponsRulesActivity rules = follow(a, CouponsRulesActivity.class);
        assertTrue(screenText(rules), screenText(rules).contains("每笔订单只能使用一张优惠券"));
    }

    @Test
    public void aWrongCodeIsRefusedWithTheServersMessage() throws Exception {
        final CouponsActivity a = coupons();
        add(a, "NOSUCHCODE");
        waitFor("the refusal", () -> dialogText().contains("兑换码无效"));
        // The coupon name a valid code would add must be absent from the screen.
        assertFalse(screenText(a).contains("兑换立减券"));
    }
}
