package com.dorbeza.manager;

import android.app.Activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.MainActivity;
import com.dorbeza.model.AddressMessage;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.MerchantCard;
import com.dorbeza.model.event.CircleInfoChangedEvent;
import com.dorbeza.model.event.NetWorkChangedEvent;
import com.dorbeza.model.event.OrdersChangedEvent;
import com.dorbeza.model.event.SessionChangedEvent;
import com.dorbeza.model.event.UserInfoUpdatedEvent;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.RequestQueueManager;
import com.dorbeza.web.UrlRequest;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 保存用户的基本信息
 * 主要有两部分，一是登录状态， 登录和未登录。 二是网络状态，联网还是脱机，决定了是否能够访问网络服务
 * <p>
 * The user is logged in while the server's session cookie is kept (RequestQueueManager); the
 * user itself is cached as JSON in the preference "card_user_json_data". Changes are posted on
 * EventBus: SessionChangedEvent, NetWorkChangedEvent, UserInfoUpdatedEvent, OrdersChangedEvent,
 * CircleInfoChangedEvent.
 */
public class CardSessionManager {

    private static final String LOGIN_URL = "client/login";
    private static final String SEND_MSG_URL = "send-sms-code";
    private static final String UNREAD_CIRCLE_URL = "xxquan/unread-count";
    private static final String UNREAD_MESSAGE_URL = "client/message/unread";

    private static final String PREF_ADDRESS = "card_user_address_data";
    private static final String PREF_LAST_READ_MSG_ID = "last_read_msg_id";
    private static final String PREF_HAS_UNREAD_MSG = "has_unread_message";
    private static final String PREF_LAST_READ_CARE_MSG_ID = "last_read_circle_care_msg_id";

    /**
     * A check of the circle counters that is not forced is skipped within this time of the last.
     */
    private static final long UNREAD_CHECK_INTERVAL = 30 * 1000L;

    public enum SessionMode {
        OnLine, OffLine
    }

    public enum SessionStatus {
        Login, Logout
    }

    private static CardSessionManager mManager;

    private SessionMode sessionMode = SessionMode.OnLine;
    private SessionStatus sessionStatus = SessionStatus.Logout;
    private CardUser cardUser;
    private List<MerchantCard> localMerchantCards;
    private boolean userCareGymCountChanged;
    private volatile int unreadCircleCareCount;
    private volatile int unreadCareMsgCount;
    private long lastUnreadCircleCheck;

    /**
     * Ids of unactivated cards whose reminder the user closed; kept for the process.
     */
    public ArrayList<Long> closedActiveCard = new ArrayList<>();

    private CardSessionManager() {
        sessionStatus = checkLogin() ? SessionStatus.Login : SessionStatus.Logout;
        LogUtils.d("session login status = %s", sessionStatus);
        if (sessionStatus == SessionStatus.Login) {
            getLocalUserInfo();
        }
    }

    public static synchronized CardSessionManager getSessionManager() {
        if (mManager == null) {
            mManager = new CardSessionManager();
        }
        return mManager;
    }

    // ---------------------------------------------------------------- session state

    public SessionMode getSessionMode() {
        return sessionMode;
    }

