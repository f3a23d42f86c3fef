package com.dorbeza.fragment;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.dorbeza.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;

/** The base home card (no reference at all): hosted in a plain FragmentActivity it shows the card and finds its fit-data text views. */
public class FragmentHomeCardBaseTest extends AppTestCase {

    @Test
    public void showsTheCardWithItsFitDataViews() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentHomeCardBase f = new FragmentHomeCardBase();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        assertTrue(screenText(f.getView()).contains("今日健身"));
        for (String name : new String[]{"totalFitTime", "fitDataDetail", "rateFitData"}) {
            Field field = FragmentHomeCardBase.class.getDeclaredField(name);
            field.setAccessible(true);
            assertTrue(name, field.get(f) instanceof TextView);
        }
    }
}
