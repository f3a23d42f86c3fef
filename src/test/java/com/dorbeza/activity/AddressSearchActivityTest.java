package com.dorbeza.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.dorbeza.AppTestCase;
import com.dorbeza.xx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The address search (opened only by AddressActivity): the name from the intent starts a place search, and
 * a picked place goes back with result code 9 and the caller's key. The map SDK's stand-in has no places,
 * so the test answers the screen's own query with one.
 */
public class AddressSearchActivityTest extends AppTestCase {

    @Test
    public void searchesTheGivenNameAndReturnsThePickedPlace() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AddressSearchActivity.class);
        i.putExtra("key_address_update", "home");
        i.putExtra("data_address_name_update", "家");
        AddressSearchActivity a = start(AddressSearchActivity.class, i);
        assertEquals("家", ((EditText) a.findViewById(R.id.poi_search_tv)).getText().toString());

        Field f = AddressSearchActivity.class.getDeclaredField("query");
        f.setAccessible(true);
        PoiSearch.Query query = (PoiSearch.Query) f.get(a);
        ArrayList<PoiItem> places = new ArrayList<>();
        places.add(new PoiItem("家园小区", "北京市东城区东四十条12号", new LatLonPoint(39.93, 116.43)));
        a.onPoiSearched(new PoiResult(query, places, new ArrayList<>()), 0);
        settle(100);
        assertTrue(screenText(a).contains("家园小区"));

        ListView list = (ListView) a.findViewById(R.id.area_name_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(9, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("家园小区", result.getStringExtra("data_address_name_update"));
        assertEquals("home", result.getStringExtra("key_address_update"));
        assertTrue(a.isFinishing());
    }
}
