package com.dorbeza.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * API stand-in, promotion: the gym cards a user can promote for a commission (filtered by city, gym
 * and search text, ordered), the gyms that have promotions by city, and the user's commissions.
 * Promotion items' commission and discount are in cents (the app divides them by 100); the amounts of a
 * user's promoted cards and the totals are in yuan, as the app prints them.
 */
final class Promotion {

    private Promotion() {
    }

    static void register(ApiServer s) {
        s.route("client/promotion/items", req -> items(req, true));
        s.route("client/promotion/default-items", req -> items(req, false));
        s.route("client/promotion/gyms", req -> {
            JSONArray cities = new JSONArray();
            for (JSONObject c : Util.rows(req.store(), "cities", null)) {
                String city = c.getString("name");
                JSONArray gyms = new JSONArray();
                for (JSONObject g : Util.rows(req.store(), "gyms", r -> city.equals(r.getString("city")))) {
                    long gid = g.getLongValue("id");
                    if (!Util.rows(req.store(), "promotion_items", r -> r.getLongValue("gid") == gid).isEmpty()) {
                        gyms.add(Gyms.xgym(req, g));
                    }
                }
                if (!gyms.isEmpty()) {
                    cities.add(Util.obj("pinyin", c.getString("pinyin"), "name", city, "gyms", gyms));
                }
            }
            return Util.obj("cities", cities);
        });
        s.route("client/user/promotion/info", req -> {
            JSONObject u = req.user();
            long uid = u.getLongValue("uid");
            int pending = 0;
            int approved = 0;
            int today = 0;
            for (JSONObject c : Util.rows(req.store(), "promotion_cards", r -> r.getLongValue("uid") == uid)) {
                // a card's status as the app reads it: 1 not yet confirmed, 2 confirmed and not yet withdrawn,
                // 3 withdrawn, 4 refused
                if (c.getIntValue("status") == 1) {
                    pending += c.getIntValue("amount");
                } else if (c.getIntValue("status") == 2) {
                    approved += c.getIntValue("amount");
                }
                if (c.getString("insert_time").startsWith(Util.today())) {
                    today += c.getIntValue("amount");
                }
            }
            JSONObject p = u.getJSONObject("promotion");
            return Util.obj("pending", pending, "approved", approved,
                    "withdrawed", p == null ? 0 : p.getIntValue("withdrawed"),
                    "today", String.format("%.2f", (double) today));
        });
        s.route("client/user/promotion/cards", req -> {
            long uid = req.user().getLongValue("uid");
            List<JSONObject> rows = Util.rows(req.store(), "promotion_cards", r -> r.getLongValue("uid") == uid);
            rows.sort(Comparator.comparing((JSONObject r) -> r.getString("insert_time")).reversed());
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject c : rows) {
                JSONObject o = c.clone();
                o.remove("uid");
                out.add(o);
            }
            JSONObject page = Util.pagePage(req, out, "items", 10, "page_size", "per_page");
            page.put("hasMore", page.get("has_more"));
            return page;
        });
    }

    private static Object items(ApiServer.Req req, boolean byGym) {
        req.user();
        // the gym filter sends the city's key (its pinyin, as client/promotion/gyms gives it); a name is taken too
        JSONObject byKey = req.store().find("cities", "pinyin", req.param("city").trim());
        String city = byKey != null ? byKey.getString("name") : req.param("city").trim();
        long gid = byGym ? req.longParam("gym_id", 0) : 0;
        String q = req.param("q").trim();
        List<JSONObject> rows = Util.rows(req.store(), "promotion_items", r -> (city.isEmpty()
                || city.equals(r.getString("city"))) && (gid <= 0 || r.getLongValue("gid") == gid)
                && Users.daysLeft(r.getString("expire_date")) >= 0);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows) {
            JSONObject g = req.store().find("gyms", "id", r.getLongValue("gid"));
            String name = r.getString("name");
            if (!q.isEmpty() && !(name + r.getString("desc") + (g == null ? "" : g.getString("name"))).contains(q)) {
                continue;
            }
            JSONObject share = r.getJSONObject("share");
            out.add(Util.obj("id", r.getLongValue("id"), "name", name, "desc", r.getString("desc"),
                    "remark", r.getString("remark"), "type", r.getIntValue("type"), "commission", r.getIntValue("commission"),
                    "fixed_value", r.getIntValue("fixed_value"), "min_consumption", r.getIntValue("min_consumption"),
                    "start_date", r.getString("start_date"), "expire_date", r.getString("expire_date"),
                    "status", r.getIntValue("status"), "gym", g == null ? null : Gyms.xgym(req, g),
                    "share", Util.obj("link", Util.img(share.getString("link")), "desc", share.getString("desc"),
                            "title", share.getString("title")),
                    "for_new", r.getBooleanValue("for_new"), "usable_card_list", r.getJSONArray("usable_card_list")));
        }
        // the app's sort filter: 1/2 commission high-low/low-high, 3/4 discount (fixed_value) high-low/low-high,
        // 5 (the default) the newest promotion first
        int ordering = req.intParam("ordering", 5);
        if (ordering == 1 || ordering == 2) {
            Comparator<JSONObject> c = Comparator.comparingInt((JSONObject o) -> o.getIntValue("commission"));
            out.sort(ordering == 1 ? c.reversed() : c);
        } else if (ordering == 3 || ordering == 4) {
            Comparator<JSONObject> c = Comparator.comparingInt((JSONObject o) -> o.getIntValue("fixed_value"));
            out.sort(ordering == 3 ? c.reversed() : c);
        } else {
            out.sort(Comparator.comparing((JSONObject o) -> o.getString("start_date")).reversed());
        }
        JSONObject page = Util.pagePage(req, out, "items", 10, "page_size", "per_page");
        page.put("hasMore", page.get("has_more"));
        return page;
    }
}
