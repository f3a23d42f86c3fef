package com.dorbeza.activity.gym;

import android.view.View;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.xx.R;

import org.junit.Test;

import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.tapFunction;
import static com.dorbeza.GymCardEntry.xxCard;
import static org.junit.Assert.assertTrue;

/** Job 8: the gyms that take the XX card, each with the day's classes, from the home tab's XX card. */
public class MerchantWithClassesListActivityTest extends AppTestCase {

    @Test
    public void listsTheGymsWithTheirClasses() throws Exception {
        login(USER_ZHANG);
        // the city the user accepted in MainActivity's location dialog
        CardLocationManager.getInstance().setCityName("北京");
        MainActivity main = start(MainActivity.class, null);
        tapFunction(xxCard(main), R.drawable.func_order_project);
        final MerchantWithClassesListActivity a = follow(main, MerchantWithClassesListActivity.class);
        final View list = a.findViewById(R.id.lv_merchant_with_classes);
        waitFor("the gyms", () -> screenText(list).contains("东城健身中心"));
        assertTrue(screenText(list), screenText(list).contains("西单瑜伽馆\n1人关注\n+ 关注\n"));
        assertTrue(screenText(list), screenText(list).contains("哈他瑜伽\n19:30\n"));
    }
}
