package com.dorbeza.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * API stand-in, the rest: activities and banners, cities' invite page, the push device, system messages
 * and their unread flag, feedback, the captcha image, and images: uploads are kept in memory and every
 * image path under static/ answers with the uploaded bytes or a small placeholder PNG drawn at run time;
 * a page (static/NAME.html) is stubs/server/data/NAME.html.
 */
final class Misc {

    private static final Map<String, byte[]> UPLOADS = new HashMap<>();
    private static final Map<String, String> CAPTCHAS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static int uploadSeq;

    private Misc() {
    }

    static void register(ApiServer s) {
        s.route("static/{}", req -> {
            String name = req.arg(0);
            byte[] b;
            synchronized (UPLOADS) {
                b = UPLOADS.get(keyOf(name));
            }
            if (b != null) {
                return new ApiServer.Raw("image/png", b);
            }
            // a page of stubs/server/data when there is one, else a heading of its name
            java.io.File page = new java.io.File(System.getProperty("card.api.data", "stubs/server/data"), name);
            if (name.endsWith(".html")) {
                return new ApiServer.Raw("text/html; charset=utf-8", page.isFile() ? java.nio.file.Files.readAllBytes(page.toPath())
                        : ("<html><body><h3>" + name + "</h3></body></html>").getBytes("UTF-8"));
            }
            return new ApiServer.Raw("image/png", png(name, 96, 96, null));
        });
        s.route("captcha", req -> {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                code.append(RANDOM.nextInt(10));
            }
            synchronized (CAPTCHAS) {
                CAPTCHAS.put(req.param("rnd"), code.toString());
            }
            return new ApiServer.Raw("image/png", png(req.param("rnd"), 120, 44, code.toString()));
        });
        s.route("client/activities", req -> {
            String city = req.param("city").trim();
            List<JSONObject> rows = Util.rows(req.store(), "activities", r -> Users.daysLeft(r.getString("end_time")) >= 0
                    && (city.isEmpty() || Users.str(r, "city").isEmpty() || city.equals(r.getString("city"))));
            rows.sort(Comparator.comparingInt(r -> r.getIntValue("prio")));
            JSONArray out = new JSONArray();
            for (JSONObject r : rows) {
                out.add(Util.obj("id", r.getLongValue("id"), "title", r.getString("title"), "url", Util.img(r.getString("url")),
                        "img", Util.img(r.getString("img")), "end_time", r.getString("end_time"), "prio", r.getIntValue("prio")));
            }
            return out;
        });
        s.route("client/banner-activities", req -> banners(req, "gym"));
        s.route("client/circle-banner-activities", req -> banners(req, "circle"));
        s.route("client/invite", req -> {
            JSONObject u = req.user();
            String url = Util.img("static/invite-" + u.getLongValue("uid") + ".html");
            String desc = "我在用健身卡，邀请你一起来运动，注册即得新人礼包";
            JSONObject one = Util.obj("title", "一起来健身", "desc", desc);
            JSONObject data = Util.obj("invite_url", url, "is_new_user", u.getBooleanValue("is_new_user"), "desc", desc,
                    "share", Util.obj("wechat_friend", one, "wechat_circle", one, "qq", one, "weibo", Util.obj("desc", desc)));
            JSONObject out = data.clone();
            // the share screen reads the envelope form inside the payload
            out.put("code", 0);
            out.put("data", data);
            return out;
        });
        s.route("notification/update-device", req -> {
            // the app binds at start, logged in or not: a device is kept by its push token, with the user when known
            long uid = Util.uid(req);
            String token = Util.need(req, "token");
            Util.delete(req.store(), "push_devices", r -> token.equals(r.getString("token")));
            Util.insert(req.store(), "push_devices", Util.obj("uid", uid, "token", token,
                    "platform", req.param("platform"), "device_id", req.param("device_id"), "version", req.param("version"),
                    "time", Util.now()));
            return null;
        });
        s.route("client/messages", req -> {
            long uid = req.user().getLongValue("uid");
            List<JSONObject> rows = Util.rows(req.store(), "notifications", r -> r.getLongValue("uid") == uid);
            rows.sort(Comparator.comparing((JSONObject r) -> r.getString("date")).reversed());
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject r : rows) {
                JSONObject o = r.clone();
                o.remove("uid");
                out.add(o);
            }
            JSONObject page = Util.pagePage(req, out, "messages", 10, "per_page", "page_size");
            page.put("total_page", Math.max(1, page.getJSONObject("pagination").getIntValue("total_page")));
            return page;
        });
        s.route("client/message/unread", req -> {
            long uid = req.user().getLongValue("uid");
            long last = req.longParam("last_msg_id", 0);
            return Util.obj("has_unread", !Util.rows(req.store(), "notifications", r -> r.getLongValue("uid") == uid
                    && r.getLongValue("id") > last).isEmpty());
        });
        s.route("client/feedback", req -> {
            long uid = req.user().getLongValue("uid");
            String content = req.param("content").trim();
            if (content.isEmpty()) {
                throw new ApiServer.Fail(400, "请填写反馈内容");
            }
            Util.insert(req.store(), "feedback", Util.obj("id", req.store().nextId("feedback", "id"), "uid", uid,
                    "content", content, "contact", req.param("contact"), "time", Util.now()));
            return null;
        });
    }

    /** The code drawn on the captcha image requested with this rnd, or null. */
    static String captcha(String rnd) {
        synchronized (CAPTCHAS) {
            return CAPTCHAS.get(rnd);
        }
    }

    /** Keeps an uploaded image and returns its path (static/up-N.png). */
    static String saveUpload(byte[] bytes) {
        synchronized (UPLOADS) {
            String key = "up-" + (++uploadSeq);
            UPLOADS.put(key, bytes);
            return "static/" + key + ".png";
        }
    }

    /** The key of an image path ("static/up-3.png" → "up-3"). */
    static String keyOf(String path) {
        String k = path.substring(path.lastIndexOf('/') + 1);
        int dot = k.lastIndexOf('.');
        return dot > 0 ? k.substring(0, dot) : k;
    }

    /** The path of an image key or URL (a URL or path is kept as it is). */
    static String uploadPath(String key) {
        if (key.startsWith("http://") || key.startsWith("https://") || key.contains("/")) {
            return key;
        }
        return "static/" + key + ".png";
    }

    private static Object banners(ApiServer.Req req, String kind) {
        JSONArray out = new JSONArray();
        for (JSONObject b : Util.rows(req.store(), "banners", r -> kind.equals(r.getString("kind")))) {
            out.add(Util.obj("logo_url", Util.img(b.getString("logo_url")), "url", Util.img(b.getString("url"))));
        }
        return out;
    }

    /** A small PNG: a colour taken from the name, with the text drawn on it when given. */
    static byte[] png(String name, int w, int h, String text) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = name == null ? 0 : name.hashCode();
        g.setColor(new Color(0x80 + (hash & 0x3f), 0x80 + ((hash >> 6) & 0x3f), 0x80 + ((hash >> 12) & 0x3f)));
        g.fillRect(0, 0, w, h);
        if (text != null) {
            g.setColor(Color.DARK_GRAY);
            for (int i = 0; i < 6; i++) {
                g.drawLine(RANDOM.nextInt(w), RANDOM.nextInt(h), RANDOM.nextInt(w), RANDOM.nextInt(h));
            }
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h * 2 / 3));
            g.drawString(text, 8, h * 3 / 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
