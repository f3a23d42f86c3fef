/*
 * Runs the city flow across two starts of MainActivity. The first start offers the located city
 * 北京; the user declines it, picks 上海市 in ChooseCityActivity, and that result is handed back to
 * MainActivity, which stores it in CardLocationManager. Before the second start the manager's
 * singleton is cleared by reflection, so the kept city has to come back from storage. The test
 * then checks that 上海市 is still set and that 北京 is not offered again.
 */
package com.dorbeza.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.dorbeza.AppTestCase;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: the app locates the user (the location stand-in reports Beijing), offers the located city, and
 * the user picks another one from the server's supported cities; the picked city is kept.
 */
public class ChooseCityActivityTest extends AppTestCase {

    @Test
    public void pickedCityReplacesTheLocatedOneAndIsKept() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        waitFor("located city offered", () -> dialogText().contains("北京"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The negative button declines the located city, which sends the user to the chooser.
        dialog.findViewById(R.id.dialog_negative).performClick();
        Intent toChooser = null;
        // Drains the queue of started intents, keeping the last one for ChooseCityActivity and
        // skipping any other screen started alongside it.
        for (Intent i = nextStarted(main); i != null; i = nextStarted(main)) {
            if (ChooseCityActivity.class.getName().equals(i.getComponent().getClassName())) {
                toChooser = i;
            }
        }
        assertEquals("北京", toChooser.getStringExtra("select_city"));

        ActivityController<ChooseCityActivity> screen = Robolectric.buildActivity(ChooseCityActivity.class, toChooser).setup();
        final ChooseCityActivity chooser = screen.get();
        final ListView cities = (ListView) chooser.findViewById(R.id.lv_support_city);
        waitFor("supported cities", () -> cities.getAdapter().getCount() == 2);
        // The test does not rely on the order of the two cities; it finds the row of 上海市 by its
        // item.
        int shanghai = "上海市".equals(cities.getAdapter().getItem(1)) ? 1 : 0;
        cities.performItemClick(cities.getChildAt(shanghai), shanghai, shanghai);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent picked = shadowOf(chooser).getResultIntent();
        assertEquals("上海市", picked.getStringExtra("select_city"));
        // The chooser's result is delivered to MainActivity by hand through its shadow, with the
        // same request intent.
        shadowOf(main).receiveResult(toChooser, Activity.RESULT_OK, picked);
        assertEquals("上海市", CardLocationManager.getInstance().getCityName());

        // the next start locates the user in Beijing again, yet keeps the picked city without asking
        screen.pause().stop().destroy();
        main.finish();
        // Setting sInstance to null means the next getInstance cannot return the old object, so
        // the city read afterwards must come from what was kept.
        Field f = CardLocationManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        // The first start's dialog is dismissed, so only a dialog from the second start can still
        // be showing when dialogText is checked.
        dialog.dismiss();
        start(MainActivity.class, null);
        settle(800);
        assertEquals("上海市", CardLocationManager.getInstance().getCityName());
        assertFalse(dialogText(), dialogText().contains("北京"));
    }
}
