package com.dorbeza.activity;

import com.dorbeza.AppTestCase;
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
}
