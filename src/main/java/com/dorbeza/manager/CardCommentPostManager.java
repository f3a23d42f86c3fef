package com.dorbeza.manager;

import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.dorbeza.model.CardComment;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.web.UrlRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论发布管理。
 * Publishes a gym comment in the background (POST comment/publish). The comment is first kept
 * locally per gym (preference "local_comment_&lt;gid&gt;"), so that a screen can show it and
 * send it again while it is not on the server; it is removed once the server accepted it.
 * Registered listeners hear of each attempt's result.
 */
public class CardCommentPostManager {

    private static final String PUBLISH_URL = "comment/publish";
    private static final String PREF_LOCAL_COMMENT = "local_comment_";

    /**
     * Told, on a background thread, whether a comment reached the server.
     */
    public interface OnPostStateChangedListener {
        void onPostState(CardComment comment, boolean success);
    }

    private static CardCommentPostManager sInstance;

    private final List<OnPostStateChangedListener> listeners = new ArrayList<>();

    public static synchronized CardCommentPostManager getInstance() {
        if (sInstance == null) {
            sInstance = new CardCommentPostManager();
        }
        return sInstance;
    }

    /**
     * The comment on the gym kept locally because it has not reached the server yet, or null.
     */
    public static CardComment getLocalComment(int merchantID) {
        String saved = IOUtils.getPreferenceValue(PREF_LOCAL_COMMENT + merchantID);
        if (LangUtils.isEmpty(saved)) {
            return null;
        }
        try {
            Object o = IOUtils.deserialize(Base64.decode(saved, Base64.DEFAULT));
            return o instanceof CardComment ? (CardComment) o : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void saveLocalComment(CardComment comment) {
        byte[] bytes = IOUtils.serialize(comment);
        if (bytes != null) {
            IOUtils.savePreferenceValue(PREF_LOCAL_COMMENT + comment.getMerchantID(),
                    Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
    }

    private static void removeLocalComment(CardComment comment) {
        IOUtils.removePreferenceValue(PREF_LOCAL_COMMENT + comment.getMerchantID());
    }

    public synchronized void registerOnPostStateChangedListener(OnPostStateChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregisterOnPostStateChangedListener(OnPostStateChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Keeps the comment locally and sends it: gid, content, rating, courses (the course types
     * joined by ',') and imgs (JSON array of the picture URLs).
     */
    public void postComment(final CardComment comment) {
        if (comment == null) {
            return;
        }
        saveLocalComment(comment);
        UrlRequest r = new UrlRequest(PUBLISH_URL);
        r.addPostParam("gid", comment.getMerchantID());
        r.addPostParam("content", comment.getContent() == null ? "" : comment.getContent());
        r.addPostParam("rating", comment.getRating());
        StringBuilder courses = new StringBuilder();
        int[] types = comment.getCourses();
        if (types != null) {
            for (int t : types) {
                if (courses.length() > 0) {
                    courses.append(',');
                }
                courses.append(t);
            }
        }
        r.addPostParam("courses", courses.toString());
        JSONArray imgs = new JSONArray();
        List<String> paths = comment.parseImgsPathes();
        if (paths != null) {
            imgs.addAll(paths);
        }
        r.addPostParam("imgs", imgs.toJSONString());
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                removeLocalComment(comment);
                notifyState(comment, true);
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                notifyState(comment, false);
            }
        });
        r.start();
    }

    private void notifyState(CardComment comment, boolean success) {
        ArrayList<OnPostStateChangedListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (OnPostStateChangedListener l : copy) {
            l.onPostState(comment, success);
        }
    }
}
