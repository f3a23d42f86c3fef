package com.dorbeza.web;

import android.content.Context;

import com.dorbeza.utils.IOUtils;
import com.squareup.okhttp.OkHttpClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 网络请求队列。
 * Owns the HTTP client and the background threads that run {@link UrlRequest#start()}, and keeps
 * the session cookie that the server sets at log-in: it is saved in the preferences under
 * "remember_token" (as the Cookie header value, e.g. "remember_token=abc") and sent with every
 * request.
 */
public class RequestQueueManager {

    /**
     * Preference key of the session cookie; a non-empty value means a user is logged in.
     */
    public static final String PREF_TOKEN = "remember_token";

    private static OkHttpClient sClient;
    private static ExecutorService sExecutor;
    private static final Map<String, String> sCookies = new LinkedHashMap<>();
    private static boolean sCookiesLoaded;

    /**
     * Called once at start-up: creates the client and loads the saved session cookie.
     */
    public static void initialize(Context context) {
        getClient();
        synchronized (sCookies) {
            sCookiesLoaded = false;
            loadCookies();
        }
    }

    static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(15, TimeUnit.SECONDS);
            client.setReadTimeout(20, TimeUnit.SECONDS);
            client.setWriteTimeout(20, TimeUnit.SECONDS);
            client.setFollowRedirects(true);
            sClient = client;
        }
        return sClient;
    }

    static synchronized void execute(Runnable runnable) {
        if (sExecutor == null) {
            sExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
                private int count;

                @Override
                public synchronized Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "url-request-" + (++count));
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        sExecutor.execute(runnable);
    }

    /**
     * The session cookie as a Cookie header value ("name=value; ..."), or "" when there is none.
     */
    public static String getToken() {
        synchronized (sCookies) {
            loadCookies();
            return cookieHeader();
        }
    }

    /**
     * Forgets the session cookie (log-out).
     */
    public static void clearToken() {
        synchronized (sCookies) {
            sCookies.clear();
            sCookiesLoaded = true;
            try {
                IOUtils.removePreferenceValue(PREF_TOKEN);
            } catch (RuntimeException e) {
                // preferences not available: the cookie was only in memory
            }
        }
    }

    /**
     * Keeps the cookies of a response's Set-Cookie headers; an empty value or Max-Age=0 removes
     * the cookie.
     */
    static void saveCookies(List<String> setCookies) {
        if (setCookies == null || setCookies.isEmpty()) {
            return;
        }
        synchronized (sCookies) {
            loadCookies();
            for (String header : setCookies) {
                if (header == null) {
                    continue;
                }
                String[] parts = header.split(";");
                int eq = parts[0].indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String name = parts[0].substring(0, eq).trim();
                String value = parts[0].substring(eq + 1).trim();
                boolean expired = value.length() == 0;
                for (int i = 1; i < parts.length; i++) {
                    String attr = parts[i].trim().toLowerCase();
                    if (attr.equals("max-age=0") || attr.startsWith("max-age=-")) {
                        expired = true;
                    }
                }
                if (expired) {
                    sCookies.remove(name);
                } else {
                    sCookies.put(name, value);
                }
            }
            String header = cookieHeader();
            try {
                if (header.length() == 0) {
                    IOUtils.removePreferenceValue(PREF_TOKEN);
                } else {
                    IOUtils.savePreferenceValue(PREF_TOKEN, header);
                }
            } catch (RuntimeException e) {
                // preferences not available: keep the cookie in memory only
            }
        }
    }

    private static void loadCookies() {
        if (sCookiesLoaded) {
            return;
        }
        String saved = null;
        try {
            saved = IOUtils.getPreferenceValue(PREF_TOKEN);
        } catch (RuntimeException e) {
            return;
        }
        sCookiesLoaded = true;
        sCookies.clear();
        if (saved == null || saved.length() == 0) {
            return;
        }
        for (String part : saved.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                sCookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
    }

    private static String cookieHeader() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sCookies.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
