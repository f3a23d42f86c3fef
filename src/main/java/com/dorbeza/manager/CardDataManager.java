/*
 * Wraps the app's HTTP calls for users, gyms, classes, bound cards, fitness data and circle posts
 * as static methods. Each one builds a UrlRequest, parses the answer's data, mostly with the
 * models' fromJson factories, and hands the result on. Results go either to a DataResultListener
 * as onFinish(ret, params...), usually through ListenerDelegate so any failure becomes
 * onFinish(false), or as an event posted on the default EventBus carrying the request's inputs
 * and, on failure, a failedType value. Successful bind, unbind and raise-up calls chain into
 * fetchMerchantCards, which also stores the cards in the session.
 */
package com.dorbeza.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbeza.activity.PhoneContactsActivity;
import com.dorbeza.model.AdvertisementMessage;
import com.dorbeza.model.BefriendUsrInfo;
import com.dorbeza.model.BusinessDistrict;
import com.dorbeza.model.CardCircle;
import com.dorbeza.model.CardClass;
import com.dorbeza.model.CardMerchant;
import com.dorbeza.model.CardMerchantInfo;
import com.dorbeza.model.CardMessage;
import com.dorbeza.model.CardUser;
import com.dorbeza.model.CardYear;
import com.dorbeza.model.CircleTopic;
import com.dorbeza.model.Fans;
import com.dorbeza.model.FitDataToday;
import com.dorbeza.model.HomeMerchant;
import com.dorbeza.model.LocationCoordinate2D;
import com.dorbeza.model.MerchantCard;
import com.dorbeza.model.MerchantCardYear;
import com.dorbeza.model.MerchantCourse;
import com.dorbeza.model.PersonalCoach;
import com.dorbeza.model.PersonalCourse;
import com.dorbeza.model.WebBindMerchant;
import com.dorbeza.model.WebRaiseUpMerchant;
import com.dorbeza.model.WebUnBindMerchant;
import com.dorbeza.model.event.MerchantAllCourses;
import com.dorbeza.model.event.WebBaseEvent;
import com.dorbeza.model.event.WebBindSearchMerchantsEvent;
import com.dorbeza.model.event.WebFollowMerchantEvent;
import com.dorbeza.model.event.WebHomeMerchantsEvent;
import com.dorbeza.model.event.WebMerchantCardsEvent;
import com.dorbeza.model.event.WebMerchantsEvent;
import com.dorbeza.utils.AdvertisementsHelper;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.web.UrlRequest;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

/**
 * 数据管理器：the app's data requests that are not XService ones.
 * Each method builds a {@link UrlRequest}, parses the "data" of the answer into models and
 * reports through a {@link DataResultListener} (on the request's background thread) or by
 * posting an event on EventBus. A few values (ads, last read gym topic ids) are kept in the
 * preferences.
 */
public class CardDataManager {

    /**
     * Result of a data request: ret tells success; params are the method's results.
     */
    public interface DataResultListener {
        /**
         * On most failures params is empty; fetchPersonalCoach can pass the server message as
         * params[0]. Callers should check params.length before reading it.
         */
        void onFinish(boolean ret, Object... params);
    }

    /**
     * Preference key of the saved ads JSON, written by save.
     */
    private static final String PREF_AD_DATA = "ad_save_data";
    /**
     * Prefix only; the gym id is appended, so gym 42 uses "merchant_topics_last_read_msg_id_42".
     */
    private static final String PREF_TOPIC_LAST_READ = "merchant_topics_last_read_msg_id_";

    // ================================================================ helpers

    /**
     * Delegate that reports any failure to the listener as onFinish(false).
     */
    private abstract static class ListenerDelegate implements UrlRequest.RequestDelegate {
        /**
         * May be null, in which case finish drops the result instead of calling anything.
         */
        final DataResultListener listener;

        ListenerDelegate(DataResultListener listener) {
            this.listener = listener;
        }

        /**
         * Subclasses supply only requestFinished. Every failure, from the network or from the
         * server, ends here the same way with no params.
         */
        @Override
        public void requestFailed(UrlRequest request, int statusCode, String errorString) {
            finish(false);
        }

        /**
         * The varargs reach the listener as one array, so finish(true, a, b) gives params of
         * length 2, and finish(false) gives length 0.
         */
        void finish(boolean ret, Object... params) {
            if (listener != null) {
                listener.onFinish(ret, params);
            }
        }
    }

    /**
     * Every event goes to the default EventBus, which delivers it to the subscribers registered
     * for its type.
     */
    private static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * A null date becomes "", which is still sent as the date parameter.
     */
    private static String formatDate(Date date) {
        return date == null ? "" : LangUtils.formatAlldayTime(date);
    }

    /**
     * With no location known, lat and lon are left out entirely rather than sent as zeros.
     */
    private static void putLocation(HashMap<String, Object> params, LocationCoordinate2D location) {
        if (location != null) {
            params.put("lat", location.getLatitude());
            params.put("lon", location.getLongitude());
        }
    }

