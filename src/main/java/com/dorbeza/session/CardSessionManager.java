/*
 * Holds the app-wide login state and online/offline mode in one lazily created instance and passes
 * changes on to registered listeners. The constructor derives the login state from a stored token
 * and loads the cached user. The setters act only on real changes: they notify listeners, then
 * pull favorites and user info from the server when logged in and online. updateUserInfo refreshes
 * the user asynchronously. The static login and sendVerifyMessage post requests and report through
 * a DataResultListener, and a successful login also switches the state to Login.
 */
package com.dorbeza.session;

import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.user.CardUser;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 保存用户的基本信息
 * 主要有两部分，一是登录状态， 登录和未登录。 二是网络状态，联网还是脱机，决定了是否能够访问网络服务
 */
public class CardSessionManager {

    private static final String SEND_MSG_URL = "send-sms-code";

    public enum SessionMode {
        OnLine, OffLine
    }

    public  interface OnStatusChangedListener {
        public void onNetWorkChanged(SessionMode netMode);
        public void onSessionChanged(SessionStatus status);
        public void onUserInfoUpdated();
        /**
         * 订单状态发生改变时通知
         */
        public void onOrdersChanged(boolean first_load);
    }
    public enum SessionStatus {
        Login, Logout
    }
    //登录
    private static final String LOGIN_URL = "client/login";

    private static CardSessionManager mManager;
    private SessionMode sessionMode = SessionMode.OnLine;
    private SessionStatus sessionStatus = SessionStatus.Logout;

    /**
     * Created on first registration and set back to null by clearStatusChangedListeners; every
     * notify method treats null or empty as no listeners.
     */
    private ArrayList<OnStatusChangedListener> mOnChangedListeners;

    public SessionMode getSessionMode() {
        return sessionMode;
    }

    /**
     * Listeners hear the new mode before the server refresh, and the refresh runs only when logged
     * in and the new mode is OnLine.
     */
    public void setSessionMode(SessionMode sessionMode) {
        if (this.sessionMode != sessionMode) {
            this.sessionMode = sessionMode;
            LogUtils.d("setSessionMode is %s", sessionMode);
            notifyNetWorkStatusChanged(sessionMode);
            needUpdateFromServer();
        }
    }

    /**
     * Needs both conditions; for example, logged in but OffLine makes this a no-op.
     */
    public void needUpdateFromServer() {
        if(isLogin() && isOnLine()) {
            CardDataManager.syncFavoriteList();
            updateUserInfo();
        }
    }

    public SessionStatus getSessionStatus() {
        return sessionStatus;
    }

    public boolean isLogin() {
        return sessionStatus == SessionStatus.Login;
    }

    public boolean isOnLine() {
        return sessionMode == SessionMode.OnLine;
    }

    /**
     * On a switch to Login the order is CardManager.initSession, then the listeners, then the
     * server refresh. A switch to Logout only notifies the listeners.
     */
    public void setSessionStatus(SessionStatus logMode) {
        if (sessionStatus != logMode) {
            sessionStatus = logMode;
            if(isLogin()) {
                CardManager.initSession(CardManager.getApplicationContext());
            }
            notifySessionStatusChanged(logMode);
            //登录后需要刷新状态,退出后不需要刷新状态
            if (isLogin()) {
                needUpdateFromServer();
            }
        }
    }

    private CardSessionManager() {
        // Assigning the field directly skips the initSession call, listener callbacks and server
        // refresh that setSessionStatus would trigger.
        sessionStatus = checkLogin() ? SessionStatus.Login : SessionStatus.Logout;
        LogUtils.d("session login status = %s", sessionStatus);
        if(sessionStatus == SessionStatus.Login) {
            getLocalUserInfo();
        }
    }

    /**
     * Creates the single instance on the first call, without locking.
     */
    public static CardSessionManager getSessionManager() {
        if (mManager == null) {
            mManager = new CardSessionManager();
        }
        return mManager;
    }

    public synchronized void registerStatusChangedListener(OnStatusChangedListener listener) {
        if (listener == null) {
            return;
        }
        if (mOnChangedListeners == null) {
            mOnChangedListeners = new ArrayList<>();
        }
        // contains compares with equals, so a listener that is already present is not added twice.
        if (!mOnChangedListeners.contains(listener)) {
            mOnChangedListeners.add(listener);
        }
    }

    public synchronized void unregisterStatusChangedListener(OnStatusChangedListener listener) {
        if (listener == null || mOnChangedListeners == null) {
            return;
        }
        Iterator<OnStatusChangedListener> iterator = mOnChangedListeners.iterator();
        while (iterator.hasNext()) {
            // Matches by reference and removes every such entry.
            if (iterator.next() == listener) {
                iterator.remove();
            }
        }
    }

    public void clearStatusChangedListeners() {
        if (mOnChangedListeners != null) {
            mOnChangedListeners.clear();
            mOnChangedListeners = null;
        }
    }

    /**
     * The user is nulled before the status change, so listeners already see no user.
     * onUserInfoUpdated fires even when the status was already Logout.
     */
    public void clearSession() {
        cardUser = null;
        setSessionStatus(SessionStatus.Logout);
        notifyUserInfoUpdated();
    }

