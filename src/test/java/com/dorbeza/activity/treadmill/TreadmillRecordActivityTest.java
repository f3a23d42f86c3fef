/*
 * Reaches the run history from the treadmill start page's title bar and checks that the 3.00 km
 * run is listed before the 5.20 km run, with the 00:31:00 duration shown. It then opens an entry
 * and checks the detail page's distance, time, calories and total run count.
 */
package com.dorbeza.activity.treadmill;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.view.XListView;
import com.dorbeza.xx.R;

import org.junit.Test;

import static com.dorbeza.GymCardEntry.GYM_DONGCHENG;
import static com.dorbeza.GymCardEntry.card;
import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.tapFunction;
import static com.dorbeza.GymCardEntry.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 30: the treadmill run history, newest first, and one run's details. */
public class TreadmillRecordActivityTest extends AppTestCase {

    @Test
    public void theHistoryListsMyRunsAndOpensOne() throws Exception {
        login(USER_ZHANG);
        MainActivity main = start(MainActivity.class, null);
        tapFunction(card(main, GYM_DONGCHENG), R.mipmap.running_icon);
        TreadmillStartActivity start = follow(main, TreadmillStartActivity.class);
        start.getRightTv().performClick();

        final TreadmillRecordActivity history = follow(start, TreadmillRecordActivity.class);
        waitFor("my runs", () -> screenText(history).contains("5.20"));
        String list = screenText(history);
        assertTrue(list, list.indexOf("3.00") < list.indexOf("5.20") && list.contains("00:31:00"));
        // Position 2 opens the 5.2 km run, which the list shows after the 3.00 km run.
        tapItem((XListView) history.findViewById(R.id.treadmill_record_list), 2);

        final TreadmillDetailActivity run = follow(history, TreadmillDetailActivity.class);
        waitFor("the run", () -> "5.2".equals(text(run, R.id.treadmill_detail_dis_text)));
        assertEquals("00:31:00", text(run, R.id.treadmill_detail_time_text));
        // The calorie text may end in ".0", which is stripped so that 350 and 350.0 both match.
        assertEquals("350", text(run, R.id.treadmill_detail_cal_text).replace(".0", ""));
        // The total run count of 2 covers both runs in the history.
        assertEquals("2", text(run, R.id.treadmill_detail_all_count_text));
    }
}
