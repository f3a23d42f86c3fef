package com.dorbeza.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * API stand-in, the circle: posts (feed of followed users, hot posts, topics, a user's posts, a gym's
 * moments), publishing with uploaded images, replies, likes, deletion, circle notifications and unread
 * counters, a user's photos, and gym comments (list, mine, likes, publishing).
 */
final class Circle {

    private Circle() {
    }

    static void register(ApiServer s) {
        s.route("xxquan/message", req -> {
            JSONObject p = req.store().find("posts", "msg_id", Util.need(req, "msg_id"));
            return p == null ? null : Util.obj("msg", post(req, p));
        });
        s.route("xxquan/replys", req -> {
            long mid = Util.needLong(req, "msg_id");
            post(req.store(), mid);
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject r : Util.rows(req.store(), "replies", r -> r.getLongValue("msg_id") == mid)) {
                out.add(reply(req.store(), r));
            }
            return Util.offsetPage(req, out, "replys", 10, true);
        });
        s.route("xxquan/like_users", req -> {
            long mid = Util.needLong(req, "msg_id");
            post(req.store(), mid);
            JSONArray out = new JSONArray();
            for (JSONObject l : Util.rows(req.store(), "post_likes", r -> r.getLongValue("msg_id") == mid)) {
                JSONObject u = req.store().find("users", "uid", l.getLongValue("uid"));
                if (u != null) {
                    JSONArray pair = new JSONArray();
                    pair.add(u.getLongValue("uid"));
                    pair.add(Util.img(Users.str(u, "avatar")));
                    out.add(pair);
                }
            }
            return out;
        });
        s.route("xxquan/reply", req -> {
            long uid = req.user().getLongValue("uid");
            long mid = Util.needLong(req, "msg_id");
            String content = req.param("content").trim();
            if (content.isEmpty()) {
                throw new ApiServer.Fail(400, "回复内容不能为空");
            }
            if (req.store().find("posts", "msg_id", mid) == null) {
                return -1;
            }
            long id;
            synchronized (req.store()) {
                id = req.store().nextId("replies", "id");
                req.store().table("replies").add(Util.obj("id", id, "msg_id", mid, "uid", uid, "content", content,
                        "reply_to", req.longParam("reply_to", 0), "reply_parent", req.longParam("reply_parent", 0),
                        "create_time", Util.now()));
            }
            return id;
        });
        s.route("xxquan/del_message", req -> {
            long uid = req.user().getLongValue("uid");
            JSONObject p = post(req.store(), Util.needLong(req, "msg_id"));
            if (p.getLongValue("uid") != uid && !req.user().getBooleanValue("is_admin")) {
                throw new ApiServer.Fail(403, "只能删除自己的动态");
            }
            long mid = p.getLongValue("msg_id");
            Util.delete(req.store(), "posts", r -> r.getLongValue("msg_id") == mid);
            Util.delete(req.store(), "replies", r -> r.getLongValue("msg_id") == mid);
            Util.delete(req.store(), "post_likes", r -> r.getLongValue("msg_id") == mid);
            return null;
        });
        s.route("xxquan/like", req -> {
            long uid = req.user().getLongValue("uid");
            long mid = Util.needLong(req, "msg_id");
            if (req.store().find("posts", "msg_id", mid) == null) {
                return -1;
            }
            int like = req.intParam("like", 1);
            Util.delete(req.store(), "post_likes", r -> r.getLongValue("msg_id") == mid && r.getLongValue("uid") == uid);
            if (like > 0) {
                Util.insert(req.store(), "post_likes", Util.obj("msg_id", mid, "uid", uid, "time", Util.now()));
            }
            return 0;
        });
        s.route("xxquan/hot_posts", req -> {
            List<JSONObject> list = Util.rows(req.store(), "posts", null);
            list.sort(Comparator.comparingInt((JSONObject p) -> heat(req.store(), p)).reversed());
            return Util.offsetPage(req, posts(req, list), "hot_posts", 12, false);
        });
        s.route("xxquan/list", req -> {
            long uid = req.user().getLongValue("uid");
            List<JSONObject> list = Util.rows(req.store(), "posts", p -> p.getLongValue("uid") == uid
                    || Users.follows(req.store(), uid, p.getLongValue("uid")));
            return Util.offsetPage(req, posts(req, newest(list)), "msgs", 10, true);
        });
        s.route("xxquan/my_messages", req -> {
            long uid = req.user().getLongValue("uid");
            List<JSONObject> list = Util.rows(req.store(), "posts", p -> p.getLongValue("uid") == uid);
            return Util.offsetPage(req, posts(req, newest(list)), "msgs", 10, true);
        });
        s.route("xxquan/user_messages/{}", req -> {
            long uid = req.store().user(req.argLong(0)).getLongValue("uid");
            List<JSONObject> list = Util.rows(req.store(), "posts", p -> p.getLongValue("uid") == uid);
            return Util.offsetPage(req, posts(req, newest(list)), "msgs", 10, false);
        });
        s.route("xxquan/topic", req -> {
            String topic = req.param("topic").trim().replace("#", "");
            List<JSONObject> list = Util.rows(req.store(), "posts", p -> !topic.isEmpty()
                    && (topic.equals(p.getString("topic")) || Users.str(p, "content").contains("#" + topic + "#")));
            return Util.offsetPage(req, posts(req, newest(list)), "msgs", 20, false);
        });
        s.route("client/gym/{}/message", req -> {
            long gid = Gyms.gym(req, req.argLong(0)).getLongValue("id");
            List<JSONObject> list = Util.rows(req.store(), "posts", p -> p.getLongValue("gid") == gid);
            return Util.offsetPage(req, posts(req, newest(list)), "msgs", 20, true);
        });
        s.route("client/gym/{}/message-count", req -> {
            long gid = Gyms.gym(req, req.argLong(0)).getLongValue("id");
            long last = req.longParam("offset", 0);
            return Util.obj("count", Util.rows(req.store(), "posts", p -> p.getLongValue("gid") == gid
                    && p.getLongValue("msg_id") > last).size());
        });
        s.route("xxquan/post", req -> {
            long uid = req.user().getLongValue("uid");
            String content = req.param("content").trim();
            int type = req.intParam("msg_type", 2);
            JSONArray images = new JSONArray();
            if (req.has("imgs")) {
                JSONArray keys;
                try {
                    keys = JSON.parseArray(req.param("imgs"));
                } catch (RuntimeException e) {
                    throw new ApiServer.Fail(400, "图片参数错误");
                }
                for (Object k : keys) {
                    String path = Misc.uploadPath(String.valueOf(k));
                    images.add(Util.obj("img_key", String.valueOf(k), "original", path, "thumb", path,
                            "content_type", "image/png"));
                }
            }
            if (content.isEmpty() && images.isEmpty()) {
                throw new ApiServer.Fail(400, "内容不能为空");
            }
            long gid = req.longParam("gid", -1);
            if (gid > 0) {
                Gyms.gym(req, gid);
            }
            String topic = "";
            int a = content.indexOf('#');
            int b = a < 0 ? -1 : content.indexOf('#', a + 1);
            if (b > a + 1) {
                topic = content.substring(a + 1, b);
            }
            long id;
            synchronized (req.store()) {
                id = req.store().nextId("posts", "msg_id");
                req.store().table("posts").add(Util.obj("msg_id", id, "uid", uid, "gid", gid, "content", content,
                        "subhead", req.param("subhead"), "msg_type", type, "course_type", req.intParam("course_type", 0),
                        "order_id", req.longParam("order_id", 0), "course_id", req.longParam("course_id", 0),
                        "topic", topic, "images", images, "create_time", Util.now()));
            }
            return id;
        });
        s.route("xxquan/upload_img", req -> {
            req.user();
            byte[] img = req.file("img");
            if (img == null || img.length == 0) {
                throw new ApiServer.Fail(400, "请上传图片");
            }
            return Misc.keyOf(Misc.saveUpload(img));
        });
        s.route("xxquan/user_images/{}", req -> {
            long uid = req.store().user(req.argLong(0)).getLongValue("uid");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject p : newest(Util.rows(req.store(), "posts", r -> r.getLongValue("uid") == uid))) {
                for (Object o : p.getJSONArray("images")) {
                    JSONObject i = (JSONObject) o;
                    out.add(Util.obj("thumb", Util.img(i.getString("thumb")), "original", Util.img(i.getString("original")),
                            "msg_id", p.getLongValue("msg_id")));
                }
            }
            return Util.offsetPage(req, out, "images", 18, false);
        });
        s.route("xxquan/notices", req -> {
            JSONObject u = req.user();
            List<JSONObject> all = notices(req.store(), u.getLongValue("uid"));
            JSONObject page = Util.offsetPage(req, all, "notices", 20, false);
            synchronized (req.store()) {
                JSONArray read = readKeys(u);
                for (Object o : page.getJSONArray("notices")) {
                    String k = ((JSONObject) o).getString("key");
                    if (!read.contains(k)) {
                        read.add(k);
                    }
                }
            }
            return page;
        });
        s.route("xxquan/mark-read", req -> {
            JSONObject u = req.user();
            long mid = Util.needLong(req, "msg_id");
            synchronized (req.store()) {
                JSONArray read = readKeys(u);
                for (JSONObject n : notices(req.store(), u.getLongValue("uid"))) {
                    if (n.getLongValue("msg_id") == mid && !read.contains(n.getString("key"))) {
                        read.add(n.getString("key"));
                    }
                }
            }
            return null;
        });
        s.route("xxquan/unread-count", req -> {
            JSONObject u = req.user();
            long uid = u.getLongValue("uid");
            long last = req.longParam("last_care_msg_id", 0);
            int unread = 0;
            JSONArray read = readKeys(u);
            for (JSONObject n : notices(req.store(), uid)) {
                if (!read.contains(n.getString("key"))) {
                    unread++;
                }
            }
            int care = Util.rows(req.store(), "posts", p -> p.getLongValue("msg_id") > last
                    && Users.follows(req.store(), uid, p.getLongValue("uid"))).size();
            return Util.obj("notice_count", unread, "care_msg_count", care);
        });

        // ---- gym comments
        s.route("comment/gym_info", req -> {
            long gid = Gyms.gym(req, Util.needLong(req, "gid")).getLongValue("id");
            List<JSONObject> list = Util.rows(req.store(), "comments", r -> r.getLongValue("gid") == gid);
            int favors = 0;
            for (JSONObject c : list) {
                if (c.getIntValue("rating") >= 4) {
                    favors++;
                }
            }
            list.sort(Comparator.comparingInt((JSONObject c) -> likes(req.store(), c)).reversed());
            JSONArray top = new JSONArray();
            for (int i = 0; i < Math.min(3, list.size()); i++) {
                top.add(comment(req, list.get(i)));
            }
            return Util.obj("total_favors", favors, "total_comments", list.size(), "top_comments", top);
        });
        s.route("comment/list", req -> {
            long gid = Gyms.gym(req, Util.needLong(req, "gid")).getLongValue("id");
            int favor = req.intParam("favor", 0);
            List<JSONObject> list = Util.rows(req.store(), "comments", r -> r.getLongValue("gid") == gid
                    && (favor == 0 || (favor > 0 ? r.getIntValue("rating") >= 4 : r.getIntValue("rating") <= 2)));
            list.sort(Comparator.comparing((JSONObject c) -> c.getString("edit_time")).reversed());
            int limit = Math.max(1, req.intParam("limit", 10));
            int from = Math.max(0, req.intParam("offset", 0)) * limit;
            JSONArray out = new JSONArray();
            for (int i = from; i < Math.min(list.size(), from + limit); i++) {
                out.add(comment(req, list.get(i)));
            }
            return out;
        });
        s.route("comment/my_comment", req -> {
            long uid = req.user().getLongValue("uid");
            long gid = Util.needLong(req, "gid");
            List<JSONObject> mine = Util.rows(req.store(), "comments", r -> r.getLongValue("gid") == gid
                    && r.getLongValue("uid") == uid);
            return mine.isEmpty() ? null : comment(req, mine.get(0));
        });
        s.route("comment/like", req -> {
            long uid = req.user().getLongValue("uid");
            long cid = req.store().require("comments", "id", Util.need(req, "cid")).getLongValue("id");
            Util.delete(req.store(), "comment_likes", r -> r.getLongValue("cid") == cid && r.getLongValue("uid") == uid);
            if (req.intParam("like", 1) > 0) {
                Util.insert(req.store(), "comment_likes", Util.obj("cid", cid, "uid", uid));
            }
            return null;
        });
        s.route("comment/publish", req -> {
            long uid = req.user().getLongValue("uid");
            long gid = Gyms.gym(req, Util.needLong(req, "gid")).getLongValue("id");
            int rating = req.intParam("rating", 0);
            if (rating < 1 || rating > 5) {
                throw new ApiServer.Fail(400, "请给场馆评分");
            }
            if (courseTypes(req.store(), uid, gid).isEmpty()) {
                throw new ApiServer.Fail(1901, "您还没有在该场馆上过课");
            }
            JSONArray courses = new JSONArray();
            for (String c : req.param("courses").split(",")) {
                if (!c.trim().isEmpty()) {
                    courses.add(Integer.parseInt(c.trim()));
                }
            }
            JSONArray imgs = req.has("imgs") ? JSON.parseArray(req.param("imgs")) : new JSONArray();
            Util.delete(req.store(), "comments", r -> r.getLongValue("gid") == gid && r.getLongValue("uid") == uid);
            Util.insert(req.store(), "comments", Util.obj("id", req.store().nextId("comments", "id"), "gid", gid,
                    "uid", uid, "content", req.param("content"), "rating", rating, "courses", courses, "imgs", imgs,
                    "edit_time", Util.now()));
            return null;
        });
        s.route("comment/delete", req -> {
            long uid = req.user().getLongValue("uid");
            JSONObject c = req.store().require("comments", "id", Util.need(req, "cid"));
            if (c.getLongValue("uid") != uid) {
                throw new ApiServer.Fail(403, "只能删除自己的点评");
            }
            long cid = c.getLongValue("id");
            Util.delete(req.store(), "comments", r -> r.getLongValue("id") == cid);
            Util.delete(req.store(), "comment_likes", r -> r.getLongValue("cid") == cid);
            return null;
        });
        s.route("client/user_course_types", req -> {
            long uid = req.user().getLongValue("uid");
            JSONArray out = new JSONArray();
            out.addAll(courseTypes(req.store(), uid, Util.needLong(req, "gid")));
            return out;
        });
    }

    // ------------------------------------------------------------------ helpers

    static JSONObject post(Store st, long mid) {
        JSONObject p = st.find("posts", "msg_id", mid);
        if (p == null) {
            throw new ApiServer.Fail(404, "动态已删除");
        }
        return p;
    }

    private static List<JSONObject> newest(List<JSONObject> list) {
        list.sort(Comparator.comparing((JSONObject p) -> p.getString("create_time")).reversed());
        return list;
    }

    private static int heat(Store st, JSONObject p) {
        long mid = p.getLongValue("msg_id");
        return Util.rows(st, "post_likes", r -> r.getLongValue("msg_id") == mid).size() * 2
                + Util.rows(st, "replies", r -> r.getLongValue("msg_id") == mid).size();
    }

    private static List<JSONObject> posts(ApiServer.Req req, List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : list) {
            out.add(post(req, p));
        }
        return out;
    }

    /** CardCircle JSON of a post as seen by the caller. */
    static JSONObject post(ApiServer.Req req, JSONObject p) {
        Store st = req.store();
        long me = Util.uid(req);
        long mid = p.getLongValue("msg_id");
        JSONObject u = st.find("users", "uid", p.getLongValue("uid"));
        JSONObject g = st.find("gyms", "id", p.getLongValue("gid"));
        JSONArray images = new JSONArray();
        for (Object o : p.getJSONArray("images")) {
            JSONObject i = (JSONObject) o;
            images.add(Util.obj("img_key", i.getString("img_key"), "original", Util.img(i.getString("original")),
                    "thumb", Util.img(i.getString("thumb")), "content_type", "image/png"));
        }
        JSONObject one = Util.obj("url", Util.img("static/post-" + mid + ".html"), "title",
                Users.str(u, "nickname") + "的动态", "desc", Users.str(p, "content"));
        return Util.obj("msg_id", mid, "gid", p.getLongValue("gid"), "gym_name", g == null ? "" : g.getString("name"),
                "subhead", Users.str(p, "subhead"), "content", Users.str(p, "content"),
                "likes", Util.rows(st, "post_likes", r -> r.getLongValue("msg_id") == mid).size(),
                "replys", Util.rows(st, "replies", r -> r.getLongValue("msg_id") == mid).size(),
                "create_time", Util.iso(p.getString("create_time")),
                "is_like", me > 0 && !Util.rows(st, "post_likes", r -> r.getLongValue("msg_id") == mid
                        && r.getLongValue("uid") == me).isEmpty() ? 1 : 0,
                "is_author", me == p.getLongValue("uid") ? 1 : 0, "course_type", p.getIntValue("course_type"),
                "order_id", p.getLongValue("order_id"), "msg_type", p.getIntValue("msg_type"),
                "course_id", p.getLongValue("course_id"), "is_followed", Users.follows(st, me, p.getLongValue("uid")),
                "home_thumb", images.isEmpty() ? "" : images.getJSONObject(0).getString("thumb"), "images", images,
                "user", u == null ? null : Users.brief(u),
                "share", Util.obj("qq", one, "weibo", one, "wechat_friend", one, "wechat_circle", one));
    }

    private static JSONObject reply(Store st, JSONObject r) {
        JSONObject u = st.find("users", "uid", r.getLongValue("uid"));
        JSONObject to = r.getLongValue("reply_to") > 0 ? st.find("users", "uid", r.getLongValue("reply_to")) : null;
        return Util.obj("id", r.getLongValue("id"), "msg_id", r.getLongValue("msg_id"), "uid", r.getLongValue("uid"),
                "uname", Users.str(u, "nickname"), "avatar", Util.img(Users.str(u, "avatar")),
                "content", r.getString("content"), "create_time", Util.iso(r.getString("create_time")),
                "reply_to_name", to == null ? "" : Users.str(to, "nickname"), "reply_to_uid", r.getLongValue("reply_to"),
                "is_reply", to != null);
    }

    /** The user's circle notifications, newest first: likes (1) and replies (2) on the user's posts, follows (3). */
    private static List<JSONObject> notices(Store st, long uid) {
        List<JSONObject> out = new ArrayList<>();
        Set<Long> mine = new HashSet<>();
        for (JSONObject p : Util.rows(st, "posts", r -> r.getLongValue("uid") == uid)) {
            mine.add(p.getLongValue("msg_id"));
        }
        for (JSONObject l : Util.rows(st, "post_likes", r -> mine.contains(r.getLongValue("msg_id"))
                && r.getLongValue("uid") != uid)) {
            JSONObject u = st.find("users", "uid", l.getLongValue("uid"));
            JSONObject p = st.find("posts", "msg_id", l.getLongValue("msg_id"));
            out.add(Util.obj("key", "l:" + l.getLongValue("msg_id") + ":" + l.getLongValue("uid"), "type", 1,
                    "uid", l.getLongValue("uid"), "uname", Users.str(u, "nickname"), "avatar", Util.img(Users.str(u, "avatar")),
                    "content", "赞了你的动态：" + Users.str(p, "content"), "msg_id", l.getLongValue("msg_id"),
                    "is_reply", false, "reply_to_name", "", "reply_to_uid", 0,
                    "time", l.getString("time") == null ? p.getString("create_time") : l.getString("time")));
        }
        for (JSONObject r : Util.rows(st, "replies", r -> r.getLongValue("uid") != uid
                && (r.getLongValue("reply_to") == uid || (r.getLongValue("reply_to") == 0
                && mine.contains(r.getLongValue("msg_id")))))) {
            JSONObject n = reply(st, r);
            n.put("key", "r:" + r.getLongValue("id"));
            n.put("type", 2);
            n.put("reply_id", r.getLongValue("id"));
            n.put("time", r.getString("create_time"));
            n.remove("id");
            out.add(n);
        }
        for (JSONObject f : Util.rows(st, "follows", r -> r.getLongValue("target") == uid)) {
            JSONObject u = st.find("users", "uid", f.getLongValue("uid"));
            out.add(Util.obj("key", "f:" + f.getLongValue("uid"), "type", 3, "uid", f.getLongValue("uid"),
                    "uname", Users.str(u, "nickname"), "avatar", Util.img(Users.str(u, "avatar")), "content", "关注了你",
                    "msg_id", -1, "is_reply", false, "reply_to_name", "", "reply_to_uid", 0,
                    "time", f.getString("time") == null ? "" : f.getString("time")));
        }
        out.sort(Comparator.comparing((JSONObject n) -> n.getString("time")).reversed());
        return out;
    }

    private static JSONArray readKeys(JSONObject u) {
        JSONArray a = u.getJSONArray("read_notices");
        if (a == null) {
            a = new JSONArray();
            u.put("read_notices", a);
        }
        return a;
    }

    private static int likes(Store st, JSONObject c) {
        long cid = c.getLongValue("id");
        return Util.rows(st, "comment_likes", r -> r.getLongValue("cid") == cid).size();
    }

    /** CardComment JSON. */
    private static JSONObject comment(ApiServer.Req req, JSONObject c) {
        long me = Util.uid(req);
        long cid = c.getLongValue("id");
        JSONObject u = req.store().find("users", "uid", c.getLongValue("uid"));
        return Util.obj("id", cid, "gid", c.getLongValue("gid"), "uid", c.getLongValue("uid"),
                "uname", Users.str(u, "nickname"), "avatar", Util.img(Users.str(u, "avatar")),
                "content", c.getString("content"), "rating", c.getIntValue("rating"), "likes", likes(req.store(), c),
                "is_like", me > 0 && !Util.rows(req.store(), "comment_likes", r -> r.getLongValue("cid") == cid
                        && r.getLongValue("uid") == me).isEmpty(),
                "is_author", me == c.getLongValue("uid"), "edit_time", c.getString("edit_time"),
                "courses", c.getJSONArray("courses"), "imgs", imgs(c.getJSONArray("imgs")));
    }

    /** A comment's pictures as URLs (seeded ones are paths on this server). */
    private static JSONArray imgs(JSONArray paths) {
        JSONArray out = new JSONArray();
        if (paths != null) {
            for (Object p : paths) {
                out.add(Util.img(String.valueOf(p)));
            }
        }
        return out;
    }

    /** Course types the user attended at a gym: from booked or finished classes and fit records. */
    static Set<Integer> courseTypes(Store st, long uid, long gid) {
        Set<Integer> out = new java.util.TreeSet<>();
        for (JSONObject o : Util.rows(st, "orders", r -> r.getLongValue("uid") == uid && r.getLongValue("gid") == gid
                && r.getIntValue("status") != 2)) {
            JSONObject c = st.find("courses", "id", o.getLongValue("course_id"));
            if (c != null && Orders.isPast(c)) {
                out.add(c.getIntValue("course_type"));
            }
        }
        for (JSONObject f : Util.rows(st, "fit_records", r -> r.getLongValue("uid") == uid
                && r.getLongValue("gid") == gid)) {
            out.add(f.getIntValue("fit_type_num"));
        }
        return out;
    }
}
