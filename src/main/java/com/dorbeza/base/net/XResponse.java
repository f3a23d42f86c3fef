package com.dorbeza.base.net;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.web.UrlRequest;

/**
 * XService 请求的回调，以及解析响应的工具方法。
 * {@link XRequest} calls these on the main thread. BaseActivity and BaseFragment implement it and
 * forward to their onResponseSuccess / onResponseError / onNetError hooks.
 */
public interface XResponse {

    /**
     * The server answered with code 0; result is the response parsed into the service's class.
     */
    void onXResponseSuccess(UrlRequest request, BaseResult result);

    /**
     * The server answered with a code other than 0 and its msg.
     */
    void onXResponseError(UrlRequest request, int code, String message);

    /**
     * No usable answer: the HTTP status, or -1 for a network failure, a body that is not JSON or
     * data that the service's class cannot read.
     */
    void onXNetError(UrlRequest request, int statusCode);

    /**
     * A top-level string of the response body (e.g. "msg"), or "" when absent.
     */
    static String getResponseStr(UrlRequest request, String key) {
        if (request == null || key == null) {
            return "";
        }
        JSONObject json = request.getResponseJson();
        if (json == null) {
            return "";
        }
        String value = json.getString(key);
        return value == null ? "" : value;
    }

    /**
     * Builds a response of the given class from the JSON text of a "data" payload and the code;
     * null when the class cannot be created or cannot read the data.
     */
    static <T extends BaseResult> T parseJson(Class<T> cls, String dataJson, int code) {
        if (cls == null) {
            return null;
        }
        try {
            T result = cls.newInstance();
            result.code = code;
            result.arrangeResponseData(dataJson);
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
