package com.dorbeza.utils;

import com.dorbeza.base.CardConfig;
import com.dorbeza.web.RequestQueueManager;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Uploads a picture as a multipart/form-data POST (the file under the given field name, plus
 * optional text fields) with the session cookie, and reports through OnUploadProcessListener:
 * initUpload(file size), onUploadProcess(bytes sent so far), then onUploadDone(code, body), where
 * code 1 means the server answered 2xx and body is its raw reply (the envelope is left to the
 * caller). uploadImage runs on the calling thread; the instance methods run on a thread of their
 * own, so their callbacks come off the main thread.
 */
public class UploadPicFileUtils {

    /** Reports an upload's progress and result. */
    public interface OnUploadProcessListener {
        /** The upload starts; fileSize is the file's length in bytes. */
        void initUpload(int fileSize);

        /** uploadSize bytes of the file have been sent. */
        void onUploadProcess(int uploadSize);

        /** responseCode 1: the server answered 2xx and content is its reply; otherwise failed. */
        void onUploadDone(int responseCode, String content);
    }

    private static final int UPLOAD_SUCCESS_CODE = 1;
    private static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
    private static final int UPLOAD_SERVER_ERROR_CODE = 3;
    private static final int UPLOAD_NETWORK_ERROR_CODE = 4;

    private static final MediaType IMAGE_TYPE = MediaType.parse("image/*");

    private static UploadPicFileUtils sInstance;
    private static OkHttpClient sClient;

    /** Milliseconds the last upload of this instance took. */
    private volatile long mRequestTime;

    private UploadPicFileUtils() {
    }

    public static synchronized UploadPicFileUtils getInstance() {
        if (sInstance == null) {
            sInstance = new UploadPicFileUtils();
        }
        return sInstance;
    }

    /** Milliseconds the last uploadMerchantCardImg or uploadUserBkgImg took. */
    public long getRequestTime() {
        return mRequestTime;
    }

    /** Uploads the gym card picture on a background thread. */
    public void uploadMerchantCardImg(File file, String fileKey, String url, Map<String, String> params,
                                      OnUploadProcessListener listener) {
        uploadInBackground(file, fileKey, url, params, listener);
    }

    /** Uploads the user's background picture on a background thread. */
    public void uploadUserBkgImg(File file, String fileKey, String url, Map<String, String> params,
                                 OnUploadProcessListener listener) {
        uploadInBackground(file, fileKey, url, params, listener);
    }

    private void uploadInBackground(final File file, final String fileKey, final String url,
                                    final Map<String, String> params, final OnUploadProcessListener listener) {
        new Thread("upload-pic") {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                uploadImage(file, fileKey, url, params, listener);
                mRequestTime = System.currentTimeMillis() - start;
            }
        }.start();
    }

    /**
     * Uploads on the calling thread, which must not be the main thread.
     *
     * @param file     the picture
     * @param fileKey  form field name of the file, e.g. "img"
     * @param url      full URL, or a path relative to CardConfig.API_URL
     * @param params   further text fields, may be null
     * @param listener told of progress and result, may be null
     */
    public static void uploadImage(File file, String fileKey, String url, Map<String, String> params,
                                   final OnUploadProcessListener listener) {
        if (file == null || !file.exists()) {
            if (listener != null) {
                listener.onUploadDone(UPLOAD_FILE_NOT_EXISTS_CODE, "");
            }
            return;
        }
        if (listener != null) {
            listener.initUpload((int) file.length());
        }

        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
        }
        RequestBody fileBody = new ProgressRequestBody(RequestBody.create(IMAGE_TYPE, file), listener);
        builder.addFormDataPart(fileKey == null ? "file" : fileKey, file.getName(), fileBody);

        Request.Builder request = new Request.Builder().url(absoluteUrl(url)).post(builder.build());
        String token = RequestQueueManager.getToken();
        if (LangUtils.isNotEmpty(token)) {
            request.header("Cookie", token);
        }

        int code;
        String content = "";
        try {
            Response response = getClient().newCall(request.build()).execute();
            content = response.body() == null ? "" : response.body().string();
            code = response.isSuccessful() ? UPLOAD_SUCCESS_CODE : UPLOAD_SERVER_ERROR_CODE;
            LogUtils.d("upload %s -> http %s", url, response.code());
        } catch (IOException e) {
            LogUtils.w(e, "upload failed: %s", url);
            code = UPLOAD_NETWORK_ERROR_CODE;
        }
        if (listener != null) {
            listener.onUploadDone(code, content);
        }
    }

    private static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient();
            sClient.setConnectTimeout(15, TimeUnit.SECONDS);
            sClient.setWriteTimeout(60, TimeUnit.SECONDS);
            sClient.setReadTimeout(30, TimeUnit.SECONDS);
        }
        return sClient;
    }

    private static String absoluteUrl(String url) {
        if (url == null) {
            url = "";
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String base = CardConfig.API_URL;
        if (base.endsWith("/") && url.startsWith("/")) {
            return base + url.substring(1);
        }
        return base + url;
    }

    /** Passes the file through and counts the bytes written. */
    private static class ProgressRequestBody extends RequestBody {

        private final RequestBody mDelegate;
        private final OnUploadProcessListener mListener;

        ProgressRequestBody(RequestBody delegate, OnUploadProcessListener listener) {
            mDelegate = delegate;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mDelegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return mDelegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            Sink counting = new ForwardingSink(sink) {
                private long written = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    if (mListener != null) {
                        mListener.onUploadProcess((int) written);
                    }
                }
            };
            BufferedSink buffered = Okio.buffer(counting);
            mDelegate.writeTo(buffered);
            buffered.flush();
        }
    }
}
