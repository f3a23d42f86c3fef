package com.dorbeza.stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * API stand-in, showers: a user's shower minutes at a gym and their history. The shower QR code comes
 * from the gym's device-qrcode (action 4); when the simulated device ("client/device/scan") reads it, a
 * shower is taken and its minutes are charged, free minutes first.
 */
final class Shower {

    /** Minutes one scan at the shower stands for. */
    static final int SHOWER_MINUTES = 15;

    private Shower() {
    }

    static void register(ApiServer s) {
        s.route("client/gym/{}/shower/balance", req -> {
            long uid = req.user().getLongValue("uid");
            JSONObject g = Gyms.gym(req, req.argLong(0));
            if (!g.getBooleanValue("support_shower")) {
                throw new ApiServer.Fail(1401, "该场馆不支持淋浴");
            }
            JSONObject a = account(req.store(), uid, g.getLongValue("id"));
            return Util.obj("time_left", a.getLongValue("time_left"), "free_time", a.getLongValue("free_time"),
                    "gym", Util.obj("id", g.getLongValue("id"), "name", g.getString("name"),
                            "unit_price", g.getLongValue("unit_price")));
        });
        s.route("client/gym/{}/shower/records", req -> {
            long uid = req.user().getLongValue("uid");
            long gid = Gyms.gym(req, req.argLong(0)).getLongValue("id");
            List<JSONObject> rows = Util.rows(req.store(), "shower_records", r -> r.getLongValue("uid") == uid
                    && r.getLongValue("gid") == gid);
            rows.sort(Comparator.comparing((JSONObject r) -> r.getString("insert_time")).reversed());
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject r : rows) {
                out.add(Util.obj("id", r.getLongValue("id"), "remain", r.getIntValue("remain"),
                        "shower", r.getIntValue("shower"), "change", r.getIntValue("change"), "desc", r.getString("desc"),
                        "type", r.getString("type"), "insert_time", r.getString("insert_time")));
            }
            return Util.morePage(req, out, 10);
        });
    }

    /** The user's shower account at a gym (created empty). */
    static JSONObject account(Store st, long uid, long gid) {
        synchronized (st) {
            List<JSONObject> a = Util.rows(st, "shower_accounts", r -> r.getLongValue("uid") == uid
                    && r.getLongValue("gid") == gid);
            if (!a.isEmpty()) {
                return a.get(0);
            }
            JSONObject n = Util.obj("uid", uid, "gid", gid, "time_left", 0, "free_time", 0);
            st.table("shower_accounts").add(n);
            return n;
        }
    }

    /** A shower taken after the device read the user's shower QR code. */
    static Object start(Store st, long uid, long gid) {
        synchronized (st) {
            JSONObject a = account(st, uid, gid);
            int free = a.getIntValue("free_time");
            int left = a.getIntValue("time_left");
            if (free + left <= 0) {
                throw new ApiServer.Fail(2201, "淋浴时间不足，请充值");
            }
            int fromFree = Math.min(free, SHOWER_MINUTES);
            int fromLeft = SHOWER_MINUTES - fromFree;
            a.put("free_time", free - fromFree);
            a.put("time_left", left - fromLeft);
            st.table("shower_records").add(Util.obj("id", st.nextId("shower_records", "id"), "uid", uid, "gid", gid,
                    "remain", left - fromLeft, "shower", SHOWER_MINUTES, "change", -fromLeft,
                    "desc", "淋浴" + SHOWER_MINUTES + "分钟", "type", "shower", "insert_time", Util.now()));
            return Util.obj("time_left", a.getIntValue("time_left"), "free_time", a.getIntValue("free_time"));
        }
    }
}
