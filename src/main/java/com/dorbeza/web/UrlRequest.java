package com.dorbeza.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.dorbeza.base.CardConfig;
import com.dorbeza.base.net.XService;
import com.dorbeza.base.net.model.BaseRequestParam;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个网络请求。
 * A relative path (with or without a leading '/') is resolved against {@link CardConfig#API_URL}
 * (or the base URL given to the constructor); an absolute http(s) URL is used as it is. The
 * constructor's params go into the query string of a GET; once {@link #addPostParam} is called the
 * request becomes a POST form carrying both. The session cookie kept by
 * {@link RequestQueueManager} is sent with every request.
 * <p>
 * The server answers with the envelope {"code":0,"msg":"","data":...}: code 0 calls
 * {@link RequestDelegate#requestFinished}, any other code calls
 * {@link RequestDelegate#requestFailed(UrlRequest, int, String)} with the code and msg, and an HTTP
 * or IO failure calls it with the HTTP status (or -1) and a message. Callbacks arrive on the thread
 * that ran the request: a background thread for {@link #start()}, the calling thread for
 * {@link #startImmediate()}.
 */
public class UrlRequest {

    /**
     * 请求回调。Implementors override the callbacks they need; the 3-argument failure callback
     * forwards to the 2-argument one by default.
     */
    public interface RequestDelegate {

        void requestFinished(UrlRequest request);

        default void requestFailed(UrlRequest request, int statusCode) {
        }

        default void requestFailed(UrlRequest request, int statusCode, String errorString) {
            requestFailed(request, statusCode);
        }
    }

    /**
     * The XService request this UrlRequest was built for, if any, and its parameters.
     */
    public static class NetworkParam {
        public XService service;
        public BaseRequestParam requestParam;
        public Class<?> resultClass;

        public NetworkParam(XService service, BaseRequestParam requestParam, Class<?> resultClass) {
            this.service = service;
            this.requestParam = requestParam;
            this.resultClass = resultClass;
        }
    }

    private final String path;
    private final String baseUrl;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private Map<String, Object> postParams;
    private RequestDelegate delegate;
    private Class<?> modelClass;
    private Object modelObject;
    private NetworkParam networkParam;
    private boolean rawResponse;

    private volatile int statusCode;
    private volatile boolean responseError;
    private byte[] responseBytes;
    private JSONObject responseJson;

    public UrlRequest(String path) {
        this(path, null, null);
    }

    public UrlRequest(String path, Map<String, Object> params) {
        this(path, params, null);
    }

    /**
     * @param baseUrl base that a relative path is resolved against, instead of the API base
     */
    public UrlRequest(String path, Map<String, Object> params, String baseUrl) {
        this.path = path == null ? "" : path.trim();
        this.baseUrl = baseUrl;
        if (params != null) {
            this.params.putAll(params);
        }
    }

    public void setDelegate(RequestDelegate delegate) {
        this.delegate = delegate;
    }

    public RequestDelegate getDelegate() {
        return delegate;
    }

    /**
     * Adds a form field; the request is then sent as a POST.
     */
    public void addPostParam(String key, Object value) {
        if (postParams == null) {
            postParams = new LinkedHashMap<>();
        }
        postParams.put(key, value);
    }

    public void setModelClass(Class<?> modelClass) {
        this.modelClass = modelClass;
        this.modelObject = null;
    }

    /**
     * The "data" of the response parsed into the class given to {@link #setModelClass}, or null.
     */
    public Object getModelObject() {
        if (modelObject == null && modelClass != null) {
            Object data = getData();
            if (data != null) {
                try {
                    modelObject = JSON.parseObject(JSON.toJSONString(data), modelClass,
                            Feature.SupportNonPublicField);
                } catch (RuntimeException e) {
                    modelObject = null;
                }
            }
        }
        return modelObject;
    }

    public NetworkParam getNetworkParam() {
        return networkParam;
    }

    public void setNetworkParam(NetworkParam networkParam) {
        this.networkParam = networkParam;
    }

    /**
     * The full URL: base + path, plus the query string of a GET.
     */
    public String getUrl() {
        String base = resolveUrl();
        if (isPost() || params.isEmpty()) {
            return base;
        }
        HttpUrl url = HttpUrl.parse(base);
        if (url == null) {
            return base;
        }
        HttpUrl.Builder builder = url.newBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            addQuery(builder, e.getKey(), e.getValue());
        }
        return builder.build().toString();
    }

    public String getPath() {
        return path;
    }

    public boolean isPost() {
        return postParams != null;
    }

    /**
     * Sends the request on the request queue's background threads.
     */
    public void start() {
        RequestQueueManager.execute(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        });
    }

    /**
     * Sends the request now, on the calling thread.
     */
    public void startImmediate() {
        perform();
    }

    /**
     * Sends the request now; with rawResponse true the body is not read as a JSON envelope (an
     * image for instance) and any HTTP 200 answer is a success.
     */
    public void startImmediate(boolean rawResponse) {
        this.rawResponse = rawResponse;
        perform();
    }

    /**
     * HTTP status of the answer, or -1 when no answer arrived.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * True when the server answered with an envelope whose code is not 0 (a business error), as
     * opposed to a network or HTTP failure.
     */
    public boolean isResponseError() {
        return responseError;
    }

    /**
     * The whole response body as JSON (the envelope), or null.
     */
    public JSONObject getResponseJson() {
        return responseJson;
    }

    /**
     * The "data" object of the response, or null when it is not an object.
     */
    public JSONObject getJsonData() {
        Object data = getData();
        return data instanceof JSONObject ? (JSONObject) data : null;
    }

    /**
     * The "data" array of the response, or null when it is not an array.
     */
    public JSONArray getJsonArrayData() {
        Object data = getData();
        return data instanceof JSONArray ? (JSONArray) data : null;
    }

    /**
     * The "data" of the response as an int, or -1 when it is not a number.
     */
    public int getJsonInt() {
        Object data = getData();
        if (data instanceof Number) {
            return ((Number) data).intValue();
        }
        if (data instanceof String) {
            try {
                return Integer.parseInt(((String) data).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * The "data" of the response as text: a string as it is, an object or array as JSON text.
     */
    public String getStringData() {
        Object data = getData();
        if (data == null) {
            return null;
        }
        if (data instanceof String) {
            return (String) data;
        }
        return JSON.toJSONString(data);
    }

    /**
     * The response body decoded as an image, or null.
     */
    public Bitmap getImageData() {
        byte[] bytes = responseBytes;
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The raw response body, or null.
     */
    public byte[] getResponseBytes() {
        return responseBytes;
    }

    private Object getData() {
        JSONObject json = responseJson;
        return json == null ? null : json.get("data");
    }

    private String resolveUrl() {
        String lower = path.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return path;
        }
        String base = baseUrl != null ? baseUrl : CardConfig.API_URL;
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return base + p;
    }

    private static void addQuery(HttpUrl.Builder builder, String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        if (value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                addQuery(builder, key, Array.get(value, i));
            }
        } else if (value instanceof Iterable) {
            Iterator<?> it = ((Iterable<?>) value).iterator();
            while (it.hasNext()) {
                addQuery(builder, key, it.next());
            }
        } else {
            builder.addQueryParameter(key, String.valueOf(value));
        }
    }

    private static void addForm(FormEncodingBuilder builder, String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        if (value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                addForm(builder, key, Array.get(value, i));
            }
        } else if (value instanceof Iterable) {
            Iterator<?> it = ((Iterable<?>) value).iterator();
            while (it.hasNext()) {
                addForm(builder, key, it.next());
            }
        } else {
            builder.add(key, String.valueOf(value));
        }
    }

    private Request buildRequest() {
        Request.Builder builder = new Request.Builder();
        if (isPost()) {
            builder.url(resolveUrl());
            FormEncodingBuilder form = new FormEncodingBuilder();
            for (Map.Entry<String, Object> e : params.entrySet()) {
                addForm(form, e.getKey(), e.getValue());
            }
            for (Map.Entry<String, Object> e : postParams.entrySet()) {
                addForm(form, e.getKey(), e.getValue());
            }
            if (params.isEmpty() && postParams.isEmpty()) {
                // An empty form still has to be a valid POST body.
                form.add("_", "");
            }
            builder.post(form.build());
        } else {
            builder.url(getUrl());
        }
        String token = RequestQueueManager.getToken();
        if (token != null && token.length() > 0) {
            builder.header("Cookie", token);
        }
        return builder.build();
    }

    /**
     * Runs the request on the current thread and reports the result to the delegate.
     */
    private void perform() {
        statusCode = -1;
        responseError = false;
        responseBytes = null;
        responseJson = null;
        modelObject = null;
        Response response;
        try {
            Request request = buildRequest();
            response = RequestQueueManager.getClient().newCall(request).execute();
        } catch (IOException | RuntimeException e) {
            notifyFailed(-1, "网络连接失败");
            return;
        }
        statusCode = response.code();
        RequestQueueManager.saveCookies(response.headers("Set-Cookie"));
        try {
            responseBytes = response.body().bytes();
        } catch (IOException | RuntimeException e) {
            notifyFailed(-1, "网络连接失败");
            return;
        }

        JSONObject json = null;
        if (!rawResponse && responseBytes != null) {
            try {
                Object parsed = JSON.parse(new String(responseBytes, "UTF-8"));
                if (parsed instanceof JSONObject) {
                    json = (JSONObject) parsed;
                }
            } catch (Exception e) {
                json = null;
            }
        }
        responseJson = json;

        if (statusCode < 200 || statusCode >= 300) {
            String msg = json != null ? json.getString("msg") : null;
            notifyFailed(statusCode, msg != null ? msg : response.message());
            return;
        }
        if (rawResponse) {
            notifyFinished();
            return;
        }
        if (json == null) {
            notifyFailed(-1, "数据格式错误");
            return;
        }
        Integer code = json.getInteger("code");
        if (code == null || code != 0) {
            responseError = true;
            String msg = json.getString("msg");
            notifyFailed(code == null ? -1 : code, msg == null ? "" : msg);
            return;
        }
        notifyFinished();
    }

    private void notifyFinished() {
        RequestDelegate d = delegate;
        if (d != null) {
            d.requestFinished(this);
        }
    }

    private void notifyFailed(int code, String message) {
        RequestDelegate d = delegate;
        if (d != null) {
            d.requestFailed(this, code, message);
        }
    }
}
