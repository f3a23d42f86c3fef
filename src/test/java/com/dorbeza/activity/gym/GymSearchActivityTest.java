/*
 * Drives the gym search screen through one helper that types a keyword, taps search and waits
 * until the screen either shows its not-found text or its result list has rows. One test checks
 * the single hit for a keyword and that tapping it starts the gym page with that gym's id. The
 * other checks that a keyword with no hits hides the list and shows the not-found text.
 */
package com.dorbeza.activity.gym;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorbeza.AppTestCase;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 6: search gyms by keyword and open one; a keyword that finds nothing says so. */
public class GymSearchActivityTest extends AppTestCase {

    private GymSearchActivity search(String keyword) throws Exception {
        final GymSearchActivity a = start(GymSearchActivity.class, null);
        ((EditText) a.findViewById(R.id.gym_search_edit)).setText(keyword);
        a.findViewById(R.id.gym_search_tv).performClick();
        // Either outcome ends the wait, so the same helper serves both tests; waiting only for
        // rows would time out on the keyword with no hits.
        waitFor("an answer", () -> a.findViewById(R.id.gym_not_find_tv).getVisibility() == View.VISIBLE
                || ((ListView) a.findViewById(R.id.gym_search_result_listview)).getAdapter().getCount() > 0);
        return a;
    }

    @Test
    public void findsGymsByKeywordAndOpensOne() throws Exception {
        GymSearchActivity a = search("瑜伽");
        ListView list = (ListView) a.findViewById(R.id.gym_search_result_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("西单瑜伽馆\n北京市西城区西单北大街120号  2.9km\n", screenText(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = nextStarted(a);
        assertEquals(MerchantActivity.class.getName(), next.getComponent().getClassName());
        // The id travels as a long extra, so it is compared with 3L; a boxed Integer 3 would not
        // be equal to it.
        assertEquals(3L, next.getSerializableExtra("single_card_merchant_id"));
    }

    @Test
    public void aKeywordThatFindsNothingSaysSo() throws Exception {
        GymSearchActivity a = search("拳击");
        assertEquals(View.GONE, a.findViewById(R.id.gym_search_result_listview).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.gym_not_find_tv).getVisibility());
    }
}
