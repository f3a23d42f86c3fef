/*
 * Hosts FragmentOrderListSpecial in a bare BaseActivity and checks it only through its views. With
 * a card_type argument it shows the loading layout as soon as it is attached. A posted
 * UserInfoUpdatedEvent then drives it to the no-order layout. Without a login, its direct log-in
 * link starts PhoneConfirmActivity. Each test adds the fragment with commitNow, so the fragment's
 * view already exists when the first assertion reads it.
 */
package com.dorbeza.fragment.order;

import android.os.Bundle;
import android.view.View;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.model.event.UserInfoUpdatedEvent;
import com.dorbeza.xx.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The special-card order list (OrderListActivity no longer creates it; its order fetch is empty in this
 * version): card type 2 starts loading at once, and with no orders it shows the no-order page.
 */
public class FragmentOrderListSpecialTest extends AppTestCase {

    @Test
    public void loadsAtOnceAndShowsTheNoOrderPage() throws Exception {
        // Logs in before hosting the fragment, so the session manager holds the card user whose
        // update is posted below.
        login(USER_ZHANG);
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FragmentOrderListSpecial f = new FragmentOrderListSpecial();
        Bundle b = new Bundle();
        b.putInt("card_type", 2);
        f.setArguments(b);
        // commitNow, not commit: a plain commit would leave the view unbuilt, and getView on the
        // next line would still be null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.layout_loading).getVisibility());

        // The update event moves the fragment past loading. settle lets the main looper run the
        // work that follows before the no-order layout is checked.
        EventBus.getDefault().post(new UserInfoUpdatedEvent(CardSessionManager.getSessionManager().getCardUser()));
        settle(50);
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.layout_no_order).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.listView_orders).getVisibility());
    }

    @Test
    public void loggedOutItOffersTheLogIn() throws Exception {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FragmentOrderListSpecial f = new FragmentOrderListSpecial();
        // Here there is no login and no arguments, and the fragment is expected to offer its
        // direct log-in link.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        f.getView().findViewById(R.id.tv_login_directly).performClick();
        // shadowOf(host) records started intents instead of launching them, so the next one names
        // the screen that the click opened.
        assertEquals(PhoneConfirmActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