    /** The objects that parse makes of the array's items, leaving out those it can't read. */
    private static <T> ArrayList<T> listOf(JSONArray array, Function<JSONObject, T> parse) {
        // Always returns a list, never null, so callers can store or post it directly.
        ArrayList<T> list = new ArrayList<>();
        // The null check sits in the loop condition, so a missing array gives zero passes. An
        // array of three items whose middle one fails to parse gives a list of two, in server
        // order.
        for (int i = 0; array != null && i < array.size(); i++) {
            T t = parse.apply(WebUtils.getJsonObject(array, i));
            if (t != null) {
                list.add(t);
            }
        }
        return list;
    }

    /** Hands the listener what parse makes of the answer's data, or a failure when it can't be read. */
    private static void fetchOne(UrlRequest r, final Function<JSONObject, Object> parse, DataResultListener listener) {
        // ListenerDelegate already turns any request failure into onFinish(false).
        r.setDelegate(new ListenerDelegate(listener) {
            @Override
            public void requestFinished(UrlRequest request) {
                // A null from parse is reported as onFinish(false) with no params; anything else
                // becomes params[0] with ret true.
                Object o = parse.apply(request.getJsonData());
                if (o != null) {
                    finish(true, o);
                } else {
                    finish(false);
                }
            }
        });
        r.start();
    }

    /**
     * isResponseError separates an answer the server refused from a request that got no usable
     * answer. Every failure event's nFailedType is set from this.
     */
    private static int failedType(UrlRequest request) {
        return request.isResponseError() ? WebBaseEvent.FAILED_TYPE_RESPONSE_CODE_WRONG
                : WebBaseEvent.FAILED_TYPE_NO_NETWORK;
    }

    // ================================================================ user

    /**
     * The logged-in user: GET client/user/info; params[0] is the CardUser.
     */
    public static void fetchUserInfo(DataResultListener listener) {
        UrlRequest r = new UrlRequest("client/user/info");
        // The factory method reference is the parser; fetchOne gives the CardUser as params[0], or
        // fails when it returns null.
        fetchOne(r, CardUser::getCardUserByJson, listener);
    }

    /**
     * Another user's profile: GET client/user/info/{uid}; params[0] is the CardUser.
     */
    public static void fetchUserInfoByID(int uid, DataResultListener listener) {
        // %s formats the int uid in decimal, so uid 7 requests client/user/info/7.
        UrlRequest r = new UrlRequest(String.format("client/user/info/%s", uid));
        fetchOne(r, CardUser::getCardUserByJson, listener);
    }

    /**
     * Updates the user's profile: POST client/update_user_info with the values given (a negative
     * number or an empty text leaves that value unchanged).
     */
    public static void uploadUserInfo(int age, int sex, String nickname, String bio, int height, int weight,
                                      UrlRequest.RequestDelegate delegate) {
        UrlRequest r = new UrlRequest("client/update_user_info");
        // A negative value keeps the field out of the POST, while 0 is still sent. Passing -1 for
        // age, sex, height and weight updates only the texts.
        if (age >= 0) {
            r.addPostParam("age", age);
        }
        if (sex >= 0) {
            r.addPostParam("sex", sex);
        }
        // Null and empty texts are both left out, so this call cannot set nickname or bio to
        // empty.
        if (LangUtils.isNotEmpty(nickname)) {
            r.addPostParam("nickname", nickname);
        }
        if (LangUtils.isNotEmpty(bio)) {
            r.addPostParam("bio", bio);
        }
        if (height >= 0) {
            r.addPostParam("height", height);
        }
        if (weight >= 0) {
            r.addPostParam("weight", weight);
        }
        // The caller's delegate gets the raw callbacks, and nothing is parsed here.
        r.setDelegate(delegate);
        r.start();
    }

    /**
     * Follows a user: POST /xxquan/follow (uid).
     */
    public static void uploadFollowState(int uid, DataResultListener listener) {
        UrlRequest r = new UrlRequest("/xxquan/follow");
        r.addPostParam("uid", uid);
        // Success reports no params, and the answer body is not read.
        r.setDelegate(new ListenerDelegate(listener) {
            @Override
            public void requestFinished(UrlRequest request) {
                finish(true);
            }
        });
        r.start();
    }

