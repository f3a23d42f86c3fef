/*
 * Starts a request for the user's gym cards without logging in. It checks that the server's error
 * envelope reaches requestFailed with status 401 and the server's message, and that
 * requestFinished is never called.
 */
package com.dorbeza.web;

import com.dorbeza.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Rule: an error envelope from the server reaches requestFailed with the server's code and message. */
public class UrlRequestTest extends AppTestCase {

    @Test
    public void errorEnvelopeReachesRequestFailedWithTheServersMessage() throws Exception {
        // Slot 0 holds the status code and slot 1 the message; a non-null message shows the
        // failure was delivered.
        final Object[] failed = new Object[2];
        final boolean[] finished = new boolean[1];
        UrlRequest r = new UrlRequest("client/user/gym-cards");
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                finished[0] = true;
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                failed[0] = statusCode;
                failed[1] = errorString;
            }
        });
        r.start();
        waitFor("answer", () -> failed[1] != null || finished[0]);
        assertFalse(finished[0]);
        assertEquals(401, failed[0]);
        assertEquals("请先登录", failed[1]);
    }
}
