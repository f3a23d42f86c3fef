/*
 * Finds a gym's home card in MainActivity's card pager by its leading text, clicks the grid item
 * whose icon is the report icon, and takes the matching started intent to build the report
 * activity. The report must list the gym's exams with the newer one first.
 */
package com.dorbeza.activity.user;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.model.UsrServiceItem;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

/** Job 34: the body-test report, opened from the 体测报告 item of a gym's home card. */
public class UserPhysicalRecordActivityTest extends AppTestCase {

    @Test
    public void reportListsTheGymsExamsNewestFirst() throws Exception {
        login(USER_ZHANG);
        MainActivity m = start(MainActivity.class, null);
        ViewGroup pager = m.findViewById(R.id.merchant_home_card_viewpager);
        // More than one child in the pager means the home cards have loaded.
        waitFor("home cards", () -> pager.getChildCount() > 1);
        View card = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Later matches overwrite card, so the last page whose text starts with the gym name
            // is used.
            if (screenText(pager.getChildAt(i)).startsWith("东城健身中心")) {
                card = pager.getChildAt(i);
            }
        }
        GridView grid = card.findViewById(R.id.fragment_home_card_function_item_grid);
        for (int k = 0; k < grid.getCount(); k++) {
            // Items are matched by icon resource rather than by position, so the report item is
            // found wherever it sits in the grid.
            if (((UsrServiceItem) grid.getAdapter().getItem(k)).getIconResourceID() == R.mipmap.tc_report_icon) {
                // k is passed as both the position and the id of the clicked item.
                grid.performItemClick(grid.getChildAt(k), k, k);
            }
        }
        Intent open = null;
        // Skips started intents until one names UserPhysicalRecordActivity. open stays null if
        // none does.
        for (Intent i = nextStarted(m); i != null && open == null; i = nextStarted(m)) {
            open = UserPhysicalRecordActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
        }
        // The activity is built from the captured intent, so any extras set by the home card reach
        // the report.
        UserPhysicalRecordActivity a = Robolectric.buildActivity(UserPhysicalRecordActivity.class, open).setup().get();
        waitFor("the exams", () -> screenText(a).contains("体重72kg　体脂率20.9%　肌肉32kg"));
        String text = screenText(a);
        // The 72 kg exam comes before the 74.5 kg exam, which shows the newest-first order.
        assertTrue(text, text.indexOf("体重72kg") < text.indexOf("体重74.5kg"));
    }
}