    public void setSessionMode(SessionMode sessionMode) {
        if (sessionMode != null && this.sessionMode != sessionMode) {
            this.sessionMode = sessionMode;
            LogUtils.d("setSessionMode is %s", sessionMode);
            EventBus.getDefault().post(new NetWorkChangedEvent(sessionMode));
            needUpdateFromServer();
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
     * Changes the log-in state; a log-in then refreshes the user from the server.
     */
    public void setSessionStatus(SessionStatus status) {
        if (status != null && sessionStatus != status) {
            sessionStatus = status;
            if (isLogin()) {
                CardManager.initSession(CardManager.getApplicationContext());
            }
            EventBus.getDefault().post(new SessionChangedEvent(status));
            if (isLogin()) {
                needUpdateFromServer();
            }
        }
    }

    /**
     * Refreshes the user, the unread counters, the unread system message flag and the card price
     * lists (cached for the buy screens) when logged in and online.
     */
    public void needUpdateFromServer() {
        if (isLogin() && isOnLine()) {
            updateUserInfo();
            checkUnreadCircle(true);
            checkHasUnreadMessage();
            CardCityPriceManager.getInstance().syncCityPrice();
            CardCityPriceManager.getInstance().syncCitySpecialPrice();
        }
    }

    /**
     * Forgets the user (log-out); the session cookie is cleared by CardManager.destroySession.
     */
    public void clearSession() {
        cardUser = null;
        localMerchantCards = null;
        unreadCircleCareCount = 0;
        unreadCareMsgCount = 0;
        setSessionStatus(SessionStatus.Logout);
        EventBus.getDefault().post(new UserInfoUpdatedEvent(null));
    }

    /**
     * Called when the app exits: the next start begins online again.
     */
    public void resetSession() {
        sessionMode = SessionMode.OnLine;
    }

    private boolean checkLogin() {
        return LangUtils.isNotEmpty(RequestQueueManager.getToken());
    }

    // ---------------------------------------------------------------- user

    public CardUser getCardUser() {
        return cardUser;
    }

    /**
     * Reloads the user from its cached JSON (after a caller changed and saved it).
     */
    public void getLocalUserInfo() {
        String localString = IOUtils.getPreferenceValue(CardUser.PREF_KEY_JSON_DATA);
        if (LangUtils.isNotEmpty(localString)) {
            JSONObject data = WebUtils.parseJsonObject(localString);
            CardUser user = CardUser.getCardUserByJson(data);
            if (user != null) {
                cardUser = user;
            }
        }
    }

    /**
     * Fetches the user from the server, caches it and posts UserInfoUpdatedEvent; a failure
     * keeps the current user.
     */
    public void updateUserInfo() {
        if (!isLogin()) {
            return;
        }
        CardDataManager.fetchUserInfo(new CardDataManager.DataResultListener() {
            @Override
            public void onFinish(boolean ret, Object... params) {
                if (ret && params != null && params.length > 0 && params[0] instanceof CardUser) {
                    cardUser = (CardUser) params[0];
                    cardUser.saveJsonData();
                    EventBus.getDefault().post(new UserInfoUpdatedEvent(cardUser));
                }
            }
        });
    }

    public boolean isUserCareGymCountChanged() {
        return userCareGymCountChanged;
    }

    public void setUserCareGymCountChanged(boolean changed) {
        this.userCareGymCountChanged = changed;
    }

    // ---------------------------------------------------------------- cached lists

    /**
     * The user's frequent addresses cached locally, or null.
     */
    public List<AddressMessage> getLocalAddressMessage() {
        String saved = IOUtils.getPreferenceValue(PREF_ADDRESS);
        if (LangUtils.isEmpty(saved)) {
            return null;
        }
        JSONArray array = WebUtils.parseJsonArray(saved);
        if (array == null) {
            return null;
        }
        ArrayList<AddressMessage> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            AddressMessage m = AddressMessage.fromJsonForUpload(WebUtils.getJsonObject(array, i));
            if (m != null) {
                list.add(m);
            }
        }
        return list;
    }

    public void saveAddressMessage(ArrayList<AddressMessage> addresses) {
        if (addresses == null) {
            IOUtils.removePreferenceValue(PREF_ADDRESS);
            return;
        }
        JSONArray array = new JSONArray();
        for (AddressMessage m : addresses) {
            if (m != null) {
                array.add(m.toJsonForUpload());
            }
        }
        IOUtils.savePreferenceValue(PREF_ADDRESS, array.toJSONString());
    }

    /**
     * The gym cards bound by the user, as last fetched by CardDataManager.fetchMerchantCards, or
     * null.
     */
    public List<MerchantCard> getLocalMerchantCards() {
        return localMerchantCards;
    }

    void setLocalMerchantCards(List<MerchantCard> cards) {
        this.localMerchantCards = cards;
    }

    public void addClosedActiveID(long id) {
        if (!closedActiveCard.contains(id)) {
            closedActiveCard.add(id);
        }
    }

    // ---------------------------------------------------------------- notifications

    public void notifyOrdersChanged() {
        EventBus.getDefault().post(new OrdersChangedEvent());
    }

    public void notifyCircleInfoChanged() {
        EventBus.getDefault().post(new CircleInfoChangedEvent());
    }

    // ---------------------------------------------------------------- unread counters

    /**
     * Number of unread circle notifications (likes, replies, follows), shown as a number.
     */
    public int getUnreadCircleCareCount() {
        return unreadCircleCareCount;
    }

    /**
     * Number of posts of followed users newer than the last one read, shown as a dot.
     */
    public int getUnreadCareMsgCount() {
        return unreadCareMsgCount;
    }

    public void setUnreadCareMsgCount(int count) {
        this.unreadCareMsgCount = count;
    }

    /**
     * Id of the newest post of followed users the user has seen (0 when none).
     */
    public long getLastReadCircleCareMsgId() {
        return LangUtils.parseLong(IOUtils.getPreferenceValue(PREF_LAST_READ_CARE_MSG_ID), 0);
    }

    public void setLastReadCircleCareMsgId(long msgId) {
        IOUtils.savePreferenceValue(PREF_LAST_READ_CARE_MSG_ID, String.valueOf(msgId));
    }

    /**
     * Asks the server for the circle counters (force: even if asked just now) and refreshes the
     * main screen's badges.
     */
    public void checkUnreadCircle(boolean force) {
        if (!isLogin() || !isOnLine()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!force && now - lastUnreadCircleCheck < UNREAD_CHECK_INTERVAL) {
            return;
        }
        lastUnreadCircleCheck = now;
        HashMap<String, Object> params = new HashMap<>();
        params.put("last_care_msg_id", getLastReadCircleCareMsgId());
        UrlRequest r = new UrlRequest(UNREAD_CIRCLE_URL, params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject data = request.getJsonData();
                unreadCircleCareCount = WebUtils.getJsonInt(data, "notice_count", 0);
                unreadCareMsgCount = WebUtils.getJsonInt(data, "care_msg_count", 0);
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity a = CardActivityManager.getActiveActivity();
                        if (a instanceof MainActivity) {
                            ((MainActivity) a).updateCircleTabCircle();
                        }
                    }
                });
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                lastUnreadCircleCheck = 0;
            }
        });
        r.start();
    }

    public boolean hasUnreadMessage() {
        return "true".equals(IOUtils.getPreferenceValue(PREF_HAS_UNREAD_MSG));
    }

    public void markHasUnreadMessage(boolean hasUnread) {
        IOUtils.savePreferenceValue(PREF_HAS_UNREAD_MSG, hasUnread ? "true" : "false");
    }

    /**
     * Remembers the newest message the user has read.
     */
    public void setLastReadMsgId(Object msgId) {
        IOUtils.savePreferenceValue(PREF_LAST_READ_MSG_ID, msgId == null ? "" : String.valueOf(msgId));
    }

    /**
     * Asks the server whether messages newer than the last read one exist and refreshes the user
     * tab's badge.
     */
    public void checkHasUnreadMessage() {
        if (!isLogin()) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        String last = IOUtils.getPreferenceValue(PREF_LAST_READ_MSG_ID);
        params.put("last_msg_id", LangUtils.isEmpty(last) ? "0" : last);
        UrlRequest r = new UrlRequest(UNREAD_MESSAGE_URL, params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                markHasUnreadMessage(WebUtils.getJsonBoolean(request.getJsonData(), "has_unread", false));
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity a = CardActivityManager.getActiveActivity();
                        if (a instanceof MainActivity) {
                            ((MainActivity) a).updateUserTabCircle();
                        }
                    }
                });
            }
        });
        r.start();
    }

    // ---------------------------------------------------------------- log-in

    /**
     * Logs in with the phone number and the SMS code: POST client/login. On success the server
     * sets the session cookie, the state becomes Login and the user is fetched; the listener gets
     * onFinish(true), or onFinish(false, msg) on failure.
     */
    public static void login(String phone, String verifyCode, final CardDataManager.DataResultListener listener) {
        UrlRequest urlRequest = new UrlRequest(LOGIN_URL);
        urlRequest.addPostParam("phone", phone);
        urlRequest.addPostParam("sms_code", verifyCode);
        urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                CardSessionManager manager = getSessionManager();
                CardUser user = CardUser.getCardUserByJson(request.getJsonData());
                if (user != null) {
                    manager.cardUser = user;
                    user.saveJsonData();
                }
                manager.setSessionStatus(SessionStatus.Login);
                if (listener != null) {
                    listener.onFinish(true);
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                if (listener != null) {
                    listener.onFinish(false, errorString == null ? "" : errorString);
                }
            }
        });
        urlRequest.startImmediate();
    }

    /**
     * Asks the server to send a log-in SMS code to the phone: GET send-sms-code (phone, type=2).
     */
    public static void sendVerifyMessage(String phone, final CardDataManager.DataResultListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("type", 2);
        UrlRequest urlRequest = new UrlRequest(SEND_MSG_URL, params);
        urlRequest.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                if (listener != null) {
                    listener.onFinish(true);
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                if (listener != null) {
                    listener.onFinish(false, errorString == null ? "" : errorString);
                }
            }
        });
        urlRequest.startImmediate();
    }
}