    /**
     * Searches users by nickname or phone: GET /client/user/search (keyword, limit, offset);
     * data {users[Fans], has_more, next_offset}. Posts a BefriendUsrInfo.
     */
    public static void searchUser(String keyword, int limit, int offset) {
        HashMap<String, Object> params = new HashMap<>();
        // A null keyword is sent as an empty string rather than left out.
        params.put("keyword", keyword == null ? "" : keyword);
        params.put("limit", limit);
        params.put("offset", offset);
        UrlRequest r = new UrlRequest("/client/user/search", params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject data = request.getJsonData();
                // Users that Fans.fromJson cannot read are skipped, so the list may be shorter
                // than limit even when has_more is true.
                ArrayList<Fans> users = listOf(WebUtils.getJsonArray(data, "users"), Fans::fromJson);
                // next_offset defaults to 0 and has_more to false when missing.
                post(new BefriendUsrInfo(true, users, WebUtils.getJsonInt(data, "next_offset", 0),
                        WebUtils.getJsonBoolean(data, "has_more", false)));
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                // The failure event has only the flag and nFailedType, with no users.
                BefriendUsrInfo info = new BefriendUsrInfo(false);
                info.nFailedType = failedType(request);
                post(info);
            }
        });
        r.start();
    }

    /**
     * Which phone numbers belong to users: POST client/user/phone-contacts (phones, joined by
     * ','); data {contacts[{phone, uid, nickname, is_followed}]}. params[0] is a
     * List&lt;PhoneContactItem&gt;.
     */
    public static void fetchPhoneContacts(String phones, DataResultListener listener) {
        UrlRequest r = new UrlRequest("client/user/phone-contacts");
        // phones must already be joined by commas; null is sent as empty.
        r.addPostParam("phones", phones == null ? "" : phones);
        r.setDelegate(new ListenerDelegate(listener) {
            @Override
            public void requestFinished(UrlRequest request) {
                ArrayList<PhoneContactsActivity.PhoneContactItem> items = new ArrayList<>();
                JSONArray array = WebUtils.getJsonArray(request.getJsonData(), "contacts");
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject j = WebUtils.getJsonObject(array, i);
                        if (j == null) {
                            continue;
                        }
                        PhoneContactsActivity.PhoneContactItem item = new PhoneContactsActivity.PhoneContactItem();
                        item.phoneNumber = WebUtils.getJsonString(j, "phone", "");
                        // uid defaults to -1 when absent. isUserOfXX is derived from it below, so
                        // uid 0 counts as a user and a missing uid does not.
                        item.uid = WebUtils.getJsonInt(j, "uid", -1);
                        item.strNickerName = WebUtils.getJsonString(j, "nickname", "");
                        item.isFollowed = WebUtils.getJsonBoolean(j, "is_followed", false);
                        item.isUserOfXX = item.uid >= 0;
                        items.add(item);
                    }
                }
                // Reports success even when the contacts key is missing, with an empty list.
                finish(true, items);
            }
        });
        r.start();
    }

    // ================================================================ cities and districts

    /**
     * The cities the service supports: GET client/support-cities; data is an array of city
     * names. Also updates CardLocationManager's list. params[0] is the List&lt;String&gt;.
     */
    public static void fetchSupportCityList(DataResultListener listener) {
        UrlRequest r = new UrlRequest("client/support-cities");
        r.setDelegate(new ListenerDelegate(listener) {
            @Override
            public void requestFinished(UrlRequest request) {
                // A null result from jsonToArrayString is replaced with an empty list, so neither
                // CardLocationManager nor the listener gets null.
                ArrayList<String> cities = WebUtils.jsonToArrayString(request.getJsonArrayData());
                if (cities == null) {
                    cities = new ArrayList<>();
                }
                // Updated before the listener runs, so the listener already sees the new list in
                // CardLocationManager.
                CardLocationManager.getInstance().setSupportCityList(cities);
                finish(true, cities);
            }
        });
        r.start();
    }

    /**
     * The business districts of a city: GET client/business-districts-v2 (city); data
     * {districts[{name, blocks[{id, name}]}], hot_blocks[{id, name, district}]}. params[0] is a
     * HashMap from district name to its blocks, params[1] the hot blocks, params[2] the district
     * names in order (all BusinessDistrict lists).
     */
    public static void fetchBusinessDistricts_v2(String city, DataResultListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        // A null city is sent as "", not left out.
        params.put("city", city == null ? "" : city);
        UrlRequest r = new UrlRequest("client/business-districts-v2", params);
        r.setDelegate(new ListenerDelegate(listener) {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject data = request.getJsonData();
                HashMap<String, ArrayList<BusinessDistrict>> map = new HashMap<>();
                ArrayList<String> names = new ArrayList<>();
                JSONArray districts = WebUtils.getJsonArray(data, "districts");
                if (districts != null) {
                    for (int i = 0; i < districts.size(); i++) {
                        JSONObject d = WebUtils.getJsonObject(districts, i);
                        if (d == null) {
                            continue;
                        }
                        // A district without a name is keyed by "". With two districts of the same
                        // name, map.put keeps the later blocks, while names lists the name twice.
                        String name = WebUtils.getJsonString(d, "name", "");
                        ArrayList<BusinessDistrict> blocks = new ArrayList<>();
                        JSONArray jBlocks = WebUtils.getJsonArray(d, "blocks");
                        if (jBlocks != null) {
                            for (int k = 0; k < jBlocks.size(); k++) {
                                JSONObject b = WebUtils.getJsonObject(jBlocks, k);
                                if (b != null) {
                                    // A block's id defaults to 0 when missing, and its name to "".
                                    BusinessDistrict bd = new BusinessDistrict(WebUtils.getJsonString(b, "name", ""),
                                            WebUtils.getJsonLong(b, "id", 0));
                                    // Each block records its district's name, so it still carries
                                    // it once taken out of the map.
                                    bd.setDistrictName(name);
                                    blocks.add(bd);
                                }
                            }
                        }
                        // names keeps server order, which the HashMap does not, so callers walk
                        // names to show the districts in order.
                        names.add(name);
                        map.put(name, blocks);
                    }
                }
                ArrayList<BusinessDistrict> hot = new ArrayList<>();
                JSONArray jHot = WebUtils.getJsonArray(data, "hot_blocks");
                if (jHot != null) {
                    for (int i = 0; i < jHot.size(); i++) {
                        JSONObject b = WebUtils.getJsonObject(jHot, i);
                        if (b != null) {
                            BusinessDistrict bd = new BusinessDistrict(WebUtils.getJsonString(b, "name", ""),
                                    WebUtils.getJsonLong(b, "id", 0));
                            // Hot blocks are not nested under a district, so each carries its own
                            // district field.
                            bd.setDistrictName(WebUtils.getJsonString(b, "district", ""));
                            hot.add(bd);
                        }
                    }
                }
                finish(true, map, hot, names);
            }
        });
        r.start();
    }

    // ================================================================ gyms

    /**
     * Gyms near a location, for binding a card: GET client/home/gyms (lat, lon, gyms_type,
     * district, bd_id, offset, limit, city); data {gyms[HomeMerchant], has_more, next_offset}.
     * Posts a WebHomeMerchantsEvent.
     */
    public static void fetchHomeMerchantList(final LocationCoordinate2D location, final int gymsType, final String district,
                                             final long bdId, final int offset, final int limit,
                                             final boolean isInBinding, String city) {
        HashMap<String, Object> params = new HashMap<>();
        // lat and lon are added only with a known location; every other parameter below is always
        // sent.
        putLocation(params, location);
        params.put("gyms_type", gymsType);
        // A null district becomes "", and bdId is sent even when it is 0.
        params.put("district", district == null ? "" : district);
        params.put("bd_id", bdId);
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("city", city == null ? "" : city);
        UrlRequest r = new UrlRequest("client/home/gyms", params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject data = request.getJsonData();
                // The event carries the request's inputs, so a subscriber can tell which offset
                // and filter an answer belongs to.
                WebHomeMerchantsEvent event = newHomeEvent(true);
                event.merchants = listOf(WebUtils.getJsonArray(data, "gyms"), HomeMerchant::fromJson);
                event.hasMore = WebUtils.getJsonBoolean(data, "has_more", false);
                // next_offset defaults to 0 and has_more to false when the answer lacks them.
                event.nextOffset = WebUtils.getJsonInt(data, "next_offset", 0);
                post(event);
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                WebHomeMerchantsEvent event = newHomeEvent(false);
                event.nFailedType = failedType(request);
                post(event);
            }

            // Both callbacks build their event here, so success and failure carry the same copied
            // inputs.
            private WebHomeMerchantsEvent newHomeEvent(boolean ok) {
                WebHomeMerchantsEvent event = new WebHomeMerchantsEvent(ok);
                event.location = location;
                event.offset = offset;
                event.limit = limit;
                event.bdId = bdId;
                event.gymsType = gymsType;
                event.district = district;
                event.isInBinding = isInBinding;
                return event;
            }
        });
        r.start();
    }

    /**
     * Searches gyms by name: GET client/home/gyms/search (lat, lon, gyms_type, bd_id, offset,
     * limit, keyword); data {gyms[HomeMerchant]}. Posts a WebBindSearchMerchantsEvent.
     */
    public static void searchHomeMerchantList(final LocationCoordinate2D location, final int gymsType, final long bdId,
                                              final int offset, final int limit, final String keyword) {
        HashMap<String, Object> params = new HashMap<>();
        putLocation(params, location);
        params.put("gyms_type", gymsType);
        params.put("bd_id", bdId);
        params.put("offset", offset);
        params.put("limit", limit);
        // A null keyword is sent as "".
        params.put("keyword", keyword == null ? "" : keyword);
        UrlRequest r = new UrlRequest("client/home/gyms/search", params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                WebBindSearchMerchantsEvent event = newEvent(true);
                // Only the gyms list is read; no paging values come from the answer.
                event.merchants = listOf(WebUtils.getJsonArray(request.getJsonData(), "gyms"), HomeMerchant::fromJson);
                post(event);
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                WebBindSearchMerchantsEvent event = newEvent(false);
                event.nFailedType = failedType(request);
                post(event);
            }

            private WebBindSearchMerchantsEvent newEvent(boolean ok) {
                WebBindSearchMerchantsEvent event = new WebBindSearchMerchantsEvent(ok);
                event.location = location;
                event.searchKeyWord = keyword;
                event.offset = offset;
                event.limit = limit;
                event.bdId = bdId;
                event.gymsType = gymsType;
                return event;
            }
        });
        r.start();
    }

    /**
     * Gyms with their classes of a day: GET client/gyms-with-classes (lat, lon, date, gyms_type,
     * city, district, bd_id, course_type, sort, page, per_page, special); data
     * {gyms[CardMerchant], pages}. Posts a WebMerchantsEvent (isInBackgroud as given).
     */
    public static void fetchMerchantListWithClasses(final LocationCoordinate2D location, final Date date, final int gymsType,
                                                    final String city, final String district, final long bdId,
                                                    int courseType, String sort, final int page, final int perPage,
                                                    final boolean isInBackground, int special) {
        HashMap<String, Object> params = new HashMap<>();
        putLocation(params, location);
        // formatDate gives "" for a null date.
        params.put("date", formatDate(date));
        params.put("gyms_type", gymsType);
        params.put("city", city == null ? "" : city);
        params.put("district", district == null ? "" : district);
        params.put("bd_id", bdId);
        params.put("course_type", courseType);
        params.put("sort", sort == null ? "" : sort);
        params.put("page", page);
        params.put("per_page", perPage);
        params.put("special", special);
        UrlRequest r = new UrlRequest("client/gyms-with-classes", params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject data = request.getJsonData();
                WebMerchantsEvent event = newEvent(true);
                ArrayList<CardMerchant> merchants = listOf(WebUtils.getJsonArray(data, "gyms"), CardMerchant::fromJson);
                event.merchants = merchants;
                // pages defaults to 0 when missing.
                event.pages = WebUtils.getJsonInt(data, "pages", 0);
                post(event);
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                WebMerchantsEvent event = newEvent(false);
                event.nFailedType = failedType(request);
                post(event);
            }

            private WebMerchantsEvent newEvent(boolean ok) {
                WebMerchantsEvent event = new WebMerchantsEvent(ok);
                event.location = location;
                event.pageIndex = page;
                event.perpage = perPage;
                event.bdId = bdId;
                event.gymsType = gymsType;
                event.date = date;
                // district is turned into "" here as in the request, while city is copied as given
                // and may be null.
                event.district = district == null ? "" : district;
                event.city = city;
                // Echoes the caller's isInBackground flag unchanged.
                event.isInBackgroud = isInBackground;
                return event;
            }
        });
        r.start();
    }

    /**
     * A gym's page: GET client/gym/{gid}/info; data is the gym (CardMerchantInfo keys). Posts the
     * CardMerchantInfo when it arrived.
     */
    public static void fetchMerchantInfo(long gid) {
        // %s takes the long gid, so 1001 requests client/gym/1001/info.
        UrlRequest r = new UrlRequest(String.format("client/gym/%s/info", gid));
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                CardMerchantInfo info = CardMerchantInfo.fromJson(request.getJsonData());
                // No event is posted when fromJson gives null.
                if (info != null) {
                    // Marks the posted info as a successful answer.
                    info.bResult = true;
                    post(info);
                }
            }
        });
        r.start();
    }

    /**
     * A gym's detail: GET client/gym/{gid}/detail; data is the gym. params[0] is the CardMerchant.
     */
    public static void fetchMerchantDetails(long gid, DataResultListener listener) {
        UrlRequest r = new UrlRequest(String.format("client/gym/%s/detail", gid));
        fetchOne(r, CardMerchant::fromJson, listener);
    }

    /**
     * A class: GET client/class/{id}; data {class{...}, gym{...}, order{id, status} of the user's
     * booking, if any}. params[0] is the CardClass with its order, params[1] the CardMerchant.
     */
    public static void fetchClassDetail(String classID, DataResultListener listener) {
        UrlRequest r = new UrlRequest(String.format("client/class/%s", classID));
        r.setDelegate(new ListenerDelegate(listener) {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject data = request.getJsonData();
                // Both the class and the gym must parse. If either is missing, the listener gets
                // onFinish(false).
                CardClass cardClass = CardClass.fromJson(WebUtils.getJsonObject(data, "class"));
                CardMerchant merchant = CardMerchant.fromJson(WebUtils.getJsonObject(data, "gym"));
                if (cardClass != null && merchant != null) {
                    // The order is attached only after both parts parsed, with whatever
                    // getJsonObject returns for "order".
                    cardClass.setClassOrder(WebUtils.getJsonObject(data, "order"));
                    finish(true, cardClass, merchant);
                } else {
                    finish(false);
                }
            }
        });
        r.start();
    }

    /**
     * A gym's courses of a day: GET client/gym/{gid}/courses (date); data {courses[],
     * coach_courses[]} of MerchantCourse. Posts a MerchantAllCourses.
     */
    public static void fetchCoursesOfMerchant(long gid, Date date) {
        HashMap<String, Object> params = new HashMap<>();
        // The same date formatting as the other per-day calls; a null date sends "".
        params.put("date", formatDate(date));
        UrlRequest r = new UrlRequest(String.format("client/gym/%s/courses", gid), params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject data = request.getJsonData();
                // Both lists are parsed with MerchantCourse.fromJson, and a missing key gives an
                // empty list, not null.
                post(new MerchantAllCourses(true, listOf(WebUtils.getJsonArray(data, "courses"), MerchantCourse::fromJson),
                        listOf(WebUtils.getJsonArray(data, "coach_courses"), MerchantCourse::fromJson)));
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                MerchantAllCourses event = new MerchantAllCourses(false);
                event.nFailedType = failedType(request);
                post(event);
            }
        });
        r.start();
    }

    /**
     * A gym's classes of a day: GET client/gym/{gid}/classes (date); data {classes[CardClass]}.
     * params[0] is the ArrayList&lt;CardClass&gt;.
     */
    public static void fetchClassDataOfMerchant(long gid, Date date, DataResultListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("date", formatDate(date));
        UrlRequest r = new UrlRequest(String.format("client/gym/%s/classes", gid), params);
        r.setDelegate(new ListenerDelegate(listener) {
            @Override
            public void requestFinished(UrlRequest request) {
                // A missing classes key still reports success, with an empty list.
                ArrayList<CardClass> list = listOf(WebUtils.getJsonArray(request.getJsonData(), "classes"), CardClass::fromJson);
                finish(true, list);
            }
        });
        r.start();
    }

    /**
     * A gym's year cards: GET client/gym/{gid}/year-cards; data {cards[CardYear]}. Posts a
     * MerchantCardYear.
     */
    public static void fetchMerchantYearCard(long gid) {
        UrlRequest r = new UrlRequest(String.format("client/gym/%s/year-cards", gid));
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                // Cards that CardYear.fromJson cannot read are left out.
                ArrayList<CardYear> list = listOf(WebUtils.getJsonArray(request.getJsonData(), "cards"), CardYear::fromJson);
                post(new MerchantCardYear(true, list));
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                // Even on failure the event gets an empty, non-null list.
                MerchantCardYear event = new MerchantCardYear(false, new ArrayList<CardYear>());
                event.nFailedType = failedType(request);
                post(event);
            }
        });
        r.start();
    }

    /**
     * A coach: GET client/coach/{coachId} (gym_id); data is the coach. params[0] is the
     * PersonalCoach. A server refusal (unknown coach) gives onFinish(false, msg), a network
     * failure onFinish(false).
     */
    public static void fetchPersonalCoach(long coachID, long gymID, DataResultListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("gym_id", gymID);
        UrlRequest r = new UrlRequest(String.format("client/coach/%s", coachID), params);
        r.setDelegate(new ListenerDelegate(listener) {
            @Override
            public void requestFinished(UrlRequest request) {
                // A coach that cannot be parsed is reported like a network failure, with no
                // params.
                PersonalCoach coach = PersonalCoach.fromJson(request.getJsonData());
                if (coach != null) {
                    finish(true, coach);
                } else {
                    finish(false);
                }
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                // A server refusal passes its message as params[0] ("" when null). A network
                // failure has no params, so a caller can tell the two apart by params.length.
                if (request.isResponseError()) {
                    finish(false, errorString == null ? "" : errorString);
                } else {
                    finish(false);
                }
            }
        });
        r.start();
    }

    /**
     * A gym's personal (coach) courses of a day: GET client/gym/{gid}/personal-courses (date);
     * data {courses[PersonalCourse]}. params[0] is the ArrayList&lt;PersonalCourse&gt;.
     */
    public static void fetchPersonalCourseOfMerchant(long gid, Date date, DataResultListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("date", formatDate(date));
        UrlRequest r = new UrlRequest(String.format("client/gym/%s/personal-courses", gid), params);
        r.setDelegate(new ListenerDelegate(listener) {
            @Override
            public void requestFinished(UrlRequest request) {
                // A missing courses key gives an empty list and still reports success.
                ArrayList<PersonalCourse> list = listOf(WebUtils.getJsonArray(request.getJsonData(), "courses"), PersonalCourse::fromJson);
                finish(true, list);
            }
        });
        r.start();
    }

    // ================================================================ bound gym cards

    /**
     * The user's bound gym cards: GET client/user/gym-cards; data {cards[MerchantCard]}. Keeps
     * them in the session (getLocalMerchantCards) and posts a WebMerchantCardsEvent.
     */
    public static void fetchMerchantCards() {
        UrlRequest r = new UrlRequest("client/user/gym-cards");
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                // Stored in the session before the event is posted, so subscribers reading the
                // session's local cards already see the new list.
                ArrayList<MerchantCard> cards = listOf(WebUtils.getJsonArray(request.getJsonData(), "cards"), MerchantCard::fromJson);
                CardSessionManager.getSessionManager().setLocalMerchantCards(cards);
                WebMerchantCardsEvent event = new WebMerchantCardsEvent(true);
                event.merchantCards = cards;
                post(event);
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                WebMerchantCardsEvent event = new WebMerchantCardsEvent(false);
                event.nFailedType = failedType(request);
                post(event);
            }
        });
        r.start();
    }

    /**
     * Binds the user's membership at a gym: POST client/gym/bind (gid, start_date (yyyy-MM-dd, may
     * be empty), months). Posts a WebBindMerchant (msg = the server's message on failure) and
     * reloads the cards on success.
     */
    public static void bindMerchant(final long gid, String startDate, int months) {
        UrlRequest r = new UrlRequest("client/gym/bind");
        r.addPostParam("gid", gid);
        // An empty start_date is sent as "", not left out.
        r.addPostParam("start_date", startDate == null ? "" : startDate);
        r.addPostParam("months", months);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                WebBindMerchant event = new WebBindMerchant(true);
                event.merchantID = gid;
                // msg is "" on success, so subscribers can read it without a null check.
                event.msg = "";
                post(event);
                // Reloading starts after the bind event is posted, so the card event arrives
                // later, from its own request.
                fetchMerchantCards();
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                WebBindMerchant event = new WebBindMerchant(false);
                event.merchantID = gid;
                event.msg = errorString == null ? "" : errorString;
                event.nFailedType = failedType(request);
                post(event);
            }
        });
        r.start();
    }

    /**
     * Unbinds gyms: POST client/gym/unbind (gids, joined by ','). Posts a WebUnBindMerchant and
     * reloads the cards on success.
     */
    public static void unBindMerchants(final long[] gids) {
        // Joins the ids with commas, so {3, 5, 8} gives "3,5,8"; null or empty gives "".
        StringBuilder sb = new StringBuilder();
        if (gids != null) {
            for (long g : gids) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(g);
            }
        }
        UrlRequest r = new UrlRequest("client/gym/unbind");
        r.addPostParam("gids", sb.toString());
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                WebUnBindMerchant event = new WebUnBindMerchant(true);
                // The event carries the same array that was passed in, on both success and
                // failure.
                event.merchantIDs = gids;
                post(event);
                fetchMerchantCards();
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                WebUnBindMerchant event = new WebUnBindMerchant(false);
                event.merchantIDs = gids;
                event.nFailedType = failedType(request);
                post(event);
            }
        });
        r.start();
    }

    /**
     * Moves a bound gym card to the front: POST client/gym/raise-up (gid). Posts a
     * WebRaiseUpMerchant and reloads the cards on success.
     */
    public static void raiseUpMerchant(long gid) {
        UrlRequest r = new UrlRequest("client/gym/raise-up");
        r.addPostParam("gid", gid);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                post(new WebRaiseUpMerchant(true));
                // The card reload follows only a successful raise-up.
                fetchMerchantCards();
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                WebRaiseUpMerchant event = new WebRaiseUpMerchant(false);
                event.nFailedType = failedType(request);
                post(event);
            }
        });
        r.start();
    }

    /**
     * Follows a gym: POST client/gym/follow (gid). Posts a WebFollowMerchantEvent.
     */
    public static void uploadFollowMerchant(long gid) {
        followMerchant(gid, true);
    }

    /**
     * Unfollows a gym: POST client/gym/unfollow (gid). Posts a WebFollowMerchantEvent.
     */
    public static void uploadUnFollowMerchant(long gid) {
        followMerchant(gid, false);
    }

    /**
     * One path for both directions: follow picks the endpoint and the state the event reports.
     */
    private static void followMerchant(final long gid, final boolean follow) {
        UrlRequest r = new UrlRequest(follow ? "client/gym/follow" : "client/gym/unfollow");
        r.addPostParam("gid", gid);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                // The followed gym count is flagged as changed only on success.
                CardSessionManager.getSessionManager().setUserCareGymCountChanged(true);
                post(new WebFollowMerchantEvent(gid, follow, true));
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                // The event carries !follow, the state the gym stays in, so a failed unfollow
                // reports following as true.
                WebFollowMerchantEvent event = new WebFollowMerchantEvent(gid, !follow, false);
                event.nFailedType = failedType(request);
                post(event);
            }
        });
        r.start();
    }

    // ================================================================ fit data

    /**
     * Today's fitness data: GET client/fitness/today; data is the FitDataToday. params[0] is it.
     */
    public static void fetchTodayFitData(DataResultListener listener) {
        UrlRequest r = new UrlRequest("client/fitness/today");
        // Reports params[0] as the FitDataToday, or onFinish(false) when it cannot be parsed.
        fetchOne(r, FitDataToday::fromJson, listener);
    }

    /**
     * The last finished workout not yet shared: GET client/fitness/last-end-record; data
     * {share_desc, time_length (minutes), calories, record_id, start_date} or null when there is
     * none. params are [shareDesc, timeLength, calories, recordId, startDate].
     */
    public static void fetchLastEndRecord(DataResultListener listener) {
        UrlRequest r = new UrlRequest("client/fitness/last-end-record");
        r.setDelegate(new ListenerDelegate(listener) {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject data = request.getJsonData();
                // A missing data object, or a record_id of 0 or below, means no record. That is
                // reported as onFinish(false) with no params, the same as a failure.
                if (data == null || WebUtils.getJsonInt(data, "record_id", 0) <= 0) {
                    finish(false);
                    return;
                }
                // The check above guarantees recordId is positive here. The numbers go out boxed,
                // and missing texts as "".
                finish(true, WebUtils.getJsonString(data, "share_desc", ""),
                        Integer.valueOf(WebUtils.getJsonInt(data, "time_length", 0)),
                        Integer.valueOf(WebUtils.getJsonInt(data, "calories", 0)),
                        Integer.valueOf(WebUtils.getJsonInt(data, "record_id", 0)),
                        WebUtils.getJsonString(data, "start_date", ""));
            }
        });
        r.start();
    }

    // ================================================================ circle

    /**
     * Posts of a topic: GET xxquan/topic (topic, limit, offset); data {has_more, next_offset,
     * msgs[CardCircle]}. Posts a CircleTopic.
     */
    public static void fetchTopicList(String topic, int limit, int offset) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("topic", topic == null ? "" : topic);
        params.put("limit", limit);
        params.put("offset", offset);
        UrlRequest r = new UrlRequest("xxquan/topic", params);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                // An answer that cannot be parsed still posts a CircleTopic marked as failed, but
                // without a failedType value.
                CircleTopic t = CircleTopic.fromJson(request.getJsonData());
                if (t == null) {
                    t = new CircleTopic(false);
                } else {
                    t.bResult = true;
                }
                post(t);
            }

            @Override
            public void requestFailed(UrlRequest request, int statusCode, String errorString) {
                CircleTopic t = new CircleTopic(false);
                t.nFailedType = failedType(request);
                post(t);
            }
        });
        r.start();
    }

    /**
     * A user's posts: GET xxquan/user_messages/{uid} (offset, limit); data {has_more,
     * next_offset, msgs[CardCircle]}. params are [List&lt;CardCircle&gt;, hasMore, nextOffset].
     */
    public static void fetchCircleMsgsList(int uid, int offset, int limit, DataResultListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        params.put("limit", limit);
        UrlRequest r = new UrlRequest(String.format("xxquan/user_messages/%s", uid), params);
        r.setDelegate(new ListenerDelegate(listener) {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject data = request.getJsonData();
                ArrayList<CardCircle> msgs = listOf(WebUtils.getJsonArray(data, "msgs"), CardCircle::fromJson);
                // has_more defaults to false and next_offset to 0 when the answer lacks them.
                finish(true, msgs, Boolean.valueOf(WebUtils.getJsonBoolean(data, "has_more", false)),
                        Integer.valueOf(WebUtils.getJsonInt(data, "next_offset", 0)));
            }
        });
        r.start();
    }

    /**
     * The user's notifications, a page at a time: GET client/messages (page); data
     * {messages[CardMessage], total_page}. params are [List&lt;CardMessage&gt;, totalPage].
     */
    public static void fetchMessageList(DataResultListener listener, int page) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("page", page);
        UrlRequest r = new UrlRequest("client/messages", params);
        r.setDelegate(new ListenerDelegate(listener) {
            @Override
            public void requestFinished(UrlRequest request) {
                JSONObject data = request.getJsonData();
                ArrayList<CardMessage> list = listOf(WebUtils.getJsonArray(data, "messages"), CardMessage::fromJson);
                // total_page defaults to 1 when missing, so the answer is then treated as the only
                // page.
                finish(true, list, Integer.valueOf(WebUtils.getJsonInt(data, "total_page", 1)));
            }
        });
        r.start();
    }

    /**
     * Marks the notifications about a post as read: POST xxquan/mark-read (msg_id).
     */
    public static void markCircleMsgHasRead(long msgID) {
        UrlRequest r = new UrlRequest("xxquan/mark-read");
        r.addPostParam("msg_id", msgID);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            @Override
            public void requestFinished(UrlRequest request) {
                // After a successful mark, the session is asked to check the unread circle
                // messages again.
                CardSessionManager.getSessionManager().checkUnreadCircle(true);
            }
        });
        r.start();
    }

    // ================================================================ local values

    /**
     * Keeps the ads (with their read flags): preference "ad_save_data" =
     * {"advertisements":[ad.toJson(), ...]}, the form AdvertisementsHelper.fetchSDAdvertisements reads.
     */
    public static void save(ArrayList<AdvertisementMessage> ads) {
        JSONArray array = new JSONArray();
        if (ads != null) {
            for (AdvertisementMessage ad : ads) {
                // Null ads are skipped. A null list saves an empty array, which replaces any ads
                // saved before.
                if (ad != null) {
                    array.add(ad.toJson());
                }
            }
        }
        JSONObject json = new JSONObject();
        // Stored under the key AdvertisementsHelper uses, so the helper can read back what is
        // saved here.
        json.put(AdvertisementsHelper.KEY_ADVERTISEMENTS, array);
        IOUtils.savePreferenceValue(PREF_AD_DATA, json.toJSONString());
    }

    /**
     * Id of the newest topic of the gym the user has read (0 when none).
     */
    public static long getMerchantTopicsLastReadMsgID(long gid) {
        // A missing or unreadable stored value gives the default 0.
        return LangUtils.parseLong(IOUtils.getPreferenceValue(PREF_TOPIC_LAST_READ + gid), 0);
    }

    public static void saveMerchantTopicsLastReadMsgID(long gid, long msgID) {
        // Stored as decimal text under the per-gym key and read back by
        // getMerchantTopicsLastReadMsgID.
        IOUtils.savePreferenceValue(PREF_TOPIC_LAST_READ + gid, String.valueOf(msgID));
    }

    public static void removeMerchantTopicsLastReadMsgID(long[] gids) {
        // A null array clears nothing. Otherwise each gym's key is removed, so later reads give 0.
        if (gids == null) {
            return;
        }
        for (long g : gids) {
            IOUtils.removePreferenceValue(PREF_TOPIC_LAST_READ + g);
        }
    }
}
