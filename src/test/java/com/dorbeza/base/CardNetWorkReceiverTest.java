/*
 * Drives the app's connectivity broadcast through Robolectric and checks the session manager's
 * on-line flag after each change. The network helper puts a Wi-Fi NetworkInfo into the shadow
 * ConnectivityManager and then sends CONNECTIVITY_ACTION. The test goes off line first and then on
 * line, so each assertion follows a real change.
 */
package com.dorbeza.base;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbeza.AppTestCase;
import com.dorbeza.manager.CardSessionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manifest's connectivity receiver: losing the network puts the session off line, getting it back on line. */
public class CardNetWorkReceiverTest extends AppTestCase {

    private static void network(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network is set before the broadcast goes out, so a receiver that
        // reads it while handling the action sees the new state. Availability is always true; the
        // last argument, up, is the connected flag.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The caller asserts only after this settle, which follows the broadcast.
        settle(50);
    }

    @Test
    public void followsTheNetwork() {
        // Starting off line means the later on-line assertion cannot pass on the starting state
        // alone.
        network(false);
        assertFalse(CardSessionManager.getSessionManager().isOnLine());
        network(true);
        assertTrue(CardSessionManager.getSessionManager().isOnLine());
    }
}
