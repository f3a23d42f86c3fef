package com.dorbeza.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * API stand-in, classes and orders: a gym's classes by day (platform "sanci" classes, membership classes,
 * personal lessons), class details, booking and cancelling, upcoming and past orders, purchases, balance,
 * coupons (list, redeem a code, best coupon per price), card prices, and payment pre-orders. A pre-order
 * is stored unpaid: the payment itself never completes here.
 *
 * Class-booking order status is that of the app's CardOrder: 0 booked, 1 finished, 2 cancelled.
 */
final class Orders {

    private Orders() {
    }

    static void register(ApiServer s) {
        // ---- classes of a gym
        s.route("client/gym/{}/courses", req -> {
            long gid = Gyms.gym(req, req.argLong(0)).getLongValue("id");
            String date = date(req);
            JSONArray group = new JSONArray();
            JSONArray coach = new JSONArray();
            for (JSONObject c : courses(req.store(), gid, date, null)) {
                JSONObject co = req.store().find("coaches", "id", c.getLongValue("coach_id"));
                JSONObject m = Util.obj("id", c.getLongValue("id"), "name", c.getString("name"),
                        "time", c.getString("time") + "-" + c.getString("end"), "desc", c.getString("desc"),
                        "course_type", c.getIntValue("course_type"), "is_disabled", !bookable(c),
                        "coach", co == null ? "" : co.getString("name"), "img", co == null ? "" : Util.img(co.getString("avatar")));
                ("personal".equals(c.getString("kind")) ? coach : group).add(m);
            }
            return Util.obj("courses", group, "coach_courses", coach);
        });
        s.route("client/gym/{}/classes", req -> {
            long gid = Gyms.gym(req, req.argLong(0)).getLongValue("id");
            JSONArray out = new JSONArray();
            for (JSONObject c : courses(req.store(), gid, date(req), "sanci")) {
                out.add(cardClass(req, c));
            }
            return Util.obj("classes", out);
        });
        s.route("client/class/{}", req -> {
            JSONObject c = req.store().find("courses", "id", req.argLong(0));
            if (c == null) {
                throw new ApiServer.Fail(404, "课程不存在");
            }
            JSONObject order = myOrder(req.store(), Util.uid(req), c.getLongValue("id"));
            return Util.obj("class", cardClass(req, c), "gym",
                    Gyms.merchant(req, Gyms.gym(req, c.getLongValue("gid"))), "order",
                    order == null ? null : Util.obj("id", order.getLongValue("id"), "status", order.getIntValue("status")));
        });
        s.route("client/gym/{}/personal-courses", req -> {
            long gid = Gyms.gym(req, req.argLong(0)).getLongValue("id");
            long uid = Util.uid(req);
            JSONArray out = new JSONArray();
            for (JSONObject c : courses(req.store(), gid, date(req), "personal")) {
                JSONObject co = req.store().find("coaches", "id", c.getLongValue("coach_id"));
                out.add(Util.obj("id", c.getLongValue("id"), "name", c.getString("name"),
                        "coach_name", co == null ? "" : co.getString("name"),
                        "coach_img", co == null ? "" : Util.img(co.getString("avatar")),
                        "start_time", c.getString("date") + " " + c.getString("time") + ":00",
                        "end_time", c.getString("date") + " " + c.getString("end") + ":00",
                        "remaining", remaining(req.store(), c), "single_price", c.getIntValue("single_price"),
                        "is_ordered", myOrder(req.store(), uid, c.getLongValue("id")) != null,
                        "bookable", bookable(c) && remaining(req.store(), c) != 0, "labels", c.getJSONArray("labels")));
            }
            return Util.obj("courses", out);
        });
        s.route("client/gym/{}/sanci-courses", req -> {
            long gid = Gyms.gym(req, req.argLong(0)).getLongValue("id");
            String date = date(req);
            JSONArray group = new JSONArray();
            JSONArray coach = new JSONArray();
            for (JSONObject c : courses(req.store(), gid, date, null)) {
                if ("membership".equals(c.getString("kind"))) {
                    continue;
                }
                JSONObject co = req.store().find("coaches", "id", c.getLongValue("coach_id"));
                JSONObject m = Util.obj("id", String.valueOf(c.getLongValue("id")), "name", c.getString("name"),
                        "desc", c.getString("desc"), "price", c.getIntValue("single_price"),
                        "is_disabled", !bookable(c) || remaining(req.store(), c) == 0,
                        "signedPrice", c.getIntValue("single_price"), "labels", c.getJSONArray("labels"),
                        "date", c.getString("date"), "endTime", c.getString("end"),
                        "course_type", c.getIntValue("course_type"), "max_capacity", c.getIntValue("max_capacity"),
                        "time", c.getString("time"), "coach", co == null ? null : coachX(co, "img"));
                ("personal".equals(c.getString("kind")) ? coach : group).add(m);
            }
            return Util.obj("courses", group, "coach_courses", coach);
        });
        s.route("client/gym/{}/membership-courses", req -> {
            long gid = Gyms.gym(req, req.argLong(0)).getLongValue("id");
            JSONArray out = new JSONArray();
            for (JSONObject c : courses(req.store(), gid, date(req), "membership")) {
                JSONObject co = req.store().find("coaches", "id", c.getLongValue("coach_id"));
                JSONArray labels = c.getJSONArray("labels");
                out.add(Util.obj("id", String.valueOf(c.getLongValue("id")), "name", c.getString("name"),
                        "date", c.getString("date"), "time", c.getString("time") + "-" + c.getString("end"),
                        "label", labels == null || labels.isEmpty() ? "" : labels.getString(0),
                        "is_disabled", !bookable(c) || remaining(req.store(), c) == 0,
                        "coach", co == null ? null : coachX(co, "avatar")));
            }
            return Util.obj("courses", out);
        });
        s.route("client/membership-course/{}", req -> {
            JSONObject c = req.store().find("courses", "id", req.argLong(0));
            if (c == null || !"membership".equals(c.getString("kind"))) {
                throw new ApiServer.Fail(404, "课程不存在");
            }
            long uid = Util.uid(req);
            JSONObject g = Gyms.gym(req, c.getLongValue("gid"));
            JSONObject co = req.store().find("coaches", "id", c.getLongValue("coach_id"));
            JSONObject order = myOrder(req.store(), uid, c.getLongValue("id"));
            JSONObject gym = Gyms.xgym(req, g);
            return Util.obj("id", String.valueOf(c.getLongValue("id")), "name", c.getString("name"),
                    "coach", co == null ? null : coachX(co, "imgUrl"), "course_type", c.getIntValue("course_type"),
                    // without the year: the course page puts the year before it ("2026年" + "12月17日")
                    "date", LocalDate.parse(c.getString("date")).format(java.time.format.DateTimeFormatter.ofPattern("MM月dd日")),
                    "time", c.getString("time") + "-" + c.getString("end"),
                    "desc", c.getString("desc"),
                    "start_time", c.getString("date") + " " + c.getString("time") + ":00",
                    "end_time", c.getString("date") + " " + c.getString("end") + ":00",
                    "is_erp_vip", activeCard(req.store(), uid, c.getLongValue("gid")),
                    "is_ordered", order != null, "order_id", order == null ? "" : String.valueOf(order.getLongValue("id")),
                    "remark", c.getString("remark"), "gym", gym,
                    "required_goods", c.getString("required_goods") != null && !c.getString("required_goods").isEmpty());
        });
        s.route("client/membership-course/book", req -> {
            long uid = req.user().getLongValue("uid");
            JSONObject c = req.store().find("courses", "id", Util.need(req, "course"));
            if (c == null || !"membership".equals(c.getString("kind"))) {
                throw new ApiServer.Fail(404, "课程不存在");
            }
            long gid = c.getLongValue("gid");
            if (!activeCard(req.store(), uid, gid)) {
                boolean any = !Util.rows(req.store(), "user_cards", r -> r.getLongValue("uid") == uid
                        && r.getLongValue("gid") == gid).isEmpty();
                throw any ? new ApiServer.Fail(11, "您的会员卡尚未激活") : new ApiServer.Fail(12, "请先购买该场馆的会员卡");
            }
            JSONObject o = book(req, uid, c, "");
            return new ApiServer.Msg("预约成功", Util.obj("order_id", o.getLongValue("id")));
        });
        s.route("client/membership-course/unbook", req -> {
            cancel(req, Util.need(req, "order"));
            return null;
        });
        s.route("client/order-course", req -> {
            JSONObject u = req.user();
            long uid = u.getLongValue("uid");
            JSONObject c = req.store().find("courses", "id", Util.need(req, "course_id"));
            if (c == null) {
                throw new ApiServer.Fail(404, "课程不存在");
            }
            if (Users.daysLeft(u.getString("expired_date")) < 0) {
                throw new ApiServer.Fail(1501, "您的卡已过期，请先续费");
            }
            JSONObject o = book(req, uid, c, req.param("device_id"));
            JSONObject g = Gyms.gym(req, c.getLongValue("gid"));
            long gid = g.getLongValue("id");
            long cid = c.getLongValue("id");
            int mates = Util.rows(req.store(), "orders", r -> r.getLongValue("course_id") == cid
                    && r.getIntValue("status") == 0 && r.getLongValue("uid") != uid).size();
            String when = c.getString("date") + " " + c.getString("time");
            JSONObject one = Util.obj("title", "我预约了" + c.getString("name"),
                    "desc", when + " 在" + g.getString("name") + "，一起来吧！");
            return Util.obj("order_id", o.getLongValue("id"), "course_type", c.getIntValue("course_type"),
                    "desc", "预约成功：" + c.getString("name"), "desc2", when + " " + g.getString("name"),
                    "coupon_url", "", "alert_html", "", "alert_proportion", 0,
                    "xxquan", Util.obj("gym_name", g.getString("name"), "gym_id", gid, "mate_num", mates,
                            "mate_msg", mates > 0 ? "已有" + mates + "位小伙伴预约了这节课" : "快邀请小伙伴一起来"),
                    "share", Util.obj("wechat_friend", one, "wechat_circle", one, "qq", one, "weibo", one));
        });
        s.route("client/order/register", req -> {
            long uid = req.user().getLongValue("uid");
            String code = Util.need(req, "order_code");
            List<JSONObject> mine = Util.rows(req.store(), "orders", r -> r.getLongValue("uid") == uid
                    && code.equals(r.getString("order_code")));
            if (mine.isEmpty()) {
                throw new ApiServer.Fail(404, "订单不存在");
            }
            JSONObject o = mine.get(0);
            if (o.getIntValue("status") != 0) {
                throw new ApiServer.Fail(1506, "订单已完成或已取消");
            }
            JSONObject g = Gyms.gym(req, o.getLongValue("gid"));
            if (!req.param("qrcode").trim().equals(g.getString("sign_qrcode"))) {
                throw new ApiServer.Fail(2001, "二维码无效，请扫描上课场馆的签到二维码");
            }
            JSONObject c = req.store().require("courses", "id", o.getLongValue("course_id"));
            if (!inCheckInWindow(c)) {
                throw new ApiServer.Fail(1508, "现在还不能签到，请在上课前后30分钟内签到");
            }
            synchronized (req.store()) {
                o.put("status", 1);
            }
            FitData.addRecord(req.store(), uid, g.getLongValue("id"), c.getIntValue("course_type"), start(c), end(c));
            return Util.obj("order_id", o.getLongValue("id"), "alert_html", "<p>签到成功，祝您运动愉快！</p>",
                    "alert_proportion", "0.6");
        });
        s.route("client/cancel-order", req -> {
            cancel(req, Util.need(req, "order_id"));
            return null;
        });

        // ---- order lists
        s.route("client/order/coming/erp", req -> Util.obj("orders", coming(req, true)));
        s.route("client/order/coming/sanci", req -> Util.obj("orders", coming(req, false)));
        s.route("client/user/orders/all", req -> {
            long uid = req.user().getLongValue("uid");
            boolean special = req.intParam("special", 0) == 1;
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject o : myOrders(req.store(), uid)) {
                JSONObject c = req.store().find("courses", "id", o.getLongValue("course_id"));
                JSONObject g = req.store().find("gyms", "id", o.getLongValue("gid"));
                if (c == null || g == null || "membership".equals(c.getString("kind"))
                        || special != g.getBooleanValue("is_special_vip") || o.getIntValue("status") == 2) {
                    continue;
                }
                out.add(cardOrder(req.store(), o, c, g));
            }
            return Util.pagePage(req, out, "list", 10, "limit", "page_size");
        });
        s.route("client/user/orders/erp", req -> {
            long uid = req.user().getLongValue("uid");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject o : myOrders(req.store(), uid)) {
                JSONObject c = req.store().find("courses", "id", o.getLongValue("course_id"));
                JSONObject g = req.store().find("gyms", "id", o.getLongValue("gid"));
                if (c == null || g == null || !"membership".equals(c.getString("kind")) || o.getIntValue("status") == 2) {
                    continue;
                }
                out.add(Util.obj("id", o.getLongValue("id"), "gym_id", g.getLongValue("id"),
                        "gym", Util.obj("id", g.getLongValue("id"), "name", g.getString("name"),
                                "location", g.getString("location"), "phone", g.getString("phone")),
                        "course_id", c.getLongValue("id"), "course_name", c.getString("name"),
                        "course_type", c.getIntValue("course_type"), "start_time", start(c), "end_time", end(c),
                        "is_expired", isPast(c)));
            }
            return Util.pagePage(req, out, "list", 10, "limit", "page_size");
        });
        s.route("client/user/trade-orders", req -> {
            long uid = req.user().getLongValue("uid");
            List<JSONObject> out = new ArrayList<>();
            // paid orders only (1 paid, 3 refunding, 4 refunded); an unpaid one (0) is no purchase
            List<JSONObject> rows = Util.rows(req.store(), "trade_orders", r -> r.getLongValue("uid") == uid
                    && r.getIntValue("status") != 0);
            rows.sort(Comparator.comparing((JSONObject r) -> r.getString("create_time")).reversed());
            for (JSONObject t : rows) {
                JSONObject g = req.store().find("gyms", "id", t.getLongValue("gym_id"));
                JSONObject c = req.store().find("courses", "id", t.getLongValue("course_id"));
                JSONObject card = req.store().find("gym_cards", "id", t.getLongValue("card_id"));
                out.add(Util.obj("out_trade_no", t.getString("out_trade_no"), "status", t.getIntValue("status"),
                        "pay_type_desc", payDesc(t.getString("pay_type")), "num", t.getIntValue("num"),
                        "title", t.getString("title"), "item_type", purchaseType(t.getString("item_type"), card),
                        "item_id", t.getLongValue("item_id"), "create_time", Util.iso(t.getString("create_time")),
                        "total_fee", t.getIntValue("total_fee"), "pay_fee", t.getIntValue("pay_fee"),
                        "refund_fee", t.getIntValue("refund_fee"),
                        "gym", g == null ? null : Util.obj("id", g.getLongValue("id"), "name", g.getString("name")),
                        "course", c == null ? null : Util.obj("id", c.getLongValue("id"), "name", c.getString("name"),
                                "type", c.getIntValue("course_type")),
                        "card", card == null ? null : Util.obj("id", card.getLongValue("id"), "name", card.getString("name")),
                        "desc", t.getString("desc")));
            }
            return Util.pagePage(req, out, "orders", 10, "perpage", "per_page", "page_size");
        });
        s.route("client/user/balance-detail", req -> {
            long uid = req.user().getLongValue("uid");
            List<JSONObject> rows = Util.rows(req.store(), "balance_log", r -> r.getLongValue("uid") == uid);
            rows.sort(Comparator.comparing((JSONObject r) -> r.getString("date")).reversed());
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject b : rows) {
                out.add(Util.obj("id", b.getLongValue("id"), "title", b.getString("title"),
                        "content", b.getString("content"), "date", b.getString("date"), "money", b.getIntValue("money"),
                        "remain", String.format("%.2f", b.getIntValue("remain") / 100.0)));
            }
            JSONObject page = Util.morePage(req, out, 10);
            page.put("balance", req.user().getIntValue("balance"));
            return page;
        });

        // ---- coupons
        s.route("client/coupons", req -> {
            JSONObject u = req.user();
            long uid = u.getLongValue("uid");
            boolean erp = "true".equals(req.param("erp_discount"));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject c : Util.rows(req.store(), "coupons", r -> r.getLongValue("uid") == uid)) {
                if (!erp && c.getIntValue("restrict") == 3) {
                    continue;
                }
                JSONObject o = c.clone();
                o.remove("uid");
                if (Users.daysLeft(c.getString("expired_date")) < 0) {
                    o.put("status", 3);
                }
                o.put("gym_img", Util.img(c.getString("gym_img")));
                out.add(o);
            }
            JSONObject page = Util.pagePage(req, out, "coupons", 10, "page_size", "per_page");
            page.remove("pagination");
            page.put("is_new_user", u.getBooleanValue("is_new_user"));
            page.put("phone", u.getString("phone"));
            return page;
        });
        s.route("client/coupon/get", req -> {
            long uid = req.user().getLongValue("uid");
            String code = Util.need(req, "code").toUpperCase();
            JSONObject t = req.store().find("coupon_codes", "code", code);
            if (t == null) {
                throw new ApiServer.Fail(1601, "兑换码无效");
            }
            if (!Util.rows(req.store(), "coupons", r -> r.getLongValue("uid") == uid && code.equals(r.getString("code")))
                    .isEmpty()) {
                throw new ApiServer.Fail(1602, "该兑换码已使用");
            }
            JSONObject c = Util.obj("id", req.store().nextId("coupons", "id"), "uid", uid, "code", code,
                    "name", t.getString("name"), "restrict_desc", t.getString("restrict_desc"), "status", 0,
                    "restrict", t.getIntValue("restrict"), "restrict_card", t.getJSONArray("restrict_card"),
                    "face_value", t.getIntValue("face_value"), "min_charge", t.getIntValue("min_charge"),
                    "value_type", t.getIntValue("value_type"), "discount_value", t.getIntValue("discount_value"),
                    "only_new_user", t.getBooleanValue("only_new_user"), "gym_img", "",
                    "expired_date", LocalDate.now().plusDays(t.getIntValue("days")).toString());
            Util.insert(req.store(), "coupons", c);
            return new ApiServer.Msg("兑换成功", null);
        });
        s.route("coupon/get-max-value-coupons", req -> {
            long uid = req.user().getLongValue("uid");
            JSONObject out = new JSONObject(true);
            for (String p : req.params("prices")) {
                int price;
                try {
                    price = Integer.parseInt(p.trim());
                } catch (NumberFormatException e) {
                    throw new ApiServer.Fail(400, "参数错误 prices");
                }
                JSONObject best = null;
                int bestValue = 0;
                for (JSONObject c : usableCoupons(req.store(), uid)) {
                    if (c.getIntValue("restrict") != 0 || c.getIntValue("min_charge") > price) {
                        continue;
                    }
                    int v = c.getIntValue("value_type") == 3 ? price * (100 - c.getIntValue("discount_value")) / 100
                            : c.getIntValue("face_value");
                    if (v > bestValue) {
                        bestValue = v;
                        best = c;
                    }
                }
                if (best != null) {
                    out.put(String.valueOf(price), Util.obj("id", best.getLongValue("id"), "face_value", bestValue,
                            "min_charge", best.getIntValue("min_charge")));
                }
            }
            return out;
        });

        // ---- card prices and pay
        s.route("client/items", req -> {
            int special = req.intParam("special", 0);
            JSONArray out = new JSONArray();
            for (JSONObject l : Util.rows(req.store(), "price_levels", r -> r.getIntValue("special") == special)) {
                JSONArray items = new JSONArray();
                for (Object o : l.getJSONArray("items")) {
                    JSONObject i = (JSONObject) o;
                    items.add(Util.obj("months", i.getIntValue("months"), "price", i.getIntValue("price"),
                            "total_price", i.getIntValue("months") * i.getIntValue("price")));
                }
                // city names as the app keeps them: without the trailing "市" (北京市 -> 北京)
                JSONArray cities = new JSONArray();
                for (Object c : l.getJSONArray("cities")) {
                    String name = String.valueOf(c);
                    cities.add(name.endsWith("市") ? name.substring(0, name.length() - 1) : name);
                }
                out.add(Util.obj("level", l.getIntValue("level"), "cities", cities, "items", items));
            }
            return out;
        });
        s.route("item/new-price-info", req -> {
            JSONObject me = req.user();
            JSONObject u = me;
            if (req.has("phone")) {
                String phone = req.param("phone").trim();
                if (!phone.matches("1\\d{10}")) {
                    throw new ApiServer.Fail(1001, "手机号码格式不正确");
                }
                JSONObject other = req.store().find("users", "phone", phone);
                u = other != null ? other : Util.obj("phone", phone, "is_new_user", true);
            }
            int special = req.intParam("special", 0);
            String city = u.getString("card_city") != null ? u.getString("card_city") : Gyms.CITY;
            LocalDate start = LocalDate.now();
            int left = Users.daysLeft(u.getString("expired_date"));
            if (left >= 0) {
                start = start.plusDays(left + 1);
            }
            JSONObject levels = new JSONObject(true);
            int n = 0;
            for (JSONObject l : Util.rows(req.store(), "price_levels", r -> r.getIntValue("special") == special
                    && r.getJSONArray("cities").contains(city))) {
                JSONObject byMonths = new JSONObject(true);
                for (Object o : l.getJSONArray("items")) {
                    JSONObject i = (JSONObject) o;
                    int months = i.getIntValue("months");
                    byMonths.put(String.valueOf(months), Util.obj("price", months * i.getIntValue("price"),
                            "start_date", start.toString(), "end_date", start.plusMonths(months).minusDays(1).toString()));
                }
                levels.put(String.valueOf(l.getIntValue("level")), byMonths);
                n++;
            }
            if (n == 0) {
                throw new ApiServer.Fail(1701, "该城市暂未开通");
            }
            JSONArray periods = new JSONArray();
            if (u.containsKey("card_level")) {
                periods.add(Util.obj("level", u.getIntValue("card_level"), "city", city.endsWith("市") ? city.substring(0, city.length() - 1) : city,
                        "end_date", u.getString("expired_date")));
            }
            boolean fresh = u.getBooleanValue("is_new_user");
            return Util.obj("card_periods", periods,
                    "reduce", fresh ? Util.obj("price", 10, "name", "新用户立减10元") : null,
                    "balance", me.getIntValue("balance"), "is_new_user", fresh, "level_price", levels);
        });
        s.route("client/pay/pre-order", Orders::preOrder);
    }

    // ------------------------------------------------------------------ helpers

    private static String date(ApiServer.Req req) {
        String d = req.param("date").trim();
        return d.isEmpty() ? Util.today() : d.substring(0, Math.min(10, d.length()));
    }

    /** Classes of a gym on a day, of one kind (null = all), by start time. */
    static List<JSONObject> courses(Store st, long gid, String date, String kind) {
        List<JSONObject> out = Util.rows(st, "courses", r -> r.getLongValue("gid") == gid
                && date.equals(r.getString("date")) && (kind == null || kind.equals(r.getString("kind"))));
        out.sort(Comparator.comparing((JSONObject r) -> r.getString("time")));
        return out;
    }

    static String start(JSONObject c) {
        return c.getString("date") + " " + c.getString("time") + ":00";
    }

    static String end(JSONObject c) {
        return c.getString("date") + " " + c.getString("end") + ":00";
    }

    /** Check-in is open from 30 minutes before the class starts until 30 minutes after it ends. */
    static boolean inCheckInWindow(JSONObject c) {
        Date start = Util.parse(start(c));
        Date end = Util.parse(end(c));
        long now = System.currentTimeMillis();
        return start != null && end != null && now >= start.getTime() - 30 * 60000L
                && now <= end.getTime() + 30 * 60000L;
    }

    static boolean isPast(JSONObject c) {
        Date d = Util.parse(start(c));
        return d != null && d.before(new Date());
    }

    private static boolean bookable(JSONObject c) {
        return !isPast(c);
    }

    /** Places left (-1 = unlimited when the class names no capacity). */
    static int remaining(Store st, JSONObject c) {
        int max = c.getIntValue("max_capacity");
        if (max <= 0) {
            return -1;
        }
        long cid = c.getLongValue("id");
        return Math.max(0, max - Util.rows(st, "orders", r -> r.getLongValue("course_id") == cid
                && r.getIntValue("status") != 2).size());
    }

    private static JSONObject myOrder(Store st, long uid, long courseId) {
        if (uid <= 0) {
            return null;
        }
        List<JSONObject> o = Util.rows(st, "orders", r -> r.getLongValue("uid") == uid
                && r.getLongValue("course_id") == courseId && r.getIntValue("status") == 0);
        return o.isEmpty() ? null : o.get(0);
    }

    private static List<JSONObject> myOrders(Store st, long uid) {
        List<JSONObject> rows = Util.rows(st, "orders", r -> r.getLongValue("uid") == uid);
        rows.sort(Comparator.comparing((JSONObject r) -> {
            JSONObject c = st.find("courses", "id", r.getLongValue("course_id"));
            return c == null ? "" : start(c);
        }).reversed());
        return rows;
    }

    private static boolean activeCard(Store st, long uid, long gid) {
        return uid > 0 && !Util.rows(st, "user_cards", r -> r.getLongValue("uid") == uid && r.getLongValue("gid") == gid
                && r.getIntValue("status") == 1 && Users.daysLeft(r.getString("end_date")) >= 0).isEmpty();
    }

    /** CardClass JSON. */
    static JSONObject cardClass(ApiServer.Req req, JSONObject c) {
        long uid = Util.uid(req);
        JSONObject co = req.store().find("coaches", "id", c.getLongValue("coach_id"));
        int left = remaining(req.store(), c);
        JSONObject order = myOrder(req.store(), uid, c.getLongValue("id"));
        return Util.obj("id", String.valueOf(c.getLongValue("id")), "gym_id", c.getLongValue("gid"),
                "name", c.getString("name"), "time", c.getString("time"), "end", c.getString("end"),
                // without the year, as the course pages show it (the class page puts the year before it)
                "date", LocalDate.parse(c.getString("date")).format(java.time.format.DateTimeFormatter.ofPattern("MM月dd日")),
                "course_type", c.getIntValue("course_type"), "remaining", left,
                "desc", c.getString("desc"), "status", "online", "bookable", bookable(c) && left != 0,
                "is_ordered", order != null, "order_id", order == null ? 0 : order.getLongValue("id"),
                "is_expired", isPast(c), "remark", c.getString("remark"), "required_goods", c.getString("required_goods"),
                "other_notes", c.getString("other_notes"), "provided_goods", c.getString("provided_goods"),
                "suit_person", c.getString("suit_person"), "restrict_type", c.getIntValue("restrict_type"),
                // the app reads a class's single_price in yuan (personal-courses sends it in fen)
                "single_price", c.getIntValue("single_price") / 100.0, "is_special_vip", false,
                "coach_type", "personal".equals(c.getString("kind")) ? 1 : 0, "labels", c.getJSONArray("labels"),
                "max_capacity", c.getIntValue("max_capacity"),
                "arrangement", c.getString("date") + " " + c.getString("time") + "-" + c.getString("end"),
                "coach_id", co == null ? 0 : co.getLongValue("id"), "coach_name", co == null ? "" : co.getString("name"),
                "coach_img", co == null ? "" : Util.img(co.getString("avatar")),
                "coach_gender", co == null ? 0 : co.getIntValue("gender"), "coach_age", co == null ? 0 : co.getIntValue("age"));
    }

    private static JSONObject coachX(JSONObject co, String imgKey) {
        return Util.obj("id", co.getLongValue("id"), "name", co.getString("name"), "age", co.getIntValue("age"),
                "sex", co.getIntValue("gender"), "phone", co.getString("phone"), "tags", co.getJSONArray("tags"),
                "intro", co.getString("intro"), "desc", co.getString("desc"), "credential", co.getString("credential"),
                "gymId", String.valueOf(co.getLongValue("gid")), imgKey, Util.img(co.getString("avatar")));
    }

    private static JSONObject book(ApiServer.Req req, long uid, JSONObject c, String device) {
        long cid = c.getLongValue("id");
        synchronized (req.store()) {
            if (isPast(c)) {
                throw new ApiServer.Fail(1502, "课程已开始，无法预约");
            }
            if (myOrder(req.store(), uid, cid) != null) {
                throw new ApiServer.Fail(1503, "您已预约过该课程");
            }
            if (remaining(req.store(), c) == 0) {
                throw new ApiServer.Fail(1504, "课程已约满");
            }
            String code = "membership".equals(c.getString("kind")) ? ""
                    : String.format("%06d", (int) (Math.random() * 1000000));
            JSONObject o = Util.obj("id", req.store().nextId("orders", "id"), "uid", uid, "gid", c.getLongValue("gid"),
                    "course_id", cid, "status", 0, "order_code", code, "create_time", Util.now(),
                    "device_id", device == null ? "" : device);
            req.store().table("orders").add(o);
            return o;
        }
    }

    private static void cancel(ApiServer.Req req, String orderId) {
        long uid = req.user().getLongValue("uid");
        JSONObject o = req.store().find("orders", "id", orderId);
        if (o == null || o.getLongValue("uid") != uid) {
            throw new ApiServer.Fail(404, "订单不存在");
        }
        if (o.getIntValue("status") != 0) {
            throw new ApiServer.Fail(1506, "订单已完成或已取消");
        }
        JSONObject c = req.store().find("courses", "id", o.getLongValue("course_id"));
        if (c != null && isPast(c)) {
            throw new ApiServer.Fail(1507, "课程已开始，无法取消");
        }
        synchronized (req.store()) {
            o.put("status", 2);
        }
    }

    private static JSONArray coming(ApiServer.Req req, boolean erp) {
        long uid = req.user().getLongValue("uid");
        List<JSONObject> rows = Util.rows(req.store(), "orders", r -> r.getLongValue("uid") == uid
                && r.getIntValue("status") == 0);
        JSONArray out = new JSONArray();
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject o : rows) {
            JSONObject c = req.store().find("courses", "id", o.getLongValue("course_id"));
            JSONObject g = req.store().find("gyms", "id", o.getLongValue("gid"));
            if (c == null || g == null || isPast(c) || erp != "membership".equals(c.getString("kind"))) {
                continue;
            }
            JSONObject i = Util.obj("id", o.getLongValue("id"), "gym_id", g.getLongValue("id"),
                    "gym_name", g.getString("name"), "course_name", c.getString("name"),
                    "course_type", c.getIntValue("course_type"), "time", start(c));
            if (!erp) {
                i.put("order_code", o.getString("order_code"));
            }
            items.add(i);
        }
        items.sort(Comparator.comparing((JSONObject i) -> i.getString("time")));
        out.addAll(items);
        return out;
    }

    private static JSONObject cardOrder(Store st, JSONObject o, JSONObject c, JSONObject g) {
        long oid = o.getLongValue("id");
        List<JSONObject> posts = Util.rows(st, "posts", r -> r.getLongValue("order_id") == oid);
        long invite = 0;
        long punch = 0;
        for (JSONObject p : posts) {
            if (p.getIntValue("msg_type") == 0) {
                invite = p.getLongValue("msg_id");
            } else if (p.getIntValue("msg_type") == 1) {
                punch = p.getLongValue("msg_id");
            }
        }
        int status = o.getIntValue("status");
        return Util.obj("id", oid, "gym_id", g.getLongValue("id"), "gym_name", g.getString("name"),
                "course_id", String.valueOf(c.getLongValue("id")), "course_name", c.getString("name"),
                "course_type", c.getIntValue("course_type"), "start_time", start(c), "end_time", end(c),
                "status", status, "is_expired", isPast(c),
                "notice", status == 0 ? "请提前十分钟到场，凭验证码签到" : "",
                "order_code", o.getString("order_code"), "show_order_code", o.getString("order_code"),
                "co_type", status == 0 && inCheckInWindow(c) ? 1 : 0, "is_invited", invite > 0, "is_punched", punch > 0,
                "invite_msg_id", invite, "punch_msg_id", punch);
    }

    private static List<JSONObject> usableCoupons(Store st, long uid) {
        return Util.rows(st, "coupons", r -> r.getLongValue("uid") == uid && r.getIntValue("status") == 0
                && Users.daysLeft(r.getString("expired_date")) >= 0);
    }

    private static String payDesc(String type) {
        if ("alipay".equals(type)) {
            return "支付宝";
        }
        if ("wechat".equals(type)) {
            return "微信支付";
        }
        return "balance".equals(type) ? "余额支付" : "";
    }

    /**
     * The purchase list's item_type (model.MyPurchaseOrder.parseType) for a stored order's kind: city card,
     * single class, personal single lesson, coach plan, shower; a gym card is a teddy card where it is sold
     * through the gym's ERP (its page opens again from the purchase), else a gym card (the gym's page opens).
     */
    static String purchaseType(String kind, JSONObject card) {
        switch (kind == null ? "" : kind) {
            case "card":
                return "MEMBERSHIP_CARD";
            case "single_card":
                return "COURSE";
            case "personal_single":
                return "PERSONAL_COURSE";
            case "coach_plan":
                return "TEDDY_PERSONAL_COURSE";
            case "shower":
                return "TEDDY_SHOWER";
            case "year_card":
                return card != null && card.getBooleanValue("is_erp") ? "TEDDY_CARD" : "GYM_CARD";
            default:
                return kind;
        }
    }

    /** Creates an unpaid purchase (a trade order) from the pay stand-ins' fields and returns its number. */
    private static Object preOrder(ApiServer.Req req) {
        JSONObject u = req.user();
        long uid = u.getLongValue("uid");
        String type = Util.need(req, "item_type");
        String pay = Util.need(req, "pay_type");
        if (!pay.equals("alipay") && !pay.equals("wechat") && !pay.equals("balance")) {
            throw new ApiServer.Fail(400, "不支持的支付方式");
        }
        String title;
        long itemId = 0;
        long gymId = req.longParam("gym_id", 0);
        long courseId = 0;
        long cardId = 0;
        int num = 1;
        int fee;
        switch (type) {
            case "card": {
                num = req.intParam("count", 0);
                int level = req.intParam("level", 1);
                String city = Gyms.city(req.param("city"));
                int special = req.intParam("special", 0);
                Integer price = null;
                for (JSONObject l : Util.rows(req.store(), "price_levels", r -> r.getIntValue("level") == level
                        && r.getIntValue("special") == special && r.getJSONArray("cities").contains(city))) {
                    for (Object o : l.getJSONArray("items")) {
                        JSONObject i = (JSONObject) o;
                        if (i.getIntValue("months") == req.intParam("count", 0)) {
                            price = i.getIntValue("months") * i.getIntValue("price");
                        }
                    }
                }
                if (price == null) {
                    throw new ApiServer.Fail(1801, "没有这个套餐");
                }
                fee = price;
                title = city + "健身卡 " + num + "个月";
                itemId = level;
                break;
            }
            case "single_card":
            case "personal_single": {
                JSONObject c = req.store().find("courses", "id", Util.need(req, "class_id"));
                if (c == null) {
                    throw new ApiServer.Fail(404, "课程不存在");
                }
                fee = c.getIntValue("single_price");
                title = c.getString("name") + " 单次课";
                itemId = c.getLongValue("id");
                courseId = itemId;
                gymId = c.getLongValue("gid");
                break;
            }
            case "year_card": {
                JSONObject c = req.store().require("gym_cards", "id", Util.need(req, "card_id"));
                fee = req.intParam("free", 0) == 1 ? 0 : c.getIntValue("sell_price");
                title = c.getString("name");
                itemId = c.getLongValue("id");
                cardId = itemId;
                gymId = c.getLongValue("gid");
                break;
            }
            case "coach_plan": {
                JSONObject p = req.store().require("coach_combos", "id", Util.need(req, "plan_id"));
                fee = p.getIntValue("price");
                title = p.getString("name");
                itemId = p.getLongValue("id");
                gymId = p.getLongValue("gid");
                break;
            }
            case "shower": {
                // the price is the gym's unit price (fen a minute) times the minutes bought
                int minutes = req.intParam("value", 0);
                JSONObject g = Gyms.gym(req, gymId);
                if (!g.getBooleanValue("support_shower")) {
                    throw new ApiServer.Fail(1401, "该场馆不支持淋浴");
                }
                fee = g.getIntValue("unit_price") * minutes;
                if (minutes <= 0 || fee <= 0) {
                    throw new ApiServer.Fail(400, "充值金额不正确");
                }
                title = "淋浴充值 " + minutes + "分钟";
                num = minutes;
                break;
            }
            default:
                throw new ApiServer.Fail(400, "不支持的商品类型");
        }
        int discount = 0;
        long couponId = req.longParam("coupon_id", 0);
        if (couponId > 0) {
            JSONObject c = null;
            for (JSONObject r : usableCoupons(req.store(), uid)) {
                if (r.getLongValue("id") == couponId) {
                    c = r;
                }
            }
            if (c == null) {
                throw new ApiServer.Fail(1802, "优惠券不可用");
            }
            if (c.getIntValue("restrict") == 3 && !c.getJSONArray("restrict_card").contains((int) cardId)) {
                throw new ApiServer.Fail(1803, "该优惠券不适用于此商品");
            }
            if (fee < c.getIntValue("min_charge") * 100) {
                throw new ApiServer.Fail(1804, "未达到优惠券的使用金额");
            }
            discount = c.getIntValue("value_type") == 3 ? fee * (100 - c.getIntValue("discount_value")) / 100
                    : c.getIntValue("face_value") * 100;
        }
        int due = Math.max(0, fee - discount);
        // City cards for oneself take the account balance first (the buy screen shows the price less
        // the balance); the balance path needs it to cover the whole amount. Nothing is taken from
        // the balance until an order is paid, and no order is paid here.
        int balanceFee = 0;
        if ("card".equals(type) && req.param("phone").trim().isEmpty()) {
            balanceFee = Math.min(due, Math.max(0, u.getIntValue("balance")));
        }
        if (pay.equals("balance") && balanceFee < due) {
            throw new ApiServer.Fail(1805, "余额不足");
        }
        // The order number and "wx" prepay id are made up here, whereas a server using WeChat Pay
        // gets the prepay id from WeChat's unified-order API and gives the app a signed request
        // that also carries the app and merchant ids.
        String no = "T" + Util.format(new Date(), "yyyyMMddHHmmss") + req.store().nextId("trade_orders", "seq");
        Util.insert(req.store(), "trade_orders", Util.obj("out_trade_no", no, "seq", req.store().nextId("trade_orders", "seq"),
                "uid", uid, "status", 0, "pay_type", pay, "num", num, "title", title, "item_type", type,
                "item_id", itemId, "create_time", Util.now(), "total_fee", fee, "pay_fee", due - balanceFee,
                "balance_fee", balanceFee, "refund_fee", 0, "gym_id", gymId, "course_id", courseId, "card_id", cardId,
                "coupon_id", couponId, "desc", discount > 0 ? "优惠券抵扣" + (discount / 100) + "元" : "",
                "phone", req.param("phone")));
        JSONObject out = Util.obj("order_no", no, "total_fee", fee, "pay_fee", due - balanceFee,
                "balance_fee", balanceFee, "status", 0);
        if (pay.equals("alipay")) {
            // the order text the Alipay client is handed
            out.put("order_info", "out_trade_no=\"" + no + "\"&subject=\"" + title + "\"&total_fee=\""
                    + String.format("%.2f", (due - balanceFee) / 100.0) + "\"");
        } else if (pay.equals("wechat")) {
            String nonce = Long.toHexString(Double.doubleToLongBits(Math.random()));
            out.put("wechat", Util.obj("prepayid", "wx" + no, "noncestr", nonce,
                    "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "package", "Sign=WXPay"));
        }
        return out;
    }
}
