package com.dorbeza.activity;

import android.content.Intent;
import android.widget.ListView;

import com.dorbeza.AppTestCase;
import com.dorbeza.model.AddressMessage;
import com.dorbeza.view.MeAddressView;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The address list (no route reaches it): opened by its intent, it shows the user's home and office from the server. */
public class AddressActivityTest extends AppTestCase {

    @Test
    public void showsTheUsersAddressesFromTheServer() throws Exception {
        login(USER_ZHANG);
        AddressActivity a = start(AddressActivity.class, null);
        MeAddressView home = (MeAddressView) a.findViewById(R.id.address_home);
        waitFor("the addresses", () -> "家".equals(home.getMainAddress()));
        String screen = screenText(a);
        assertTrue(screen, screen.contains("北京市东城区东四十条"));
        assertEquals("公司", ((MeAddressView) a.findViewById(R.id.address_company)).getMainAddress());
    }

    /** After a new home is picked, editing a frequent address changes that row and nothing else. */
    @Test
    public void editingARowAfterANewHomeChangesThatRow() throws Exception {
        login(USER_ZHANG);
        AddressActivity a = start(AddressActivity.class, null);
        MeAddressView home = (MeAddressView) a.findViewById(R.id.address_home);
        waitFor("the addresses", () -> "家".equals(home.getMainAddress()));
        a.onActivityResult(9, 9, picked("home", "新家"));
        a.onActivityResult(9, 9, picked("addnew", "健身房"));
        a.onActivityResult(9, 9, picked("list_item", "游泳馆"));
        ListView list = (ListView) a.findViewById(R.id.address_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("游泳馆", ((AddressMessage) list.getAdapter().getItem(0)).getName());
    }

    /** What the search screen returns for a picked place; a list row is row 0. */
    private static Intent picked(String key, String name) {
        return new Intent().putExtra("key_address_update", key).putExtra("data_address_name_update", name)
                .putExtra("data_address_address_update", name + "的地址").putExtra("key_address_update_list_position", 0);
    }
}
