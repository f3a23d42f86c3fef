package com.dorbeza.activity;

import com.dorbeza.AppTestCase;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

/**
 * The share screen for users whose card ran out (no route reaches it): once the server gave the invite
 * link, share opens the choice of WeChat and QQ.
 */
public class ShareAuthorityActivityTest extends AppTestCase {

    @Test
    public void shareOffersTheChannelsOnceTheInviteLinkCame() throws Exception {
        login(USER_WANG);
        ShareAuthorityActivity a = start(ShareAuthorityActivity.class, null);
        assertFalse(a.isFinishing());
        waitFor("the share choices", () -> {
            a.findViewById(R.id.btn_share).performClick();
            return org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                    && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.qq_share) != null;
        });
    }
}
