package com.dorbeza.stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * API stand-in, fit data: workout records (started, finished, created from a gym visit), today's summary,
 * the last finished workout, a week's records, history totals, this month's rank among all users, and
 * rankings among followed users.
 */
final class FitData {

    /** kcal per minute by fit type (1 equipment … 6 martial arts). */
    private static final double[] KCAL_PER_MIN = {6, 6, 8, 4, 7, 8, 9};

    private FitData() {
    }

    static void register(ApiServer s) {
        s.route("client/fitness/today", req -> {
            long uid = req.user().getLongValue("uid");
            String today = Util.today();
            int cal = 0;
            int minutes = 0;
            int checkins = 0;
            JSONObject going = null;
            for (JSONObject r : records(req.store(), uid)) {
                if (!r.getString("start_time").startsWith(today)) {
                    continue;
                }
                checkins++;
                if (r.getBooleanValue("finished")) {
                    cal += r.getIntValue("calories");
                    minutes += minutes(r);
                } else {
                    going = r;
                }
            }
            int goingMin = going == null ? 0 : (int) ((System.currentTimeMillis()
                    - Util.parse(going.getString("start_time")).getTime()) / 60000);
            return Util.obj("agoing_id", going == null ? 0 : going.getLongValue("id"),
                    "agoing_calories", going == null ? 0 : kcal(going.getIntValue("fit_type_num"), goingMin),
                    "agoing_minutes", goingMin, "total_calories", cal, "total_minutes", minutes,
                    "checkin_count", checkins);
        });
        s.route("client/fitness/last-end-record", req -> {
            long uid = req.user().getLongValue("uid");
            JSONObject last = null;
            for (JSONObject r : records(req.store(), uid)) {
                if (r.getBooleanValue("finished") && (last == null
                        || r.getString("end_time").compareTo(last.getString("end_time")) > 0)) {
                    last = r;
                }
            }
            if (last == null) {
                return Util.obj("record_id", 0);
            }
            JSONObject g = req.store().find("gyms", "id", last.getLongValue("gid"));
            int min = minutes(last);
            return Util.obj("record_id", last.getLongValue("id"), "time_length", min,
                    "calories", last.getIntValue("calories"), "start_date", Util.iso(last.getString("start_time")),
                    "share_desc", "我在" + (g == null ? "健身房" : g.getString("name")) + "运动了" + min + "分钟，消耗"
                            + last.getIntValue("calories") + "千卡");
        });
        s.route("client/fitness/finish-record", req -> {
            long uid = req.user().getLongValue("uid");
            JSONObject r = req.store().find("fit_records", "id", Util.need(req, "record_id"));
            if (r == null || r.getLongValue("uid") != uid) {
                throw new ApiServer.Fail(404, "运动记录不存在");
            }
            if (r.getBooleanValue("finished")) {
                throw new ApiServer.Fail(2101, "运动已结束");
            }
            finishRecord(req.store(), r.getLongValue("id"));
            synchronized (req.store()) {
                JSONObject v = Gyms.visit(req.store(), uid, r.getLongValue("gid"));
                if (v != null) {
                    v.put("status", 2);
                }
            }
            return null;
        });
        s.route("client/fitness/create-record", req -> {
            long uid = req.user().getLongValue("uid");
            long gid = Gyms.gym(req, Util.needLong(req, "gym")).getLongValue("id");
            Date start = Util.parse(Util.need(req, "start"));
            Date end = Util.parse(Util.need(req, "end"));
            if (start == null || end == null || end.before(start)) {
                throw new ApiServer.Fail(400, "时间不正确");
            }
            String from = Util.format(start, "yyyy-MM-dd HH:mm:ss");
            String to = Util.format(end, "yyyy-MM-dd HH:mm:ss");
            // The door already keeps this visit (a record of the gym that overlaps the span): the upload is
            // that visit, which ends now if it still runs, not a second workout.
            JSONObject door = null;
            for (JSONObject r : records(req.store(), uid)) {
                if (r.getLongValue("gid") == gid && r.getString("start_time").compareTo(to) <= 0
                        && (!r.getBooleanValue("finished") || r.getString("end_time").compareTo(from) >= 0)
                        && (door == null || r.getString("start_time").compareTo(door.getString("start_time")) > 0)) {
                    door = r;
                }
            }
            if (door != null) {
                finishRecord(req.store(), door.getLongValue("id"));
                return Util.obj("record_id", door.getLongValue("id"));
            }
            long id = addRecord(req.store(), uid, gid, 1, from, to);
            return Util.obj("record_id", id);
        });
        s.route("client/fitness/record", req -> {
            long uid = req.user().getLongValue("uid");
            String from = Util.need(req, "start").substring(0, 10);
            String to = Util.need(req, "end").substring(0, 10);
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject r : records(req.store(), uid)) {
                String day = r.getString("start_time").substring(0, 10);
                if (r.getBooleanValue("finished") && day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                    JSONObject g = req.store().find("gyms", "id", r.getLongValue("gid"));
                    out.add(Util.obj("id", r.getLongValue("id"), "fit_type_num", r.getIntValue("fit_type_num"),
                            "desc", g == null ? "" : g.getString("name"), "calories", r.getIntValue("calories"),
                            "start_time", Util.iso(r.getString("start_time")), "end_time", Util.iso(r.getString("end_time"))));
                }
            }
            return Util.obj("records", out);
        });
        s.route("client/fitness/history", req -> history(req.store(), req.user().getLongValue("uid")));
        s.route("client/fitness/history/{}", req -> history(req.store(), req.store().user(req.argLong(0)).getLongValue("uid")));
        s.route("client/fitness/my-history-detail", req -> {
            JSONObject u = req.user();
            long uid = u.getLongValue("uid");
            JSONObject h = history(req.store(), uid);
            Set<String> cities = new HashSet<>();
            Set<Long> areas = new HashSet<>();
            Set<Long> gyms = new HashSet<>();
            for (JSONObject r : records(req.store(), uid)) {
                JSONObject g = req.store().find("gyms", "id", r.getLongValue("gid"));
                if (g != null) {
                    cities.add(g.getString("city"));
                    areas.add(g.getLongValue("area_id"));
                    gyms.add(g.getLongValue("id"));
                }
            }
            String a = Util.img(Users.str(u, "avatar"));
            h.put("user_profile", Util.obj("nickname", Users.str(u, "nickname"),
                    "headimg_thumb", Util.obj("large", a, "medium", a, "small", a, "tiny", a)));
            h.put("city_count", cities.size());
            h.put("business_count", areas.size());
            h.put("gym_count", gyms.size());
            h.put("desc", "累计运动" + h.getIntValue("total_checkin") + "次，去过" + gyms.size() + "家场馆");
            return h;
        });
        s.route("client/fitness/rank/my-brief", req -> {
            long uid = req.user().getLongValue("uid");
            // this month's calories of every user
            String month = Util.today().substring(0, 7);
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject u : Util.rows(req.store(), "users", null)) {
                int cal = 0;
                for (JSONObject r : records(req.store(), u.getLongValue("uid"))) {
                    if (r.getBooleanValue("finished") && r.getString("start_time").startsWith(month)) {
                        cal += r.getIntValue("calories");
                    }
                }
                all.add(Util.obj("uid", u.getLongValue("uid"), "cal", cal));
            }
            Users.sortDesc(all, "cal");
            int rank = 1;
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).getLongValue("uid") == uid) {
                    rank = i + 1;
                }
            }
            int percent = all.size() <= 1 ? 100 : (all.size() - rank) * 100 / (all.size() - 1);
            return Util.obj("user_rank", rank, "user_rank_percent", percent,
                    "desc", "你的运动量超过了" + percent + "%的用户");
        });
        s.route("client/fitness/rank/my", req -> {
            long uid = req.user().getLongValue("uid");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject u : Util.rows(req.store(), "users", r -> r.getLongValue("uid") == uid
                    || Users.follows(req.store(), uid, r.getLongValue("uid")))) {
                JSONObject h = history(req.store(), u.getLongValue("uid"));
                list.add(Util.obj("id", u.getLongValue("uid"), "nickname", Users.str(u, "nickname"),
                        "small", Util.img(Users.str(u, "avatar")), "checkin", h.getIntValue("total_checkin"),
                        "calories", h.getDoubleValue("total_calories"),
                        "is_followed", Users.follows(req.store(), uid, u.getLongValue("uid"))));
            }
            Users.sortDesc(list, "calories");
            int mine = 1;
            for (int i = 0; i < list.size(); i++) {
                list.get(i).put("rank_num", i + 1);
                if (list.get(i).getLongValue("id") == uid) {
                    mine = i + 1;
                }
            }
            JSONObject page = Util.offsetPage(req, list, "rank", 20, false);
            page.put("user_rank", mine);
            return page;
        });
    }

    static List<JSONObject> records(Store st, long uid) {
        return Util.rows(st, "fit_records", r -> r.getLongValue("uid") == uid);
    }

    static int checkins(Store st, long uid, long gid) {
        return Util.rows(st, "fit_records", r -> r.getLongValue("uid") == uid && r.getLongValue("gid") == gid).size();
    }

    /** Starts a workout (the user entered a gym) and returns its id. */
    static long startRecord(Store st, long uid, long gid) {
        synchronized (st) {
            long id = st.nextId("fit_records", "id");
            st.table("fit_records").add(Util.obj("id", id, "uid", uid, "gid", gid, "fit_type_num", 1,
                    "start_time", Util.now(), "end_time", "", "calories", 0, "finished", false));
            return id;
        }
    }

    /** Ends a started workout now, computing its calories. */
    static void finishRecord(Store st, long id) {
        synchronized (st) {
            JSONObject r = st.find("fit_records", "id", id);
            if (r != null && !r.getBooleanValue("finished")) {
                r.put("end_time", Util.now());
                r.put("finished", true);
                r.put("calories", kcal(r.getIntValue("fit_type_num"), minutes(r)));
            }
        }
    }

    /** Stores a finished workout and returns its id. */
    static long addRecord(Store st, long uid, long gid, int type, String start, String end) {
        synchronized (st) {
            long id = st.nextId("fit_records", "id");
            JSONObject r = Util.obj("id", id, "uid", uid, "gid", gid, "fit_type_num", type, "start_time", start,
                    "end_time", end, "finished", true);
            r.put("calories", kcal(type, minutes(r)));
            st.table("fit_records").add(r);
            return id;
        }
    }

    private static int minutes(JSONObject r) {
        Date a = Util.parse(r.getString("start_time"));
        Date b = Util.parse(r.getString("end_time"));
        return a == null || b == null ? 0 : (int) Math.max(0, (b.getTime() - a.getTime()) / 60000);
    }

    private static int kcal(int type, int minutes) {
        return (int) Math.round(KCAL_PER_MIN[type >= 0 && type < KCAL_PER_MIN.length ? type : 0] * minutes);
    }

    private static JSONObject history(Store st, long uid) {
        JSONObject cat = new JSONObject(true);
        for (int i = 1; i <= 6; i++) {
            cat.put(String.valueOf(i), 0);
        }
        int n = 0;
        double cal = 0;
        double hours = 0;
        for (JSONObject r : records(st, uid)) {
            if (!r.getBooleanValue("finished")) {
                continue;
            }
            n++;
            cal += r.getIntValue("calories");
            hours += minutes(r) / 60.0;
            String k = String.valueOf(r.getIntValue("fit_type_num"));
            if (cat.containsKey(k)) {
                cat.put(k, cat.getIntValue(k) + 1);
            }
        }
        return Util.obj("total_checkin", n, "category_count", cat, "total_calories", cal,
                "total_hours", Math.round(hours * 10) / 10.0);
    }
}
