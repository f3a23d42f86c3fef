// Stand-in for the Sina Weibo SDK so the app builds and runs here, not the vendor's code.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A Weibo access token: "uid", "access_token", "refresh_token", "expires_in" (seconds from now,
 * kept as an absolute expiry time in epoch milliseconds) and "phone_num". The setters let a
 * token store rebuild a saved token.
 */
public class Oauth2AccessToken {

    private String uid = "";
    private String token = "";
    private String refreshToken = "";
    private long expiresTime;
    private String phoneNum = "";

    public Oauth2AccessToken() {
    }

    /** Reads a token from the values a sign-in delivers; an empty token when values is null. */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken t = new Oauth2AccessToken();
        if (values != null) {
            t.setUid(values.getString("uid"));
            t.setToken(values.getString("access_token"));
            t.setRefreshToken(values.getString("refresh_token"));
            t.setExpiresIn(values.getString("expires_in"));
            t.setPhoneNum(values.getString("phone_num"));
        }
        return t;
    }

    /** Reads a token from a JSON answer; an empty token when the text is not a JSON object. */
    public static Oauth2AccessToken parseAccessToken(String json) {
        Oauth2AccessToken t = new Oauth2AccessToken();
        if (TextUtils.isEmpty(json)) {
            return t;
        }
        JSONObject o;
        try {
            o = JSON.parseObject(json);
        } catch (RuntimeException e) {
            return t;
        }
        if (o != null) {
            t.setUid(o.getString("uid"));
            t.setToken(o.getString("access_token"));
            t.setRefreshToken(o.getString("refresh_token"));
            t.setExpiresIn(o.getString("expires_in"));
            t.setPhoneNum(o.getString("phone_num"));
        }
        return t;
    }

    /** True when there is a token; whether it has expired is told by {@link #getExpiresTime()}. */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid == null ? "" : uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken == null ? "" : refreshToken;
    }

    /** Expiry as epoch milliseconds (0 = unknown). */
    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum == null ? "" : phoneNum;
    }

    private void setExpiresIn(String seconds) {
        if (TextUtils.isEmpty(seconds)) {
            return;
        }
        try {
            long s = Long.parseLong(seconds.trim());
            if (s > 0) {
                expiresTime = System.currentTimeMillis() + s * 1000L;
            }
        } catch (NumberFormatException e) {
            // left unknown
        }
    }
}
