package com.dorbeza.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * API stand-in, gyms: lists with filters and distances, card-type filters, districts, a gym's pages
 * (info, detail, members, features, moments count), follows, coaches, their single courses and coach
 * packages, year and membership cards, the user's bound gym cards (bind, unbind, raise), membership
 * activation, the user's status in a gym and the open-door QR code. A door device is simulated by
 * "client/device/scan" (qrcode): it reads a QR code this server issued and moves the user in or out
 * (action 1 enter, 2 finish, 3 pause, 4 shower). The gym's own door code ("door_qrcode") is scanned
 * by the user through "client/gym/{gid}/scan-qrcode".
 */
final class Gyms {

    /** Beijing centre, the position used when the request names none. */
    static final double LAT = 39.9042;
    static final double LNG = 116.4074;
    static final String CITY = "北京市";

    /** Issued door QR codes: code → {uid, gid, action, expires}. */
    private static final Map<String, JSONObject> QR = new HashMap<>();

    private Gyms() {
    }

    static void register(ApiServer s) {
        // ---- lists
        s.route("client/gyms", req -> {
            List<JSONObject> gyms = filter(req, req.param("city"));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject g : gyms) {
                out.add(xgym(req, g));
            }
            JSONObject page = Util.offsetPage(req, out, "gyms", 10, false);
            page.put("next_offset", page.getBooleanValue("has_more"));
            return page;
        });
        s.route("client/home/gyms", req -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject g : filter(req, req.param("city"))) {
                out.add(home(req, g));
            }
            return Util.offsetPage(req, out, "gyms", 10, false);
        });
        s.route("client/home/gyms/search", req -> {
            String kw = req.param("keyword").trim();
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject g : filter(req, "")) {
                if (kw.isEmpty() || g.getString("name").contains(kw) || g.getString("location").contains(kw)
                        || g.getString("district").contains(kw)) {
                    out.add(home(req, g));
                }
            }
            return Util.offsetPage(req, out, "gyms", 100, false);
        });
        s.route("client/gyms-with-classes", req -> {
            String date = req.has("date") ? req.param("date") : Util.today();
            int type = req.intParam("course_type", -1);
            if (type <= 0) {
                // the class list sends the chosen class type (0 all, 1-6) as gyms_type, not a sort key
                type = req.intParam("gyms_type", 0);
            }
            boolean special = req.intParam("special", 0) == 1;
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject g : filter(req, req.param("city"))) {
                if (special != g.getBooleanValue("is_special_vip")) {
                    continue;
                }
                JSONArray classes = new JSONArray();
                for (JSONObject c : Orders.courses(req.store(), g.getLongValue("id"), date, "sanci")) {
                    if (type <= 0 || c.getIntValue("course_type") == type) {
                        classes.add(Orders.cardClass(req, c));
                    }
                }
                if (classes.isEmpty()) {
                    continue;
                }
                JSONObject m = merchant(req, g);
                m.put("classes", classes);
                out.add(m);
            }
            if ("order_num".equals(req.param("sort"))) {
                out.sort(Comparator.comparingInt((JSONObject o) -> o.getIntValue("order_count")).reversed());
            } else {
                out.sort(Comparator.comparingDouble((JSONObject o) -> o.getDoubleValue("distance")));
            }
            JSONObject page = Util.pagePage(req, out, "gyms", 10, "per_page");
            page.put("pages", page.getJSONObject("pagination").getIntValue("total_page"));
            return page;
        });
        s.route("client/gym-filter/card-types", req -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : Util.rows(req.store(), "card_types", null)) {
                out.add(Util.obj("name", t.getString("name"), "itemType", t.getIntValue("type"),
                        "type", t.getIntValue("type")));
            }
            return out;
        });
        s.route("client/gym-filter/sort-types", req -> {
            JSONArray out = new JSONArray();
            out.add(Util.obj("name", "离我最近", "itemType", 0));
            out.add(Util.obj("name", "评分最高", "itemType", 1));
            out.add(Util.obj("name", "人气最高", "itemType", 2));
            return out;
        });
        s.route("client/support-cities", req -> {
            JSONArray out = new JSONArray();
            for (JSONObject c : Util.rows(req.store(), "cities", null)) {
                out.add(c.getString("name"));
            }
            return out;
        });
        s.route("client/business-districts", req -> {
            String city = city(req.param("city"));
            JSONArray districts = new JSONArray();
            for (JSONObject d : Util.rows(req.store(), "districts", r -> city.equals(r.getString("city")))) {
                JSONArray blocks = new JSONArray();
                for (JSONObject b : blocks(req.store(), city, d.getString("name"), false)) {
                    blocks.add(block(req.store(), b));
                }
                districts.add(Util.obj("id", d.getLongValue("id"), "area_code", d.getString("area_code"),
                        "name", d.getString("name"), "rank", d.getIntValue("rank"), "business_blocks", blocks,
                        "city", city, "alias", d.getString("alias")));
            }
            JSONArray hot = new JSONArray();
            for (JSONObject b : blocks(req.store(), city, null, true)) {
                hot.add(block(req.store(), b));
            }
            JSONObject data = Util.obj("district_blocks", districts, "hot_blocks", hot);
            JSONObject out = Util.obj("district_blocks", districts, "hot_blocks", hot);
            // the gym tab caches getJsonData().getJSONObject("data")
            out.put("data", data);
            return out;
        });
        s.route("client/business-districts-v2", req -> {
            String city = city(req.param("city"));
            JSONArray districts = new JSONArray();
            for (JSONObject d : Util.rows(req.store(), "districts", r -> city.equals(r.getString("city")))) {
                JSONArray blocks = new JSONArray();
                for (JSONObject b : blocks(req.store(), city, d.getString("name"), false)) {
                    blocks.add(Util.obj("id", b.getLongValue("id"), "name", b.getString("business")));
                }
                districts.add(Util.obj("name", d.getString("name"), "blocks", blocks));
            }
            JSONArray hot = new JSONArray();
            for (JSONObject b : blocks(req.store(), city, null, true)) {
                hot.add(Util.obj("id", b.getLongValue("id"), "name", b.getString("business"),
                        "district", b.getString("district")));
            }
            return Util.obj("districts", districts, "hot_blocks", hot);
        });
        s.route("client/user/gym_collection", Gyms::collection);
        s.route("client/user/gym_collection/{}", Gyms::collection);

        // ---- one gym
        s.route("client/gym/{}/info", req -> info(req, gym(req, req.argLong(0))));
        s.route("client/gym/{}/detail", req -> merchant(req, gym(req, req.argLong(0))));
        s.route("client/gym/{}/feature", req -> {
            JSONObject g = gym(req, req.argLong(0));
            return Util.obj("online_num", online(req.store(), g.getLongValue("id")), "features",
                    g.getJSONArray("features"));
        });
        s.route("client/gym/{}/member", req -> {
            long gid = gym(req, req.argLong(0)).getLongValue("id");
            long me = Util.uid(req);
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject u : Util.rows(req.store(), "users", r -> isMember(req.store(), r.getLongValue("uid"), gid))) {
                long uid = u.getLongValue("uid");
                out.add(Util.obj("id", uid, "nickname", Users.str(u, "nickname"), "headimg",
                        Util.img(Users.str(u, "avatar")), "checkin_count", FitData.checkins(req.store(), uid, gid),
                        "is_followed", Users.follows(req.store(), me, uid)));
            }
            Users.sortDesc(out, "checkin_count");
            return Util.offsetPage(req, out, "member", 20, false);
        });
        s.route("client/gym/follow", req -> followGym(req, true));
        s.route("client/gym/unfollow", req -> followGym(req, false));

        // ---- coaches
        s.route("client/gym/{}/coach-with-erp", req -> {
            long gid = gym(req, req.argLong(0)).getLongValue("id");
            JSONArray out = new JSONArray();
            for (JSONObject c : Util.rows(req.store(), "coaches", r -> r.getLongValue("gid") == gid)) {
                out.add(coach(c));
            }
            return Util.obj("coach", out);
        });
        s.route("client/coach/{}", req -> {
            JSONObject c = req.store().find("coaches", "id", req.argLong(0));
            if (c == null || (req.has("gym_id") && c.getLongValue("gid") != req.longParam("gym_id", 0))) {
                throw new ApiServer.Fail(404, "教练不存在");
            }
            return coach(c);
        });
        s.route("client/coach-combo-with-erp", req -> {
            long gid = req.longParam("gym_id", 0);
            long cid = req.longParam("coach_id", 0);
            JSONArray out = new JSONArray();
            for (JSONObject p : Util.rows(req.store(), "coach_combos", r -> r.getLongValue("gid") == gid
                    && (cid <= 0 || r.getLongValue("coach_id") == cid))) {
                // "amount" is the plan's price in yuan as the app shows it; the seed's "amount" is the lessons
                out.add(Util.obj("id", p.getLongValue("id"), "name", p.getString("name"), "desc", p.getString("desc"),
                        "amount", new java.math.BigDecimal(p.getIntValue("price")).movePointLeft(2).stripTrailingZeros()
                                .toPlainString(), "quantity", p.getIntValue("amount"), "price", p.getIntValue("price"),
                        "course_type", p.getIntValue("course_type"), "max_capacity", p.getIntValue("max_capacity"),
                        "labels", p.getJSONArray("labels"), "highlights", p.getJSONArray("highlights"),
                        "is_erp", p.getBooleanValue("is_erp")));
            }
            return Util.obj("courses", out);
        });
        s.route("client/coach-single-courses", req -> {
            long gid = req.longParam("gym_id", 0);
            long cid = req.longParam("coach_id", 0);
            // the coach's coming classes sold one at a time (membership classes are booked with the card), by start
            List<JSONObject> rows = Util.rows(req.store(), "courses", r -> r.getLongValue("gid") == gid
                    && r.getLongValue("coach_id") == cid && !"membership".equals(r.getString("kind"))
                    && !Orders.isPast(r));
            rows.sort(Comparator.comparing(Orders::start));
            JSONArray out = new JSONArray();
            for (JSONObject c : rows) {
                out.add(Util.obj("id", String.valueOf(c.getLongValue("id")), "name", c.getString("name"),
                        "start_time", Orders.start(c), "end_time", Orders.end(c),
                        "course_type", c.getIntValue("course_type"), "max_capacity", c.getIntValue("max_capacity"),
                        "amount", new java.math.BigDecimal(c.getIntValue("single_price")).movePointLeft(2)
                                .stripTrailingZeros().toPlainString(), "labels", c.getJSONArray("labels")));
            }
            return Util.obj("courses", out);
        });
        s.route("client/coach-combo-detail", req -> {
            JSONObject p = req.store().require("coach_combos", "id", Util.need(req, "combo_id"));
            JSONObject c = req.store().require("coaches", "id", p.getLongValue("coach_id"));
            JSONObject g = gym(req, p.getLongValue("gid"));
            return Util.obj("id", p.getLongValue("id"), "name", p.getString("name"), "price", p.getIntValue("price"),
                    "quantity", p.getIntValue("amount"), "highlights", p.getJSONArray("highlights"),
                    "introduce", p.getString("desc"), "arrangement", "与教练约定上课时间",
                    "process", "购买→预约→上课签到", "max_students_count", p.getIntValue("max_capacity"),
                    "personal_course_desc", p.getString("desc"), "gym_name", g.getString("name"),
                    "coach_id", c.getLongValue("id"), "coach_name", c.getString("name"),
                    "coach_sex", c.getIntValue("gender"), "coach_age", c.getIntValue("age"));
        });
        s.route("client/gym/{}/user-coach-courses", req -> {
            long gid = gym(req, req.argLong(0)).getLongValue("id");
            long uid = req.user().getLongValue("uid");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject o : Util.rows(req.store(), "coach_orders", r -> r.getLongValue("uid") == uid
                    && r.getLongValue("gid") == gid)) {
                out.add(coachOrder(req, o));
            }
            return Util.morePage(req, out, 10);
        });
        s.route("client/gym/{}/coach-order/{}", req -> coachOrder(req, myCoachOrder(req)));
        s.route("client/gym/{}/coach-order/{}/sign-records", req -> {
            long oid = myCoachOrder(req).getLongValue("id");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject a : Util.rows(req.store(), "coach_arrangements", r -> r.getLongValue("order_id") == oid)) {
                out.add(signRecord(a));
            }
            out.sort(Comparator.comparing((JSONObject o) -> o.getString("insert_time")).reversed());
            return Util.morePage(req, out, 10);
        });
        s.route("client/coach-arrangement/{}", req -> {
            long uid = req.user().getLongValue("uid");
            JSONObject a = req.store().require("coach_arrangements", "id", req.argLong(0));
            if (a.getLongValue("uid") != uid) {
                throw new ApiServer.Fail(404, "不存在的记录");
            }
            JSONObject o = req.store().require("coach_orders", "id", a.getLongValue("order_id"));
            JSONObject p = req.store().find("coach_combos", "id", o.getLongValue("combo_id"));
            JSONObject c = req.store().require("coaches", "id", a.getLongValue("coach_id"));
            JSONObject g = gym(req, a.getLongValue("gid"));
            return Util.obj("id", a.getLongValue("id"),
                    "coach", Util.obj("id", c.getLongValue("id"), "name", c.getString("name"),
                            "img_url", Util.img(c.getString("avatar")), "avatarUrl", Util.img(c.getString("avatar"))),
                    "start_time", a.getString("start_time"),
                    "order", Util.obj("individual_course_name", p == null ? "" : p.getString("name"),
                            "arrangement", a.getString("desc")),
                    "gym", Util.obj("id", g.getLongValue("id"), "name", g.getString("name"),
                            "location", g.getString("location"), "phone", g.getString("phone")),
                    "note", a.get("note"),
                    "record", a.getBooleanValue("signed") ? signRecord(a) : null);
        });

        // ---- cards of a gym
        s.route("client/gym/{}/year-cards", req -> {
            long gid = gym(req, req.argLong(0)).getLongValue("id");
            JSONArray out = new JSONArray();
            for (JSONObject c : Util.rows(req.store(), "gym_cards", r -> r.getLongValue("gid") == gid)) {
                out.add(cardYear(c));
            }
            return Util.obj("cards", out);
        });
        s.route("client/card/teddy-card/{}", req -> cardYear(req.store().require("gym_cards", "id", req.argLong(0))));
        s.route("client/gym/{}/membership-cards", req -> {
            JSONObject g = gym(req, req.argLong(0));
            long gid = g.getLongValue("id");
            JSONArray out = new JSONArray();
            for (JSONObject c : Util.rows(req.store(), "gym_cards", r -> r.getLongValue("gid") == gid)) {
                out.add(Util.obj("id", c.getLongValue("id"), "name", c.getString("name"), "title", c.getString("title"),
                        "cardType", c.getString("cardType"), "org_price", c.getIntValue("org_price"),
                        "sell_price", c.getIntValue("sell_price"), "short_desc", c.getString("short_desc"),
                        "desc", c.getString("desc"), "icon", Util.obj("resId", 0, "url", "", "type", 0)));
            }
            return Util.obj("is_erp", g.getBooleanValue("is_teddy_gym"), "service", out);
        });
        s.route("client/user/membership-cards", req -> {
            long uid = req.user().getLongValue("uid");
            long gid = req.longParam("gym_id", 0);
            int status = req.intParam("status", -1);
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject c : Util.rows(req.store(), "user_cards", r -> r.getLongValue("uid") == uid
                    && (gid <= 0 || r.getLongValue("gid") == gid) && (status < 0 || r.getIntValue("status") == status))) {
                JSONObject t = req.store().find("gym_cards", "id", c.getLongValue("card_id"));
                out.add(Util.obj("id", c.getLongValue("id"), "status", c.getIntValue("status"),
                        "start_date", c.getString("start_date"), "end_date", c.getString("end_date"),
                        "template", Util.obj("id", c.getLongValue("card_id"), "name", t == null ? "" : t.getString("name"))));
            }
            return Util.morePage(req, out, 100);
        });
        s.route("client/user/membership-card/{}/activate", req -> {
            long uid = req.user().getLongValue("uid");
            JSONObject c = req.store().require("user_cards", "id", req.argLong(0));
            if (c.getLongValue("uid") != uid) {
                throw new ApiServer.Fail(404, "不存在的会员卡");
            }
            if (c.getIntValue("status") == 1) {
                throw new ApiServer.Fail(1201, "该卡已激活");
            }
            LocalDate start;
            try {
                start = req.has("start_date") ? LocalDate.parse(req.param("start_date").trim()) : LocalDate.now();
            } catch (RuntimeException e) {
                throw new ApiServer.Fail(400, "开卡日期格式错误");
            }
            if (start.isBefore(LocalDate.now())) {
                throw new ApiServer.Fail(1202, "开卡日期不能早于今天");
            }
            JSONObject t = req.store().find("gym_cards", "id", c.getLongValue("card_id"));
            int months = t == null ? 12 : t.getIntValue("months");
            synchronized (req.store()) {
                c.put("status", 1);
                c.put("start_date", start.toString());
                c.put("end_date", start.plusMonths(months).toString());
            }
            return null;
        });
        s.route("client/gym/{}/user-info", req -> {
            long uid = req.user().getLongValue("uid");
            long gid = gym(req, req.argLong(0)).getLongValue("id");
            JSONObject m = null;
            for (JSONObject r : Util.rows(req.store(), "gym_members", r -> r.getLongValue("gid") == gid
                    && r.getLongValue("uid") == uid)) {
                m = r;
            }
            if (!"POST".equals(req.method)) {
                // the user's profile at this gym, or null when the gym has none
                return m == null ? null : Util.obj("name", m.getString("name"), "birthday", m.getString("birthday"),
                        "avatar", Util.img(m.getString("avatar")), "phone", m.getString("phone"),
                        "gender", m.getString("gender"), "sex", "m".equals(m.getString("gender")) ? 1 : 2);
            }
            String name = Util.need(req, "name");
            if (m == null) {
                m = Util.obj("gid", gid, "uid", uid, "phone", req.user().getString("phone"));
                Util.insert(req.store(), "gym_members", m);
            }
            synchronized (req.store()) {
                m.put("name", name);
                m.put("birthday", req.param("birthday"));
                String g = req.param("gender").toUpperCase();
                m.put("gender", g.startsWith("F") || g.equals("2") ? "f" : "m");
                m.put("avatar", req.param("avatar"));
            }
            return null;
        });

        // ---- the user's bound gym cards
        s.route("client/user/gym-cards", req -> {
            long uid = req.user().getLongValue("uid");
            List<JSONObject> list = Util.rows(req.store(), "bindings", r -> r.getLongValue("uid") == uid);
            list.sort(Comparator.comparingInt(r -> r.getIntValue("rank")));
            JSONArray out = new JSONArray();
            for (JSONObject b : list) {
                out.add(merchantCard(req, b));
            }
            return Util.obj("cards", out);
        });
        s.route("client/gym/bind", req -> {
            long uid = req.user().getLongValue("uid");
            JSONObject g = gym(req, Util.needLong(req, "gid"));
            long gid = g.getLongValue("id");
            if (!Util.rows(req.store(), "bindings", r -> r.getLongValue("uid") == uid && r.getLongValue("gid") == gid)
                    .isEmpty()) {
                throw new ApiServer.Fail(1301, "已绑定该场馆");
            }
            int months = req.intParam("months", 0);
            if (months < 0 || months > 36) {
                throw new ApiServer.Fail(1302, "会员期限不正确");
            }
            LocalDate start;
            try {
                start = req.has("start_date") ? LocalDate.parse(req.param("start_date").trim()) : LocalDate.now();
            } catch (RuntimeException e) {
                throw new ApiServer.Fail(400, "开卡日期格式错误");
            }
            int rank = 0;
            for (JSONObject b : Util.rows(req.store(), "bindings", r -> r.getLongValue("uid") == uid)) {
                rank = Math.max(rank, b.getIntValue("rank"));
            }
            Util.insert(req.store(), "bindings", Util.obj("id", req.store().nextId("bindings", "id"), "uid", uid,
                    "gid", gid, "start_date", start.toString(),
                    "end_date", months > 0 ? start.plusMonths(months).toString() : "", "rank", rank + 1));
            return null;
        });
        s.route("client/gym/unbind", req -> {
            long uid = req.user().getLongValue("uid");
            List<String> gids = new ArrayList<>();
            for (String v : req.params("gids")) {
                for (String g : v.split(",")) {
                    if (!g.trim().isEmpty()) {
                        gids.add(g.trim());
                    }
                }
            }
            if (gids.isEmpty()) {
                throw new ApiServer.Fail(400, "缺少参数 gids");
            }
            int n = Util.delete(req.store(), "bindings", r -> r.getLongValue("uid") == uid
                    && gids.contains(r.getString("gid")));
            if (n == 0) {
                throw new ApiServer.Fail(404, "未绑定该场馆");
            }
            return null;
        });
        s.route("client/gym/raise-up", req -> {
            long uid = req.user().getLongValue("uid");
            long gid = Util.needLong(req, "gid");
            List<JSONObject> list = Util.rows(req.store(), "bindings", r -> r.getLongValue("uid") == uid);
            JSONObject top = null;
            int min = Integer.MAX_VALUE;
            for (JSONObject b : list) {
                min = Math.min(min, b.getIntValue("rank"));
                if (b.getLongValue("gid") == gid) {
                    top = b;
                }
            }
            if (top == null) {
                throw new ApiServer.Fail(404, "未绑定该场馆");
            }
            synchronized (req.store()) {
                top.put("rank", min - 1);
            }
            return null;
        });

        // ---- in the gym: status, door QR, the simulated door device
        s.route("client/gym/{}/physical-records", req -> {
            long uid = req.user().getLongValue("uid");
            long gid = gym(req, req.argLong(0)).getLongValue("id");
            List<JSONObject> rows = Util.rows(req.store(), "physical_records", r -> r.getLongValue("uid") == uid
                    && r.getLongValue("gid") == gid);
            rows.sort(Comparator.comparing((JSONObject r) -> r.getString("exam_date")).reversed());
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject r : rows) {
                out.add(Util.obj("id", r.getLongValue("id"), "exam_date", r.getString("exam_date"),
                        "muscle", r.getDoubleValue("muscle"), "weight", r.getDoubleValue("weight"),
                        "fat_rate", r.getDoubleValue("fat_rate"), "identity", r.getString("identity")));
            }
            return Util.morePage(req, out, 10);
        });
        s.route("client/gym/{}/user-status", req -> {
            long uid = req.user().getLongValue("uid");
            JSONObject v = visit(req.store(), uid, gym(req, req.argLong(0)).getLongValue("id"));
            return Util.obj("status", v == null ? 2 : v.getIntValue("status"));
        });
        s.route("client/gym/{}/device-qrcode", req -> {
            long uid = req.user().getLongValue("uid");
            JSONObject g = gym(req, req.argLong(0));
            long gid = g.getLongValue("id");
            int action = req.intParam("action", 1);
            if (action < 1 || action > 4) {
                throw new ApiServer.Fail(400, "参数错误 action");
            }
            if (action == 4 ? !g.getBooleanValue("support_shower") : !g.getBooleanValue("support_open_door")) {
                throw new ApiServer.Fail(1401, action == 4 ? "该场馆不支持淋浴" : "该场馆不支持扫码开门");
            }
            if (action != 4 && Util.rows(req.store(), "bindings", r -> r.getLongValue("uid") == uid
                    && r.getLongValue("gid") == gid).isEmpty()) {
                throw new ApiServer.Fail(1402, "请先绑定该场馆的会员卡");
            }
            int expires = 60;
            String code = "DZ" + gid + "-" + action + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
            synchronized (QR) {
                QR.put(code, Util.obj("uid", uid, "gid", gid, "action", action,
                        "expires", System.currentTimeMillis() + expires * 1000L));
            }
            return Util.obj("qrcode", code, "expires_in", expires);
        });
        s.route("client/device/scan", req -> {
            String code = Util.need(req, "qrcode");
            JSONObject q;
            synchronized (QR) {
                q = QR.remove(code);
            }
            if (q == null || q.getLongValue("expires") < System.currentTimeMillis()) {
                throw new ApiServer.Fail(2001, "二维码无效或已过期");
            }
            long uid = q.getLongValue("uid");
            long gid = q.getLongValue("gid");
            int action = q.getIntValue("action");
            if (action == 4) {
                return Shower.start(req.store(), uid, gid);
            }
            return door(req, uid, gid, action);
        });
        s.route("client/gym/{}/scan-qrcode", req -> {
            long uid = req.user().getLongValue("uid");
            JSONObject g = gym(req, req.argLong(0));
            long gid = g.getLongValue("id");
            int action = req.intParam("action", 1);
            if (action < 1 || action > 3) {
                throw new ApiServer.Fail(400, "参数错误 action");
            }
            String code = req.param("qrcode").trim();
            if (code.isEmpty() || !code.equals(g.getString("door_qrcode"))) {
                throw new ApiServer.Fail(2001, "二维码无效，请扫描场馆门口的二维码");
            }
            if (!bound(req.store(), uid, gid)) {
                throw new ApiServer.Fail(1402, "请先绑定该场馆的会员卡");
            }
            return door(req, uid, gid, action);
        });
    }

    /** The user passes the door of a gym: action 1 enter, 2 finish (leave), 3 pause. */
    private static JSONObject door(ApiServer.Req req, long uid, long gid, int action) {
        JSONObject v = visit(req.store(), uid, gid);
        if (v == null) {
            v = Util.obj("uid", uid, "gid", gid, "status", 2, "enter_time", "");
            Util.insert(req.store(), "visits", v);
        }
        synchronized (req.store()) {
            if (action == 1) {
                if (v.getIntValue("status") == 2) {
                    v.put("enter_time", Util.now());
                    v.put("record_id", FitData.startRecord(req.store(), uid, gid));
                }
                v.put("status", 1);
            } else if (action == 3) {
                v.put("status", 3);
            } else {
                FitData.finishRecord(req.store(), v.getLongValue("record_id"));
                v.put("status", 2);
            }
        }
        return Util.obj("status", v.getIntValue("status"));
    }

    // ------------------------------------------------------------------ helpers

    /** The city's name as the seed spells it ("北京" and "北京市" are one city); blank means Beijing. */
    static String city(String city) {
        if (city == null || city.trim().isEmpty()) {
            return CITY;
        }
        String c = city.trim();
        return c.endsWith("市") ? c : c + "市";
    }

    /** A gym by id, refused with 404 when unknown. */
    static JSONObject gym(ApiServer.Req req, long gid) {
        JSONObject g = req.store().find("gyms", "id", gid);
        if (g == null) {
            throw new ApiServer.Fail(404, "场馆不存在");
        }
        return g;
    }

    /** Gyms of a city (all cities when city is blank and a keyword search), filtered and sorted by distance. */
    private static List<JSONObject> filter(ApiServer.Req req, String cityParam) {
        String city = cityParam == null || cityParam.trim().isEmpty() ? (req.has("keyword") ? "" : CITY) : city(cityParam);
        int cardType = req.intParam("support_card_type", 6);
        long area = req.longParam("area_id", req.longParam("bd_id", 0));
        String district = req.param("district").trim();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject g : Util.rows(req.store(), "gyms", null)) {
            if (!city.isEmpty() && !city.equals(g.getString("city"))) {
                continue;
            }
            if (cardType > 0 && cardType != 6 && !g.getJSONArray("support_cards").contains(cardType)) {
                continue;
            }
            if (area > 0 && g.getLongValue("area_id") != area) {
                continue;
            }
            if (!district.isEmpty() && !district.equals(g.getString("district"))) {
                continue;
            }
            out.add(g);
        }
        double lat = req.doubleParam("lat", LAT);
        double lng = req.doubleParam("lon", LNG);
        int sort = req.intParam("gyms_type", 0);
        if (sort == 1) {
            out.sort(Comparator.comparingDouble((JSONObject g) -> g.getDoubleValue("rating")).reversed());
        } else if (sort == 2) {
            out.sort(Comparator.comparingInt((JSONObject g) -> fans(req.store(), g.getLongValue("id"))).reversed());
        } else {
            out.sort(Comparator.comparingDouble(g -> dist(lat, lng, g)));
        }
        return out;
    }

    private static double dist(double lat, double lng, JSONObject g) {
        return Util.distance(lat, lng, g.getDoubleValue("lat"), g.getDoubleValue("lng"));
    }

    private static double dist(ApiServer.Req req, JSONObject g) {
        return dist(req.doubleParam("lat", LAT), req.doubleParam("lon", LNG), g);
    }

    static int fans(Store st, long gid) {
        return Util.rows(st, "gym_follows", r -> r.getLongValue("gid") == gid).size();
    }

    static boolean followed(Store st, long uid, long gid) {
        return uid > 0 && !Util.rows(st, "gym_follows", r -> r.getLongValue("uid") == uid
                && r.getLongValue("gid") == gid).isEmpty();
    }

    static boolean bound(Store st, long uid, long gid) {
        return uid > 0 && !Util.rows(st, "bindings", r -> r.getLongValue("uid") == uid
                && r.getLongValue("gid") == gid).isEmpty();
    }

    static boolean isMember(Store st, long uid, long gid) {
        return bound(st, uid, gid) || !Util.rows(st, "user_cards", r -> r.getLongValue("uid") == uid
                && r.getLongValue("gid") == gid).isEmpty();
    }

    static int orderCount(Store st, long gid) {
        return Util.rows(st, "orders", r -> r.getLongValue("gid") == gid && r.getIntValue("status") != 2).size();
    }

    /** People in the gym now: users whose status there is 1 (inside). */
    static int online(Store st, long gid) {
        return Util.rows(st, "visits", r -> r.getLongValue("gid") == gid && r.getIntValue("status") == 1).size();
    }

    static JSONObject visit(Store st, long uid, long gid) {
        List<JSONObject> v = Util.rows(st, "visits", r -> r.getLongValue("uid") == uid && r.getLongValue("gid") == gid);
        return v.isEmpty() ? null : v.get(0);
    }

    private static JSONArray supportCards(Store st, JSONObject g) {
        JSONArray out = new JSONArray();
        for (Object t : g.getJSONArray("support_cards")) {
            JSONObject ct = st.find("card_types", "type", t);
            if (ct != null) {
                out.add(Util.obj("type", ct.getIntValue("type"), "tag_type", ct.getIntValue("type"),
                        "desc", ct.getString("name"), "char", ct.getString("char"), "color", ct.getString("color")));
            }
        }
        return out;
    }

    private static JSONObject share(JSONObject g) {
        JSONObject one = Util.obj("url", Util.img("static/gym-" + g.getLongValue("id") + ".html"),
                "title", g.getString("name"), "desc", g.getString("desc"));
        return Util.obj("qq", one, "weibo", one, "wechat_friend", one, "wechat_circle", one);
    }

    /** XGym JSON (gym lists of the gym tab). */
    static JSONObject xgym(ApiServer.Req req, JSONObject g) {
        long gid = g.getLongValue("id");
        return Util.obj("id", gid, "name", g.getString("name"), "alias", g.getString("alias"),
                "address", g.getString("location"), "phone", g.getString("phone"),
                "lat", g.getString("lat"), "lon", g.getString("lng"), "logo_url", Util.img(g.getString("logo")),
                "score", g.getDoubleValue("rating"), "distance", dist(req, g), "fans_count", fans(req.store(), gid),
                "is_cared", followed(req.store(), Util.uid(req), gid), "support_cards", supportCards(req.store(), g));
    }

    /** HomeMerchant JSON. */
    private static JSONObject home(ApiServer.Req req, JSONObject g) {
        long gid = g.getLongValue("id");
        return Util.obj("id", gid, "name", g.getString("name"), "location", g.getString("location"),
                "distance", dist(req, g), "is_followed", followed(req.store(), Util.uid(req), gid),
                "fans_count", fans(req.store(), gid), "xxpass_supported", g.getBooleanValue("xxpass_supported"),
                "logo", Util.img(g.getString("logo")), "rating", g.getDoubleValue("rating"),
                "gym_tags", supportCards(req.store(), g), "desc", g.getString("desc"),
                "business_hours", Util.obj("is_allday", g.getBooleanValue("is_allday"),
                        "start_time", g.getString("start_time"), "end_time", g.getString("end_time")));
    }

    /** CardMerchant JSON (a gym's detail page). */
    static JSONObject merchant(ApiServer.Req req, JSONObject g) {
        long gid = g.getLongValue("id");
        JSONArray pics = new JSONArray();
        for (Object p : g.getJSONArray("pics")) {
            pics.add(Util.img((String) p));
        }
        return Util.obj("id", gid, "name", g.getString("name"), "location", g.getString("location"),
                "lat", g.getDoubleValue("lat"), "lng", g.getDoubleValue("lng"), "phone", g.getString("phone"),
                "desc", g.getString("desc"), "comment", "", "order_tip", g.getString("order_tip"), "pics", pics,
                "cate_list", g.getJSONArray("cate_list"), "periphery_info", g.getJSONArray("periphery_info"),
                "restrict_type", g.getIntValue("restrict_type"), "order_count", orderCount(req.store(), gid),
                "chain_order_count", 0, "is_special_vip", g.getBooleanValue("is_special_vip"),
                "is_followed", followed(req.store(), Util.uid(req), gid), "fans_count", fans(req.store(), gid),
                "distance", dist(req, g), "is_teddy_gym", g.getBooleanValue("is_teddy_gym"), "classes", new JSONArray(),
                "share", share(g), "logo", Util.img(g.getString("logo")), "rating", g.getDoubleValue("rating"));
    }

    /** CardMerchantInfo JSON (a gym's main page). */
    private static JSONObject info(ApiServer.Req req, JSONObject g) {
        long gid = g.getLongValue("id");
        long uid = Util.uid(req);
        JSONObject o = merchant(req, g);
        o.put("is_hide", false);
        o.put("is_bind", bound(req.store(), uid, gid));
        o.put("special_category", g.getIntValue("special_category"));
        o.put("title", g.getString("name"));
        o.put("url", Util.img("static/gym-" + gid + ".html"));
        return o;
    }

    /** MerchantCard JSON of one binding (home page card). */
    private static JSONObject merchantCard(ApiServer.Req req, JSONObject b) {
        long uid = b.getLongValue("uid");
        long gid = b.getLongValue("gid");
        JSONObject g = req.store().require("gyms", "id", gid);
        JSONArray unactive = new JSONArray();
        for (JSONObject c : Util.rows(req.store(), "user_cards", r -> r.getLongValue("uid") == uid
                && r.getLongValue("gid") == gid && r.getIntValue("status") == 0)) {
            JSONObject t = req.store().find("gym_cards", "id", c.getLongValue("card_id"));
            unactive.add(Util.obj("id", c.getLongValue("id"), "name", t == null ? "" : t.getString("name")));
        }
        String end = b.getString("end_date");
        return Util.obj("card_id", b.getLongValue("id"), "gym_id", gid, "title", g.getString("name"),
                "location", g.getString("location"), "days_left", end == null || end.isEmpty() ? -1
                        : Math.max(0, Users.daysLeft(end)),
                "online_num", online(req.store(), gid), "is_erp", g.getBooleanValue("is_teddy_gym"),
                "is_teddy_gym", g.getBooleanValue("is_teddy_gym"), "support_xx", g.getBooleanValue("xxpass_supported"),
                "support_open_door", g.getBooleanValue("support_open_door"),
                "support_shower", g.getBooleanValue("support_shower"),
                "support_treadmill", g.getBooleanValue("support_treadmill"),
                "has_order_history", !Util.rows(req.store(), "orders", r -> r.getLongValue("uid") == uid
                        && r.getLongValue("gid") == gid).isEmpty(),
                "unactived_cards", unactive);
    }

    static JSONObject coach(JSONObject c) {
        return Util.obj("id", c.getLongValue("id"), "gid", c.getLongValue("gid"), "name", c.getString("name"),
                "avatar", Util.img(c.getString("avatar")), "gender", c.getIntValue("gender"), "age", c.getIntValue("age"),
                "intro", c.getString("intro"), "desc", c.getString("desc"), "credential", c.getString("credential"),
                "tags", c.getJSONArray("tags"), "phone", c.getString("phone"));
    }

    private static JSONObject cardYear(JSONObject c) {
        return Util.obj("id", String.valueOf(c.getLongValue("id")), "gid", c.getLongValue("gid"),
                "title", c.getString("name"), "desc", c.getString("desc"), "short_desc", c.getString("short_desc"),
                "buy_desc", c.getString("buy_desc"), "period_desc", c.getString("period_desc"),
                "process_desc", c.getString("process_desc"), "org_price", c.getIntValue("org_price"),
                "sell_price", c.getIntValue("sell_price"), "is_erp", c.getBooleanValue("is_erp"));
    }

    private static JSONObject myCoachOrder(ApiServer.Req req) {
        long uid = req.user().getLongValue("uid");
        JSONObject o = req.store().find("coach_orders", "id", req.argLong(1));
        if (o == null || o.getLongValue("uid") != uid || o.getLongValue("gid") != req.argLong(0)) {
            throw new ApiServer.Fail(404, "不存在的私教订单");
        }
        return o;
    }

    private static JSONObject coachOrder(ApiServer.Req req, JSONObject o) {
        JSONObject c = req.store().find("coaches", "id", o.getLongValue("coach_id"));
        JSONObject p = req.store().find("coach_combos", "id", o.getLongValue("combo_id"));
        return Util.obj("id", o.getLongValue("id"), "status", o.getIntValue("status"),
                "remaining", o.getIntValue("remaining"), "quantity", o.getIntValue("quantity"),
                "individual_course_id", o.getLongValue("combo_id"),
                "individual_course_name", p == null ? "" : p.getString("name"),
                "is_erp_combo", p != null && p.getBooleanValue("is_erp"),
                "coach", c == null ? null : Util.obj("id", c.getLongValue("id"), "name", c.getString("name"),
                        "img_url", Util.img(c.getString("avatar"))));
    }

    private static JSONObject signRecord(JSONObject a) {
        return Util.obj("id", a.getLongValue("id"), "arrangement_id", a.getLongValue("id"),
                "insert_time", a.getString("insert_time"), "desc", a.getString("desc"), "status", a.getIntValue("status"),
                "progress", a.getIntValue("progress"), "item_type", a.getIntValue("item_type"));
    }

    private static Object collection(ApiServer.Req req) {
        long uid = req.args.isEmpty() ? (req.has("uid") ? req.longParam("uid", 0) : req.user().getLongValue("uid"))
                : req.argLong(0);
        req.store().user(uid);
        String kw = req.param("keyword").trim();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : Util.rows(req.store(), "gym_follows", r -> r.getLongValue("uid") == uid)) {
            JSONObject g = req.store().find("gyms", "id", f.getLongValue("gid"));
            if (g == null || (!kw.isEmpty() && !g.getString("name").contains(kw))) {
                continue;
            }
            JSONObject o = xgym(req, g);
            o.put("gid", String.valueOf(g.getLongValue("id")));
            o.put("cate_list", g.getJSONArray("cate_list"));
            o.put("hide", 0);
            out.add(o);
        }
        return Util.offsetPage(req, out, "collection", 10, false);
    }

    private static Object followGym(ApiServer.Req req, boolean on) {
        long uid = req.user().getLongValue("uid");
        long gid = gym(req, Util.needLong(req, "gid")).getLongValue("id");
        Util.delete(req.store(), "gym_follows", r -> r.getLongValue("uid") == uid && r.getLongValue("gid") == gid);
        if (on) {
            Util.insert(req.store(), "gym_follows", Util.obj("uid", uid, "gid", gid));
        }
        return null;
    }

    private static List<JSONObject> blocks(Store st, String city, String district, boolean hotOnly) {
        return Util.rows(st, "business_blocks", r -> city.equals(r.getString("city"))
                && (district == null || district.equals(r.getString("district")))
                && (!hotOnly || r.getBooleanValue("hot")));
    }

    private static JSONObject block(Store st, JSONObject b) {
        long id = b.getLongValue("id");
        return Util.obj("id", id, "business", b.getString("business"),
                "gyms", Util.rows(st, "gyms", r -> r.getLongValue("area_id") == id).size(),
                "district", b.getString("district"), "city", b.getString("city"));
    }
}
