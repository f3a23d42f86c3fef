/*
 * Reaches the list of gyms that take the XX card from the home screen's XX card function, with the
 * city set first, and waits until gyms appear. One test checks a gym row's texts and one of its
 * classes with its time. The other checks that choosing a class type in the third filter tab
 * narrows the list.
 */
package com.dorbeza.activity.gym;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.dorbeza.GymCardEntry.follow;
import static com.dorbeza.GymCardEntry.tapFunction;
import static com.dorbeza.GymCardEntry.xxCard;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the gyms that take the XX card, each with the day's classes, from the home tab's XX card. */
public class MerchantWithClassesListActivityTest extends AppTestCase {

    @Test
    public void listsTheGymsWithTheirClasses() throws Exception {
        final MerchantWithClassesListActivity a = openList();
        final View list = a.findViewById(R.id.lv_merchant_with_classes);
        // The expected text is the row's labels in screen order, each followed by a newline: name,
        // follower count and follow button.
        assertTrue(screenText(list), screenText(list).contains("西单瑜伽馆\n1人关注\n+ 关注\n"));
        assertTrue(screenText(list), screenText(list).contains("哈他瑜伽\n19:30\n"));
    }

    @Test
    public void aClassTypeKeepsTheGymsWithThatClass() throws Exception {
        final MerchantWithClassesListActivity a = openList();
        final View list = a.findViewById(R.id.lv_merchant_with_classes);
        // the third tab's panel: 全部类型, 器械, 游泳, 瑜伽, ...
        ((ViewGroup) a.findViewById(R.id.expand_tab_view)).getChildAt(2).performClick();
        // The type panel opens in a popup window, and the first child of its content view is the
        // list of types.
        ListView types = (ListView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView()).getChildAt(0);
        // Position 3 is the fourth entry, yoga in the panel order noted above; a null view is
        // passed since no row view is needed for the click.
        types.performItemClick(null, 3, 3);
        // The yoga gym staying while the other gym leaves shows that the filter ran, not merely
        // that the old rows remained.
        waitFor("only the gyms with a yoga class", () -> screenText(list).contains("西单瑜伽馆")
                && !screenText(list).contains("东城健身中心"));
        assertFalse(screenText(list), screenText(list).contains("国贸力量工厂"));
    }

    /** 张伟 in 北京 (the city he accepted in MainActivity's location dialog), the XX card's 预约课程, once its gyms came. */
    private MerchantWithClassesListActivity openList() throws Exception {
        login(USER_ZHANG);
        // The city is set before MainActivity starts, so the list asks for that city's gyms.
        CardLocationManager.getInstance().setCityName("北京");
        MainActivity main = start(MainActivity.class, null);
        tapFunction(xxCard(main), R.drawable.func_order_project);
        final MerchantWithClassesListActivity a = follow(main, MerchantWithClassesListActivity.class);
        final View list = a.findViewById(R.id.lv_merchant_with_classes);
        // Waiting for a gym that the filter later removes proves the unfiltered list had loaded.
        waitFor("the gyms", () -> screenText(list).contains("东城健身中心"));
        return a;
    }
}
