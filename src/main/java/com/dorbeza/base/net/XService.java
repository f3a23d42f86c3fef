/*
 * Lists the server endpoints as enum constants, each holding a relative path template, an HTTP
 * method and a response class. XRequest uses getPath to fill a template with a request's url
 * params and isPost to choose between a form POST and a GET with query params. fromUrl maps a URL
 * given by the server back to its constant, so follow-up pages get the right response class and
 * isSameUrl works for them. The regex each constant matches with is built on first use and cached
 * in pattern.
 */
package com.dorbeza.base.net;

import com.dorbeza.base.net.model.BaseResult;
import com.dorbeza.data.PersonalCoachCourseDetailResponse;
import com.dorbeza.data.ShowerBalanceResponse;
import com.dorbeza.model.UserPromotionCardsResponse;
import com.dorbeza.model.response.BusinessListResponse;
import com.dorbeza.model.response.CardTypeFilterResponse;
import com.dorbeza.model.response.CoachPersonalCourseResponse;
import com.dorbeza.model.response.CouponListResponse;
import com.dorbeza.model.response.GymListResponse;
import com.dorbeza.model.response.GymMembershipCardListResponse;
import com.dorbeza.model.response.GymMembershipCourseListResponse;
import com.dorbeza.model.response.GymThreeTimesCardResponse;
import com.dorbeza.model.response.GymUnActiveCardListResponse;
import com.dorbeza.model.response.MembershipCourseDetailResponse;
import com.dorbeza.model.response.PersonalCoachHeaderResponse;
import com.dorbeza.model.response.PersonalCoachSignRecordListResponse;
import com.dorbeza.model.response.PromotionGymsResponse;
import com.dorbeza.model.response.PromotionItemsResponse;
import com.dorbeza.model.response.ShowerHistory;
import com.dorbeza.model.response.ShowerQRResponse;
import com.dorbeza.model.response.UserCoachCoursesResponse;
import com.dorbeza.model.response.UserFavoriteGymsResponse;
import com.dorbeza.model.response.UserPromotionInfoResponse;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 服务器接口目录。
 * Each constant is one endpoint: its path relative to the API base (each "%s" is filled, in order,
 * with the request param's url params; url params left over are appended as further path
 * segments), its HTTP method, and the {@link BaseResult} subclass its response is parsed into.
 */
public enum XService {

    GymList("client/gyms", "GET", GymListResponse.class),
    CardTypeFilter("client/gym-filter/card-types", "GET", CardTypeFilterResponse.class),
    SortTypeFilter("client/gym-filter/sort-types", "GET", BaseResult.class),
    CareGym("client/gym/follow", "POST", BaseResult.class),
    BusinessDistrict("client/business-districts", "GET", BusinessListResponse.class),
    UserFavoriteGymsList("client/user/gym_collection", "GET", UserFavoriteGymsResponse.class),

    /**
     * A template with %s needs url params: GymMemberShipCardList with url params [12] gives
     * client/gym/12/membership-cards.
     */
    GymMemberShipCardList("client/gym/%s/membership-cards", "GET", GymMembershipCardListResponse.class),
    GymUnActiveCardList("client/user/membership-cards", "GET", GymUnActiveCardListResponse.class),
    ActiveMembershipCard("client/user/membership-card/%s/activate", "POST", BaseResult.class),
    UpdateGymUserInfo("client/gym/%s/user-info", "POST", BaseResult.class),

    CouponList("client/coupons", "GET", CouponListResponse.class),
    AddCoupon("client/coupon/get", "POST", BaseResult.class),

    GymThreeTimesCourseList("client/gym/%s/sanci-courses", "GET", GymThreeTimesCardResponse.class),
    GymMemberShipCourseList("client/gym/%s/membership-courses", "GET", GymMembershipCourseListResponse.class),
    MembershipCourse("client/membership-course/%s", "GET", MembershipCourseDetailResponse.class),
    BookMembershipCourse("client/membership-course/book", "POST", BaseResult.class),
    UnBookMembershipCourse("client/membership-course/unbook", "POST", BaseResult.class),

    CoachPersonalCourse("client/coach-combo-detail", "GET", CoachPersonalCourseResponse.class),
    /**
     * Placeholders are filled in order: url params [5, 9] give client/gym/5/coach-order/9.
     */
    PersonalCoachHeader("client/gym/%s/coach-order/%s", "GET", PersonalCoachHeaderResponse.class),
    PersonalCoachSignHistory("client/gym/%s/coach-order/%s/sign-records", "GET", PersonalCoachSignRecordListResponse.class),
    PersonalCoachCourseDetail("client/coach-arrangement/%s", "GET", PersonalCoachCourseDetailResponse.class),
    UserCoachCourses("client/gym/%s/user-coach-courses", "GET", UserCoachCoursesResponse.class),

