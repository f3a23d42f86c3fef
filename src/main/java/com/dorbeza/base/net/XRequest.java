package com.dorbeza.base.net;

import android.os.Handler;
import android.os.Looper;

import com.dorbeza.base.net.model.BaseRequestParam;
import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.web.UrlRequest;

import java.util.List;
import java.util.Map;

/**
 * 发起 XService 请求。
 * Builds the {@link UrlRequest} of a service (path, method and params from the
 * {@link BaseRequestParam}), sends it on the request queue, parses the answer into the service's
 * {@link BaseResult} class and calls the {@link XResponse} back on the main thread.
 */
public final class XRequest {

    private static Handler sMainHandler;

    private XRequest() {
    }

    public static UrlRequest startRequest(XResponse callback, XService service) {
        return startRequest(callback, service, null);
    }

    public static UrlRequest startRequest(XResponse callback, XService service, BaseRequestParam param) {
        List<Object> urlParams = param != null ? param.buildUrlParams() : null;
        Map<String, Object> params = param != null ? param.buildParams() : null;
        String path = service.getPath(urlParams);
        UrlRequest request;
        if (service.isPost()) {
            request = new UrlRequest(path);
            if (params != null) {
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    request.addPostParam(e.getKey(), e.getValue());
                }
            } else {
                request.addPostParam("_", "");
            }
        } else {
            request = new UrlRequest(path, params);
        }
        request.setNetworkParam(new UrlRequest.NetworkParam(service, param, service.resultClass));
        send(callback, request, service.resultClass);
        return request;
    }

    /**
     * Requests a URL given by the server (a "more_url" page). The service is found from the URL's
     * path, so {@link #isSameUrl} and the response class are those of the first page.
     */
    public static UrlRequest startRequest(XResponse callback, String url) {
        XService service = XService.fromUrl(url);
        return startRequest(callback, url, service != null ? service.resultClass : BaseResult.class);
    }

    /**
     * Requests a URL given by the server and parses the answer into cls.
     */
    public static UrlRequest startRequest(XResponse callback, String url, Class<? extends BaseResult> cls) {
        UrlRequest request = new UrlRequest(url);
        request.setNetworkParam(new UrlRequest.NetworkParam(XService.fromUrl(url), null, cls));
        send(callback, request, cls);
        return request;
    }

    /**
     * True when the request was made for the given service.
     */
    public static boolean isSameUrl(XService service, UrlRequest request) {
        return service != null && request != null && request.getNetworkParam() != null
                && request.getNetworkParam().service == service;
    }

    private static void send(final XResponse callback, UrlRequest request, final Class<? extends BaseResult> cls) {
        request.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(final UrlRequest r) {
                Class<? extends BaseResult> resultClass = cls != null ? cls : BaseResult.class;
                final BaseResult result = XResponse.parseJson(resultClass, r.getStringData(), 0);
                if (result != null) {
                    result.msg = XResponse.getResponseStr(r, "msg");
                }
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (result == null) {
                            // data that the result class cannot read is no usable answer
                            callback.onXNetError(r, -1);
                        } else {
                            callback.onXResponseSuccess(r, result);
                        }
                    }
                });
            }

            @Override
            public void requestFailed(final UrlRequest r, final int statusCode, final String errorString) {
                final boolean responseError = r.isResponseError();
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (responseError) {
                            callback.onXResponseError(r, statusCode, errorString);
                        } else {
                            callback.onXNetError(r, statusCode);
                        }
                    }
                });
            }
        });
        request.start();
    }

    private static synchronized void postToMain(Runnable runnable) {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        sMainHandler.post(runnable);
    }
}
