package com.dorbeza.activity;

import android.content.Intent;

import com.dorbeza.AppTestCase;
import com.dorbeza.LooperClock;
import com.dorbeza.stubserver.ApiServer;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** Jobs 20, 21: a booked XX-card class, opened as the gyms-with-classes list opens it, is cancelled from its page. */
public class ClassInfoActivityTest extends AppTestCase {

    @Test
    public void aBookedClassIsCancelledFromItsPage() throws Exception {
        login(USER_ZHANG);
        // his seeded booking (order 7001) of 燃脂单车 (class 101) at 东城健身中心, today
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ClassInfoActivity.class);
        i.putExtra("single_card_merchant_id", 1L);
        i.putExtra("card_merchant_select_date", new Date());
        i.putExtra("single_card_class_id", "101");
        ClassInfoActivity a = start(ClassInfoActivity.class, i);
        waitFor("the booked class", () -> LooperClock.tick() && "取消预约".equals(text(a, R.id.tv_bug_now)));
        a.findViewById(R.id.tv_bug_now).performClick();
        waitFor("the cancel dialog", () -> LooperClock.tick() && !dialogText().isEmpty());
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.dialog_positive).performClick();
        waitFor("cancelled", () -> LooperClock.tick()
                && ApiServer.get().store().find("orders", "id", 7001).getIntValue("status") == 2);
        waitFor("bookable again", () -> LooperClock.tick() && "立即预约".equals(text(a, R.id.tv_bug_now)));
    }
}
