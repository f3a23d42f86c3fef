package com.dorbeza.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dorbeza.AppTestCase;
import com.dorbeza.web.CardWebActivity;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: the app opens the activities screen by itself while the server has activities the user has not
 * seen; a banner opens its page in the in-app browser.
 */
public class AdvertisementActivityTest extends AppTestCase {

    private static Intent adsOpenedBy(final MainActivity main) throws Exception {
        waitFor("activities screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(AdvertisementActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The page of the pager that shows this title. */
    private static View page(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            TextView t = (TextView) p.findViewById(R.id.image_title);
            if (t != null && title.contentEquals(t.getText())) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void opensUnseenActivitiesAndTheirPages() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        AdvertisementActivity ads = start(AdvertisementActivity.class, adsOpenedBy(main));
        ViewPager pager = (ViewPager) ads.findViewById(R.id.id_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        View first = page(pager, "新人首月五折");
        assertNotNull(screenText(ads), first);
        first.performClick();
        Intent web = nextStarted(ads);
        assertEquals(CardWebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").endsWith("static/activity-1.html"));

        // once both activities were seen, the next start does not open the screen again
        pager.setCurrentItem(1);
        ads.findViewById(R.id.dialog_close_btn).performClick();
        MainActivity again = start(MainActivity.class, null);
        settle(800);
        assertNull(shadowOf(again).peekNextStartedActivity());
    }
}