    ShowerBalance("client/gym/%s/shower/balance", "GET", ShowerBalanceResponse.class),
    ShowerRecorder("client/gym/%s/shower/records", "GET", ShowerHistory.class),
    ShowerQR("client/gym/%s/device-qrcode", "GET", ShowerQRResponse.class),

    PromotionGymItems("client/promotion/items", "GET", PromotionItemsResponse.class),
    PromotionGymItemsDefault("client/promotion/default-items", "GET", PromotionItemsResponse.class),
    PromotionFilterGymList("client/promotion/gyms", "GET", PromotionGymsResponse.class),
    UserPromotionInfo("client/user/promotion/info", "GET", UserPromotionInfoResponse.class),
    UserPromotionCardList("client/user/promotion/cards", "GET", UserPromotionCardsResponse.class);

    /**
     * Path relative to the API base, with "%s" placeholders.
     */
    public final String path;

    /**
     * "GET" or "POST".
     */
    public final String method;

    /**
     * Class the response is parsed into.
     */
    public final Class<? extends BaseResult> resultClass;

    private Pattern pattern;

    XService(String path, String method, Class<? extends BaseResult> resultClass) {
        this.path = path;
        this.method = method;
        this.resultClass = resultClass;
    }

    public boolean isPost() {
        return "POST".equals(method);
    }

    /**
     * The path with the placeholders filled by urlParams; extra values become further segments.
     */
    public String getPath(List<Object> urlParams) {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        int from = 0;
        int at;
        // Placeholders are found by plain text search, not String.format, so values go in as
        // unescaped text: null becomes "null", and a value containing '/' adds segments.
        while ((at = path.indexOf("%s", from)) >= 0) {
            sb.append(path, from, at);
            // When the url params run out, the placeholder is dropped: with none,
            // client/gym/%s/shower/balance becomes client/gym//shower/balance.
            if (urlParams != null && next < urlParams.size()) {
                sb.append(urlParams.get(next++));
            }
            from = at + 2;
        }
        sb.append(path.substring(from));
        // Leftover values become further segments: CouponList with [3] gives client/coupons/3.
        if (urlParams != null) {
            while (next < urlParams.size()) {
                sb.append('/').append(urlParams.get(next++));
            }
        }
        return sb.toString();
    }

    /**
     * The service whose path matches the given URL or path (a placeholder matches one segment;
     * query string and a trailing '/' are ignored), or null. Used to recognise "more_url" pages.
     */
    public static XService fromUrl(String url) {
        if (url == null) {
            return null;
        }
        String p = url;
        // The query is cut off first, so a "://" inside it is never taken for the scheme.
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        int scheme = p.indexOf("://");
        if (scheme >= 0) {
            int slash = p.indexOf('/', scheme + 3);
            p = slash >= 0 ? p.substring(slash) : "/";
        }
        // Leading and trailing slashes are stripped, so /client/gyms and client/gyms/ compare the
        // same.
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        XService found = null;
        for (XService s : values()) {
            if (s.matches(p)) {
                // the longest template wins, e.g. .../coach-order/%s/sign-records over .../coach-order/%s
                if (found == null || s.path.length() > found.path.length()) {
                    found = s;
                }
            }
        }
        return found;
    }

    private boolean matches(String relativePath) {
        if (pattern == null) {
            // The limit -1 keeps the empty trailing part, so a template that ends in %s still gets
            // its final [^/]+; client/membership-course/%s becomes the quoted prefix followed by
            // [^/]+.
            String[] parts = path.split("%s", -1);
            StringBuilder re = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    // [^/]+ limits a placeholder to one non-empty segment, so
                    // client/gym//shower/balance does not match.
                    re.append("[^/]+");
                }
                re.append(Pattern.quote(parts[i]));
            }
            pattern = Pattern.compile(re.toString());
        }
        // a base path may sit in front (e.g. a server prefix), so match at the end
        if (pattern.matcher(relativePath).matches()) {
            return true;
        }
        // Each later slash is tried as a start, so whole leading segments can be skipped:
        // api/v1/client/gyms matches GymList. A match must begin at a segment boundary, so
        // xclient/gyms does not match.
        int slash = relativePath.indexOf('/');
        while (slash >= 0) {
            if (pattern.matcher(relativePath.substring(slash + 1)).matches()) {
                return true;
            }
            slash = relativePath.indexOf('/', slash + 1);
        }
        return false;
    }
}
