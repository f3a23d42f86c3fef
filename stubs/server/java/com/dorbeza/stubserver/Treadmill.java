package com.dorbeza.stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * API stand-in, treadmills: the runner's profile, starting a run by a treadmill's QR code, a run's
 * record (distance and calories grow with the time run, at a steady speed), the list of runs, and totals.
 * The treadmill itself is simulated by "client/treadmill/stop-running" (qrcode of the treadmill, or the
 * runner's record_id), which ends a run;
 * a run also ends by itself after an hour.
 */
final class Treadmill {

    /** km/h of a simulated run. */
    private static final double SPEED = 8.0;
    private static final int MAX_SECONDS = 3600;

    private Treadmill() {
    }

    static void register(ApiServer s) {
        s.route("client/treadmill/userinfo", req -> {
            JSONObject u = req.user();
            if ("POST".equals(req.method) && (req.has("birthday") || req.has("height") || req.has("weight"))) {
                double h = req.doubleParam("height", 0);
                double w = req.doubleParam("weight", 0);
                if (h < 50 || h > 250 || w < 20 || w > 300) {
                    throw new ApiServer.Fail(400, "身高或体重不正确");
                }
                JSONObject p = Util.obj("gender", req.intParam("gender", u.getIntValue("gender")),
                        "birthday", req.param("birthday"), "height", h, "weight", w);
                synchronized (req.store()) {
                    u.put("treadmill_profile", p);
                }
                return p;
            }
            JSONObject p = u.getJSONObject("treadmill_profile");
            if (p == null) {
                throw new ApiServer.Fail(26001, "请先完善跑步信息");
            }
            return p;
        });
        s.route("client/treadmill/start-running", req -> {
            JSONObject u = req.user();
            long uid = u.getLongValue("uid");
            if (u.getJSONObject("treadmill_profile") == null) {
                throw new ApiServer.Fail(26001, "请先完善跑步信息");
            }
            JSONObject t = req.store().find("treadmills", "qrcode", req.param("qrcode").trim());
            if (t == null || (req.has("gym_id") && req.longParam("gym_id", 0) > 0
                    && t.getLongValue("gid") != req.longParam("gym_id", 0))) {
                throw new ApiServer.Fail(2001, "二维码无效，请重新扫描");
            }
            long tid = t.getLongValue("id");
            for (JSONObject r : Util.rows(req.store(), "treadmill_records", r -> r.getIntValue("status") == 1)) {
                refresh(r);
            }
            if (!Util.rows(req.store(), "treadmill_records", r -> r.getIntValue("status") == 1
                    && (r.getLongValue("treadmill_id") == tid || r.getLongValue("uid") == uid)).isEmpty()) {
                throw new ApiServer.Fail(2002, "跑步机正在使用中");
            }
            JSONObject r;
            synchronized (req.store()) {
                r = Util.obj("id", req.store().nextId("treadmill_records", "id"), "uid", uid, "gid", t.getLongValue("gid"),
                        "treadmill_id", tid, "status", 1, "distance", 0, "run_time", 0, "start_time", Util.now(),
                        "finish_time", null, "speed", SPEED, "cal", 0);
                req.store().table("treadmill_records").add(r);
            }
            return record(req, r, false, false);
        });
        s.route("client/treadmill/stop-running", req -> {
            // the treadmill itself (qrcode: the code on it) or the runner (record_id) ends the run
            JSONObject r;
            if (req.has("qrcode")) {
                JSONObject t = req.store().require("treadmills", "qrcode", req.param("qrcode").trim());
                List<JSONObject> running = Util.rows(req.store(), "treadmill_records",
                        x -> x.getIntValue("status") == 1 && x.getLongValue("treadmill_id") == t.getLongValue("id"));
                if (running.isEmpty()) {
                    throw new ApiServer.Fail(404, "跑步机没有在跑步");
                }
                r = running.get(0);
            } else {
                r = mine(req, Util.need(req, "record_id"));
            }
            if (r.getIntValue("status") != 2) {
                refresh(r);
                finish(r, new Date());
            }
            return record(req, r, false, false);
        });
        s.route("client/treadmill/record/{}", req -> {
            JSONObject r = mine(req, req.arg(0));
            refresh(r);
            return record(req, r, req.intParam("total_count", 0) == 1, req.intParam("month_count", 0) == 1);
        });
        s.route("client/treadmill/record", req -> {
            long uid = req.user().getLongValue("uid");
            long gid = req.longParam("gym_id", 0);
            long tid = req.longParam("treadmill_id", 0);
            int status = req.intParam("status", 0);
            List<JSONObject> rows = Util.rows(req.store(), "treadmill_records", r -> r.getLongValue("uid") == uid
                    && (gid <= 0 || r.getLongValue("gid") == gid) && (tid <= 0 || r.getLongValue("treadmill_id") == tid));
            List<JSONObject> out = new ArrayList<>();
            rows.sort(Comparator.comparing((JSONObject r) -> r.getString("start_time")).reversed());
            for (JSONObject r : rows) {
                refresh(r);
                if (status <= 0 || r.getIntValue("status") == status) {
                    out.add(record(req, r, false, false));
                }
            }
            return Util.pagePage(req, out, "items", 10, "page_size", "per_page", "limit");
        });
        s.route("client/treadmill/record-count", req -> {
            long uid = req.user().getLongValue("uid");
            long gid = req.longParam("gym_id", 0);
            int time = 0;
            double dist = 0;
            int cal = 0;
            int n = 0;
            for (JSONObject r : Util.rows(req.store(), "treadmill_records", r -> r.getLongValue("uid") == uid
                    && (gid <= 0 || r.getLongValue("gid") == gid))) {
                refresh(r);
                if (r.getIntValue("status") == 2) {
                    n++;
                    time += r.getIntValue("run_time");
                    dist += r.getDoubleValue("distance");
                    cal += r.getIntValue("cal");
                }
            }
            return Util.obj("total_run_time", time, "total_distance", Math.round(dist * 100) / 100.0,
                    "total_cal", cal, "total_count", n);
        });
    }

    private static JSONObject mine(ApiServer.Req req, String id) {
        long uid = req.user().getLongValue("uid");
        JSONObject r = req.store().find("treadmill_records", "id", id.trim());
        if (r == null || r.getLongValue("uid") != uid) {
            throw new ApiServer.Fail(404, "跑步记录不存在");
        }
        return r;
    }

    /** Brings a running record up to now (and ends it after the longest run). */
    private static synchronized void refresh(JSONObject r) {
        if (r.getIntValue("status") != 1) {
            return;
        }
        Date start = Util.parse(r.getString("start_time"));
        int sec = (int) ((System.currentTimeMillis() - start.getTime()) / 1000);
        if (sec >= MAX_SECONDS) {
            finish(r, new Date(start.getTime() + MAX_SECONDS * 1000L));
        } else {
            set(r, sec);
        }
    }

    private static synchronized void finish(JSONObject r, Date end) {
        Date start = Util.parse(r.getString("start_time"));
        set(r, (int) Math.max(0, (end.getTime() - start.getTime()) / 1000));
        r.put("status", 2);
        r.put("finish_time", Util.format(end, "yyyy-MM-dd HH:mm:ss"));
    }

    private static void set(JSONObject r, int sec) {
        r.put("run_time", sec);
        double km = SPEED * sec / 3600.0;
        r.put("distance", Math.round(km * 100) / 100.0);
        r.put("cal", (int) Math.round(km * 65));
    }

    private static JSONObject record(ApiServer.Req req, JSONObject r, boolean total, boolean month) {
        JSONObject g = req.store().find("gyms", "id", r.getLongValue("gid"));
        JSONObject o = Util.obj("id", r.getLongValue("id"), "status", r.getIntValue("status"),
                "distance", r.getDoubleValue("distance"), "run_time", r.getIntValue("run_time"),
                "start_time", r.getString("start_time"), "finish_time", r.getString("finish_time"),
                "speed", r.getDoubleValue("speed"), "cal", r.getIntValue("cal"),
                "treadmill_id", r.getLongValue("treadmill_id"), "gym_id", r.getLongValue("gid"),
                "gym", g == null ? null : Util.obj("id", g.getLongValue("id"), "name", g.getString("name"),
                        "location", g.getString("location"), "phone", g.getString("phone")));
        if (total || month) {
            long uid = r.getLongValue("uid");
            String ym = Util.today().substring(0, 7);
            JSONObject count = new JSONObject(true);
            count.put("month", Util.obj("total_count", Util.rows(req.store(), "treadmill_records",
                    x -> x.getLongValue("uid") == uid && x.getIntValue("status") == 2
                            && x.getString("start_time").startsWith(ym)).size()));
            count.put("total", Util.obj("total_count", Util.rows(req.store(), "treadmill_records",
                    x -> x.getLongValue("uid") == uid && x.getIntValue("status") == 2).size()));
            o.put("count", count);
        }
        return o;
    }
}
