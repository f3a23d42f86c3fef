package com.dorbeza.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * API stand-in, users: the user's own info and another user's, profile updates and uploads (avatar,
 * backgrounds), frequent addresses, follows and fans, user search and phone contacts.
 */
final class Users {

    private Users() {
    }

    static void register(ApiServer s) {
        s.route("client/user/info", req -> info(req.store(), req.user(), Util.uid(req)));
        s.route("client/user/info/{}", req -> info(req.store(), req.store().user(req.argLong(0)), Util.uid(req)));
        s.route("client/update_user_info", Users::updateInfo);
        s.route("client/upload/erp-avatar", req -> {
            req.user();
            byte[] img = req.file("avatar");
            if (img == null || img.length == 0) {
                throw new ApiServer.Fail(400, "请上传头像");
            }
            return Util.obj("url", Util.img(Misc.saveUpload(img)));
        });
        s.route("client/default_backimg", req -> {
            JSONArray out = new JSONArray();
            for (JSONObject b : Util.rows(req.store(), "default_backimgs", null)) {
                out.add(Util.obj("img_key", b.getString("img_key"), "thumb", Util.img(b.getString("thumb")),
                        "original", Util.img(b.getString("original"))));
            }
            return out;
        });
        s.route("client/get_freq_addr", req -> {
            JSONObject a = req.user().getJSONObject("addresses");
            return a != null ? a : Util.obj("home", null, "office", null, "others", new JSONArray());
        });
        s.route("client/update_freq_addr", req -> {
            JSONObject u = req.user();
            JSONObject a;
            try {
                a = JSON.parseObject(Util.need(req, "update_address"));
            } catch (RuntimeException e) {
                throw new ApiServer.Fail(400, "地址格式错误");
            }
            synchronized (req.store()) {
                u.put("addresses", a);
            }
            return null;
        });
        s.route("xxquan/follow", req -> follow(req, true));
        s.route("xxquan/unfollow", req -> follow(req, false));
        s.route("xxquan/following/{}", req -> {
            long uid = req.argLong(0);
            req.store().user(uid);
            long me = Util.uid(req);
            String filter = req.param("filter").trim();
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject f : Util.rows(req.store(), "follows", r -> r.getLongValue("uid") == uid)) {
                JSONObject u = req.store().find("users", "uid", f.get("target"));
                if (u != null && (filter.isEmpty() || u.getString("nickname").contains(filter))) {
                    list.add(fan(req.store(), u, me));
                }
            }
            JSONObject page = Util.offsetPage(req, list, "following", 10, false);
            page.put("hasmore", page.get("has_more"));
            return page;
        });
        s.route("xxquan/fans/{}", req -> {
            long uid = req.argLong(0);
            req.store().user(uid);
            long me = Util.uid(req);
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject f : Util.rows(req.store(), "follows", r -> r.getLongValue("target") == uid)) {
                JSONObject u = req.store().find("users", "uid", f.get("uid"));
                if (u != null) {
                    list.add(fan(req.store(), u, me));
                }
            }
            return Util.offsetPage(req, list, "fans", 20, false);
        });
        s.route("xxquan/gym_fans/{}", req -> {
            long gid = req.argLong(0);
            req.store().require("gyms", "id", gid);
            long me = Util.uid(req);
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject f : Util.rows(req.store(), "gym_follows", r -> r.getLongValue("gid") == gid)) {
                JSONObject u = req.store().find("users", "uid", f.get("uid"));
                if (u != null) {
                    list.add(fan(req.store(), u, me));
                }
            }
            return Util.offsetPage(req, list, "gym_fans", 20, false);
        });
        s.route("client/user/search", req -> {
            long me = Util.uid(req);
            String kw = req.has("keyword") ? req.param("keyword").trim() : req.param("text").trim();
            List<JSONObject> list = new ArrayList<>();
            if (!kw.isEmpty()) {
                for (JSONObject u : Util.rows(req.store(), "users", r -> r.getLongValue("uid") != me)) {
                    String nick = u.getString("nickname");
                    if ((nick != null && !nick.isEmpty() && nick.contains(kw)) || kw.equals(u.getString("phone"))) {
                        list.add(fan(req.store(), u, me));
                    }
                }
            }
            return Util.offsetPage(req, list, "users", 10, false);
        });
        s.route("client/user/phone-contacts", req -> {
            long me = req.user().getLongValue("uid");
            JSONArray out = new JSONArray();
            for (String p : req.param("phones").split("[,;\\s]+")) {
                String phone = p.replaceAll("[^0-9]", "");
                if (phone.length() > 11) {
                    phone = phone.substring(phone.length() - 11);
                }
                JSONObject u = req.store().find("users", "phone", phone);
                if (u != null && u.getLongValue("uid") != me) {
                    out.add(Util.obj("phone", phone, "uid", u.getLongValue("uid"), "nickname", u.getString("nickname"),
                            "is_followed", follows(req.store(), me, u.getLongValue("uid"))));
                }
            }
            return Util.obj("contacts", out);
        });
    }

    /** The CardUser JSON of a user as seen by the viewer (0 = nobody). */
    static JSONObject info(Store st, JSONObject u, long viewer) {
        long uid = u.getLongValue("uid");
        int remain = daysLeft(u.getString("expired_date"));
        int o2 = daysLeft(u.getString("o2space_expired_date"));
        JSONObject o = Util.obj("uid", uid, "nickname", str(u, "nickname"), "avatar", Util.img(str(u, "avatar")),
                "backimg", Util.img(str(u, "backimg")), "cardimg", Util.img(str(u, "cardimg")), "bio", str(u, "bio"),
                "gender", u.getIntValue("gender"), "age_type", u.getIntValue("age_type"),
                "height", u.getIntValue("height"), "weight", u.getIntValue("weight"));
        o.put("fans_count", Util.rows(st, "follows", r -> r.getLongValue("target") == uid).size());
        o.put("following_count", Util.rows(st, "follows", r -> r.getLongValue("uid") == uid).size());
        o.put("favor_count", Util.rows(st, "gym_follows", r -> r.getLongValue("uid") == uid).size());
        o.put("post_count", Util.rows(st, "posts", r -> r.getLongValue("uid") == uid).size());
        o.put("remain_days", Math.max(remain, 0));
        o.put("expired_date", str(u, "expired_date"));
        o.put("o2space_remain_days", Math.max(o2, 0));
        o.put("has_buyed_o2space", !str(u, "o2space_expired_date").isEmpty());
        o.put("has_order", !Util.rows(st, "orders", r -> r.getLongValue("uid") == uid).isEmpty());
        o.put("is_new_user", u.getBooleanValue("is_new_user"));
        o.put("is_admin", u.getBooleanValue("is_admin"));
        o.put("is_followed", follows(st, viewer, uid));
        o.put("is_me", viewer == uid);
        if (viewer == uid) {
            o.put("phone", str(u, "phone"));
            o.put("balance", u.getIntValue("balance"));
        }
        return o;
    }

    /** The Fans JSON (id, name, avatar, intro, is_followed) of a user. */
    static JSONObject fan(Store st, JSONObject u, long viewer) {
        return Util.obj("id", u.getLongValue("uid"), "name", str(u, "nickname"), "avatar", Util.img(str(u, "avatar")),
                "intro", str(u, "bio"), "is_followed", follows(st, viewer, u.getLongValue("uid")));
    }

    /** The short user object of circle posts and rankings. */
    static JSONObject brief(JSONObject u) {
        String a = Util.img(str(u, "avatar"));
        return Util.obj("uid", u.getLongValue("uid"), "uname", str(u, "nickname"), "avatar", a,
                "avatar_thumb", Util.obj("tiny", a, "small", a, "medium", a, "large", a),
                "gender", u.getIntValue("gender"), "age_type", u.getIntValue("age_type"));
    }

    static boolean follows(Store st, long uid, long target) {
        return uid > 0 && !Util.rows(st, "follows", r -> r.getLongValue("uid") == uid && r.getLongValue("target") == target)
                .isEmpty();
    }

    static String str(JSONObject o, String key) {
        String s = o == null ? null : o.getString(key);
        return s == null ? "" : s;
    }

    /** Days from today to a yyyy-MM-dd date (negative when past; -1 when there is none). */
    static int daysLeft(String date) {
        if (date == null || date.length() < 10) {
            return -1;
        }
        return (int) ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(date.substring(0, 10)));
    }

    private static Object follow(ApiServer.Req req, boolean on) {
        long me = req.user().getLongValue("uid");
        long target = Util.needLong(req, "uid");
        req.store().user(target);
        if (target == me) {
            throw new ApiServer.Fail(400, "不能关注自己");
        }
        Util.delete(req.store(), "follows", r -> r.getLongValue("uid") == me && r.getLongValue("target") == target);
        if (on) {
            Util.insert(req.store(), "follows", Util.obj("uid", me, "target", target));
        }
        return null;
    }

    private static Object updateInfo(ApiServer.Req req) {
        JSONObject u = req.user();
        JSONObject out = new JSONObject(true);
        synchronized (req.store()) {
            if (req.params.containsKey("nickname")) {
                String nick = req.param("nickname").trim();
                if (nick.isEmpty()) {
                    throw new ApiServer.Fail(1101, "昵称不能为空");
                }
                if (nick.length() > 16) {
                    throw new ApiServer.Fail(1102, "昵称不能超过16个字");
                }
                for (JSONObject other : Util.rows(req.store(), "users", r -> nick.equals(r.getString("nickname")))) {
                    if (other != u) {
                        throw new ApiServer.Fail(1103, "昵称已被使用");
                    }
                }
                u.put("nickname", nick);
                u.put("is_new_user", false);
                out.put("nickname", nick);
            }
            if (req.has("bio")) {
                u.put("bio", req.param("bio"));
            }
            if (req.has("sex")) {
                u.put("gender", req.intParam("sex", u.getIntValue("gender")));
            }
            if (req.has("age")) {
                u.put("age_type", req.intParam("age", u.getIntValue("age_type")));
            }
            if (req.intParam("height", -1) > 0) {
                u.put("height", req.intParam("height", 0));
            }
            if (req.intParam("weight", -1) > 0) {
                u.put("weight", req.intParam("weight", 0));
            }
            if (req.has("backimg")) {
                JSONObject b = req.store().find("default_backimgs", "img_key", req.param("backimg"));
                String path = b != null ? b.getString("original") : Misc.uploadPath(req.param("backimg"));
                u.put("backimg", path);
                out.put("backimg", Util.img(path));
            }
            if (req.file("backimg_file") != null) {
                String path = Misc.saveUpload(req.file("backimg_file"));
                u.put("backimg", path);
                out.put("backimg", Util.img(path));
            }
            if (req.params.containsKey("cardimg")) {
                String v = req.param("cardimg");
                String path = v.isEmpty() || v.equals("default") ? "" : Misc.uploadPath(v);
                u.put("cardimg", path);
                out.put("cardimg", Util.img(path));
            }
            if (req.file("cardimg") != null) {
                String path = Misc.saveUpload(req.file("cardimg"));
                u.put("cardimg", path);
                out.put("cardimg", Util.img(path));
            }
        }
        return out;
    }

    /** Users sorted by a key, highest first (rankings). */
    static List<JSONObject> sortDesc(List<JSONObject> list, String key) {
        list.sort(Comparator.comparingDouble((JSONObject o) -> o.getDoubleValue(key)).reversed());
        return list;
    }
}
