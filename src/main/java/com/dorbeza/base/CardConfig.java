package com.dorbeza.base;

/**
 * 应用的服务器配置。
 * API_URL is the base of every relative request path; it is read from the Java system property
 * "card.api.url" so that runs and tests can point the app at the local replacement server. It
 * always ends with '/'.
 */
public class CardConfig {

    /**
     * Base URL of the API server, ending with '/'.
     */
    public static String API_URL = withSlash(System.getProperty("card.api.url", "http://127.0.0.1:8003/"));

    /**
     * Base URL of the web (captcha) pages; the same server as the API.
     */
    public static String DEFAULT_SSL_WEB_URL = API_URL;

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
