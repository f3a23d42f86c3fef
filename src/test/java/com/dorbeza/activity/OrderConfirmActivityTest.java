/*
 * Starts the booking confirmation with a CardClass holding only an id, gym id, name and remaining
 * count, then waits until the page has loaded that gym's name from the server and checks the class
 * title and gym address.
 */
package com.dorbeza.activity;

import android.content.Intent;

import com.dorbeza.AppTestCase;
import com.dorbeza.model.CardClass;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Confirming a class booking (no route reaches it): given only the class, it loads the class's gym from the server. */
public class OrderConfirmActivityTest extends AppTestCase {

    @Test
    public void showsTheClassAndItsGymFromTheServer() throws Exception {
        login(USER_ZHANG);
        CardClass c = new CardClass("101");
        // Only the merchant id is given; the gym's name and address must come from the server.
        c.setMerchantID(1);
        c.setName("燃脂单车");
        c.setRemaining(5);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderConfirmActivity.class);
        i.putExtra("single_card_class", c);
        OrderConfirmActivity a = start(OrderConfirmActivity.class, i);
        waitFor("the gym", () -> "东城健身中心".equals(text(a, R.id.class_club_name)));
        assertEquals("燃脂单车", text(a, R.id.class_title));
        assertEquals("北京市东城区王府井大街138号", text(a, R.id.club_location_details));
    }
}
