/*
 * Starts SelectCardTypeActivity with no extras and taps confirm before any card is picked, which
 * must start nothing. It then picks the gym card and confirms again, which must open MainActivity,
 * store the string "true" under two preference keys and finish the screen.
 */
package com.dorbeza.activity;

import android.content.Intent;

import com.dorbeza.AppTestCase;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Choosing the card type (no route reaches it): confirm works only after a choice, saves it and opens the home screen. */
public class SelectCardTypeActivityTest extends AppTestCase {

    @Test
    public void theGymCardChoiceIsSavedAndOpensTheHome() {
        SelectCardTypeActivity a = start(SelectCardTypeActivity.class, null);
        a.findViewById(R.id.tv_confirm_card_type).performClick();
        // nextStarted gives null here, so confirming with no card chosen launched no activity.
        assertNull(nextStarted(a));

        a.findViewById(R.id.select_merchant_card_layout).performClick();
        a.findViewById(R.id.tv_confirm_card_type).performClick();
        Intent next = nextStarted(a);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("true", IOUtils.getPreferenceValue("has_choosed_card_type"));
        assertEquals("true", IOUtils.getPreferenceValue("need_jump_to_gym_card_manager_auto"));
        assertTrue(a.isFinishing());
    }
}
