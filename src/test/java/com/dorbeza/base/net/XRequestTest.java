/*
 * Sends a real request through XRequest.startRequest to the user-status path, asking for it to be
 * parsed as UserPhysicalRecordResponse, and records which XResponse callback fires. Each callback
 * writes a tagged string into one shared slot. The test can then tell success, server error and
 * net error apart and read the code that came with each.
 */
package com.dorbeza.base.net;

import com.dorbeza.AppTestCase;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.model.response.UserPhysicalRecordResponse;
import com.dorbeza.web.UrlRequest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Rule: an answer whose data the result class cannot read reaches onXNetError, not a success without a result. */
public class XRequestTest extends AppTestCase {

    @Test
    public void dataTheResultClassCannotReadIsANetError() throws Exception {
        login(USER_ZHANG);
        // A one-element array lets the anonymous callbacks, which may capture only effectively
        // final locals, hand their answer back.
        final String[] answer = new String[1];
        XRequest.startRequest(new XResponse() {
            @Override
            public void onXResponseSuccess(UrlRequest request, BaseResult result) {
                answer[0] = "success " + result;
            }

            @Override
            public void onXResponseError(UrlRequest request, int code, String message) {
                answer[0] = "error " + code;
            }

            @Override
            public void onXNetError(UrlRequest request, int statusCode) {
                answer[0] = "net error " + statusCode;
            }
        }, "client/gym/1/user-status", UserPhysicalRecordResponse.class); // a page without "items"
        waitFor("the answer", () -> answer[0] != null);
        // A success or a server error would begin with a different word, and the net-error path
        // must report status -1.
        assertEquals("net error -1", answer[0]);
    }
}
