package com.dorbeza.pay;

import android.app.Activity;

import com.dorbeza.AppTestCase;
import com.dorbeza.stubserver.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The balance path of buying a city card: the server refuses it when the balance does not cover the order. */
public class AlipayPayTest extends AppTestCase {

    @Test
    public void theBalanceMustCoverTheWholeOrder() throws Exception {
        login(USER_ZHANG);
        int before = ApiServer.get().rows("trade_orders").size();
        final Boolean[] paid = new Boolean[1];
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // three months at level 1 cost 267 yuan; his balance is 58
        AlipayPay.prePay(a, 3, -1L, null, 1, "北京市", 0, new PayResultListener() {
            @Override
            public void onResult(boolean success) {
                paid[0] = success;
            }
        });
        waitFor("the answer", () -> paid[0] != null);
        assertFalse(paid[0]);
        assertEquals("余额不足", lastToast());
        assertEquals(before, ApiServer.get().rows("trade_orders").size());
    }
}
