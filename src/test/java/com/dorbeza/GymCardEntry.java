package com.dorbeza;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dorbeza.activity.MainActivity;
import com.dorbeza.model.UsrServiceItem;
import com.dorbeza.view.MerchantCardView;
import com.dorbeza.xx.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support (not a test): the home tab's card of a bound gym, its entries, and following the screens
 * they open, as the user would go from the app's start.
 */
public final class GymCardEntry {

    /** Seeded gym that supports coaches, showers and treadmills (stubs/server/data/gyms.json). */
    public static final long GYM_DONGCHENG = 1;

    private GymCardEntry() {
    }

    /** The home tab's card of the gym, once the server's cards are shown; it becomes the current page. */
    public static MerchantCardView card(MainActivity main, final long gymId) throws Exception {
        final ViewPager pager = (ViewPager) main.findViewById(R.id.merchant_home_card_viewpager);
        final MerchantCardView[] found = new MerchantCardView[1];
        AppTestCase.waitFor("the card of gym " + gymId, () -> {
            for (int i = 0; pager.getAdapter() != null && i < pager.getChildCount(); i++) {
                View v = pager.getChildAt(i);
                if (v instanceof MerchantCardView && ((MerchantCardView) v).getMerchantCard() != null
                        && ((MerchantCardView) v).getMerchantCard().getMerchantID() == gymId) {
                    found[0] = (MerchantCardView) v;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The home tab switched to the XX card through the title's card-type popup, once it shows the user's days. */
    public static MerchantCardView xxCard(MainActivity main) throws Exception {
        main.findViewById(R.id.layout_home_title_center).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_card_type_xx).performClick();
        final MerchantCardView card = (MerchantCardView) main.findViewById(R.id.merchant_card_view_xx);
        AppTestCase.waitFor("the XX card", () -> card.isShown()
                && ((android.widget.TextView) card.findViewById(R.id.fragment_home_card_left_day)).getText().length() > 0);
        return card;
    }

    /** Taps the card's function entry that shows this icon (e.g. R.drawable.func_shower). */
    public static void tapFunction(MerchantCardView card, int iconResId) {
        GridView grid = (GridView) card.findViewById(R.id.fragment_home_card_function_item_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            UsrServiceItem item = (UsrServiceItem) grid.getAdapter().getItem(i);
            if (item.getIconResourceID() == iconResId) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("the card has no entry with icon " + iconResId);
    }

    /** Taps a row of a list or grid. */
    public static void tapItem(AdapterView<?> list, int position) {
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /**
     * The screen of this class that the given one started (waiting for it, skipping others such as the
     * ads page), brought up through its whole start-up.
     */
    public static <T extends Activity> T follow(final Activity from, final Class<T> cls) throws Exception {
        final Intent[] next = new Intent[1];
        AppTestCase.waitFor(cls.getSimpleName() + " to be opened", () -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null
                    || (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(next[0]);
        T a = Robolectric.buildActivity(cls, next[0]).setup().get();
        AppTestCase.settle(300);
        return a;
    }
}
