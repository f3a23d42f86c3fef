package com.dorbeza.activity.pay;

import android.content.Intent;

import com.dorbeza.AppTestCase;
import com.dorbeza.model.CardClass;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Paying for one class (no route reaches it): given only the class, it loads the gym from the server and shows the price. */
public class BuySingleCardActivityTest extends AppTestCase {

    @Test
    public void showsTheClassPriceAndItsGym() throws Exception {
        login(USER_ZHANG);
        CardClass c = new CardClass("101");
        c.setMerchantID(1);
        c.setName("燃脂单车");
        c.setRemaining(5);
        c.setSinglePrice(49);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BuySingleCardActivity.class);
        i.putExtra("single_card_class", c);
        BuySingleCardActivity a = start(BuySingleCardActivity.class, i);
        waitFor("the gym", () -> "东城健身中心".equals(text(a, R.id.class_club_name)));
        assertEquals("¥49", text(a, R.id.tv_money));
        assertEquals("单次购买", text(a, R.id.tv_title));
    }
}
