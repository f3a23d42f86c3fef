package com.dorbeza.web;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorbeza.AppTestCase;
import com.dorbeza.activity.PhoneConfirmActivity;
import com.dorbeza.activity.gym.MerchantActivity;
import com.dorbeza.base.CardConfig;
import com.dorbeza.xx.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 53: the in-app browser opens a page and follows its app links (xxkuaipao://...) into the app's screens. */
public class CardWebActivityTest extends AppTestCase {

    @Test
    public void opensThePageAndFollowsItsAppLinks() throws Exception {
        String page = CardConfig.API_URL + "static/activity-1.html";
        CardWebActivity a = start(CardWebActivity.class, new Intent().putExtra("url", page));
        WebView web = (WebView) a.findViewById(R.id.web_view);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // a secure page may not take scripts over plain HTTP into the page that has the app's bridge
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "xxkuaipao://gym?gym_id=2"));
        Intent gym = nextStarted(a);
        assertEquals(MerchantActivity.class.getName(), gym.getComponent().getClassName());
        assertEquals(2L, gym.getLongExtra("single_card_merchant_id", 0));

        client.shouldOverrideUrlLoading(web, "xxkuaipao://login");
        assertEquals(PhoneConfirmActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // an ordinary link stays in the same browser
        String other = CardConfig.API_URL + "static/activity-2.html";
        client.shouldOverrideUrlLoading(web, other);
        assertEquals(other, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void thePagesBackCallGoesBackOnTheMainThread() throws Exception {
        CardWebActivity a = start(CardWebActivity.class, new Intent().putExtra("url", CardConfig.API_URL + "static/activity-1.html"));
        WebView web = (WebView) a.findViewById(R.id.web_view);
        Object bridge = shadowOf(web).getJavascriptInterface("xxkuaipaoClient");
        java.lang.reflect.Method back = bridge.getClass().getMethod("onBackPressedEvent");
        back.setAccessible(true);
        // the page's script calls the bridge on the WebView's own thread, not the main one
        Thread js = new Thread(() -> {
            try {
                back.invoke(bridge);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        js.start();
        js.join();
        assertFalse(a.isFinishing());
        settle(100);
        assertTrue(a.isFinishing());
    }
}
