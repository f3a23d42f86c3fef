package com.dorbeza.activity;

import com.dorbeza.AppTestCase;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** My privileges (no route reaches it): the card privilege shows as open for a user whose card has days left. */
public class PrivilegeActivityTest extends AppTestCase {

    @Test
    public void showsTheCardPrivilegeOfTheSignedInUser() throws Exception {
        login(USER_ZHANG);
        PrivilegeActivity a = start(PrivilegeActivity.class, null);
        assertEquals("健身卡会员特权【已开通】", text(a, R.id.xx_vip_title));
        assertEquals("已续费", text(a, R.id.xx_vip_renew));
    }
}