    /**
     * Drops all listeners and sets the mode back to OnLine without any notification; the login
     * state and user stay as they are.
     */
    public void resetSession() {
        clearStatusChangedListeners();
        sessionMode = SessionMode.OnLine;
    }

    private CardUser cardUser;
    public CardUser getCardUser() {
        return cardUser;
    }

    //会员剩余天数
    public int getRamainDays() {
        // Returns 0 when no user is loaded.
        return cardUser == null ? 0 : cardUser.getRamainDays();
    }

    public void setCardUser(CardUser cardUser) {
        this.cardUser = cardUser;
    }

    public void updateUserInfo() {
        CardDataManager.fetchUserInfo(new CardDataManager.DataResultListener() {
            @Override
            public void onFinish(boolean ret, Object... params) {
                // The user is replaced only on success with at least one result; a failure keeps
                // the previous user and sends no notification.
                if (ret && params != null && params.length > 0) {
                    cardUser = (CardUser) params[0];
                    notifyUserInfoUpdated();
                }
            }
        });
    }

    public boolean needFetchMessage() {
        String value = IOUtils.getPreferenceValue("push_need_fetch_message");
        return "true".equals(value);
    }

    public void markNeedFetchMessage() {
        // Stores the string false, so needFetchMessage returns false until the preference holds
        // true again.
        IOUtils.savePreferenceValue("push_need_fetch_message", "false");
    }
    public void notifyOrders(boolean order){
        notifyOrdersChanged(order);
    }

    /**
     * Each notify method calls its listeners while holding this object's lock.
     */
    private synchronized void notifyNetWorkStatusChanged(SessionMode mode) {
        if (mode == null || LangUtils.isEmpty(mOnChangedListeners)) {
            return;
        }
        Iterator<OnStatusChangedListener> iterator = mOnChangedListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onNetWorkChanged(mode);
        }
    }

    private synchronized void notifySessionStatusChanged(SessionStatus mode) {
        if (mode == null || LangUtils.isEmpty(mOnChangedListeners)) {
            return;
        }
        Iterator<OnStatusChangedListener> iterator = mOnChangedListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onSessionChanged(mode);
        }
    }

    private synchronized void notifyUserInfoUpdated() {
        if (LangUtils.isEmpty(mOnChangedListeners)) {
            return;
        }
        Iterator<OnStatusChangedListener> iterator = mOnChangedListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onUserInfoUpdated();
        }
    }
    private synchronized void notifyOrdersChanged(boolean order) {
        if (LangUtils.isEmpty(mOnChangedListeners)) {
            return;
        }
        Iterator<OnStatusChangedListener> iterator = mOnChangedListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onOrdersChanged(order);
        }
    }

    /**
     * Any non-empty stored token counts as logged in; it is not checked against the server here.
     */
    private boolean checkLogin() {
        String token = IOUtils.getPreferenceValue("remember_token");
        return LangUtils.isNotEmpty(token);
    }

    private void getLocalUserInfo() {
        String localString = IOUtils.getPreferenceValue("card_user_json_data");
        // An empty or missing cache leaves cardUser null.
        if (LangUtils.isNotEmpty(localString)) {
            JSONObject data =  WebUtils.parseJsonObject(localString);
            cardUser = CardUser.getCardUserByJson(data);
        }
    }

    public static void login(String phone, String verifyCode, final CardDataManager.DataResultListener listener) {
        UrlRequest urlRequest = new UrlRequest(LOGIN_URL);
        urlRequest.addPostParam("phone", phone);
        urlRequest.addPostParam("sms_code", verifyCode);
        urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject json = request.getJsonData();
                // A missing code, or missing JSON, reads as -1 and so counts as failure.
                int code = WebUtils.getJsonInt(json, "code", -1);
                if (code == 0) {
                    // The state switch, with its listener callbacks and server refresh, happens
                    // before the caller's listener hears of success.
                    CardSessionManager.getSessionManager().setSessionStatus(SessionStatus.Login);
                    if (listener != null) {
                        listener.onFinish(true);
                    }
                } else {
                    String msg = WebUtils.getJsonString(json, "msg", "");
                    if (listener != null) {
                        // The server message, or an empty string, is passed as the only extra
                        // parameter; the transport-failure path below passes none.
                        listener.onFinish(false, msg);
                    }
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode) {
                if (listener != null) {
                    listener.onFinish(false);
                }
            }
        });
        urlRequest.startImmediate();
    }

    public static void sendVerifyMessage(final String phone,final CardDataManager.DataResultListener listener) {
        HashMap<String,Object> params = new HashMap<>();
        params.put("phone",phone);
        params.put("type", 2);
        UrlRequest urlRequest = new UrlRequest(SEND_MSG_URL, params);
        urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject json = request.getJsonData();
                int code = WebUtils.getJsonInt(json, "code", -1);
                // The caller gets only true or false, with no server message, and a transport
                // failure reports false the same way.
                if (code == 0 && listener != null) {
                    listener.onFinish(true);
                } else if (listener != null) {
                    listener.onFinish(false);
                }
            }
            @Override
            public void requestFailed(UrlRequest request, int statusCode) {
                if (listener != null) {
                    listener.onFinish(false);
                }
            }
        });
        urlRequest.startImmediate();
    }
}
