/*
 * Opens the gym map without logging in, waits for the list under it, checks that it has five rows
 * with the nearest gym first and its address and distance, then clicks the second row and expects
 * a gym page for id 3.
 */
package com.dorbeza.activity;

import android.content.Intent;
import android.widget.ListView;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 7: the city's gyms on the map and in the list under it, nearest first; a gym opens its page. */
public class MapOfMerchantsActivityTest extends AppTestCase {

    @Test
    public void showsTheCitysGymsAndOpensOne() throws Exception {
        final MapOfMerchantsActivity a = start(MapOfMerchantsActivity.class, null);
        final ListView list = (ListView) a.findViewById(R.id.map_merchants_listview);
        waitFor("gyms", () -> list.getAdapter().getCount() > 0);
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(screenText(list), screenText(list).startsWith("东城健身中心\n北京市东城区王府井大街138号  <1km\n"));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent next = nextStarted(a);
        assertEquals(MerchantActivity.class.getName(), next.getComponent().getClassName());
        // The extra is read as a Serializable, so the expected value is a boxed Long and 3L must
        // match it exactly.
        assertEquals(3L, next.getSerializableExtra("single_card_merchant_id"));
    }
}
