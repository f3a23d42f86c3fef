package com.dorbeza.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The API stand-in's state: one table per file of stubs/server/data (users.json gives the table "users"),
 * kept in memory and changed by the endpoints.
 */
public final class Store {

    private final Map<String, JSONArray> tables = new HashMap<>();
    private final File dir;

    Store(File dir) {
        this.dir = dir;
    }

    /** Forgets every change: each table is read again from its data file when next used. */
    synchronized void reset() {
        tables.clear();
    }

    /** A table, loaded from its data file the first time (empty when there is none). */
    public synchronized JSONArray table(String name) {
        JSONArray t = tables.get(name);
        if (t == null) {
            try {
                t = ApiServer.readArray(new File(dir, name + ".json"));
                resolveDays(t);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            tables.put(name, t);
        }
        return t;
    }

    /**
     * Seed files name days relative to today, so that classes and orders stay in the future: the text
     * "{day}" becomes today's date (yyyy-MM-dd) and "{day+N}" / "{day-N}" the date N days later / earlier;
     * "{time+N}" / "{time-N}" becomes the time of day (HH:mm) N minutes from now, kept within today, so that a
     * class can be seeded to start soon (its check-in open).
     */
    private static void resolveDays(Object node) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Map.Entry<String, Object> e : o.entrySet()) {
                if (e.getValue() instanceof String) {
                    e.setValue(resolveDays((String) e.getValue()));
                } else {
                    resolveDays(e.getValue());
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.size(); i++) {
                if (a.get(i) instanceof String) {
                    a.set(i, resolveDays((String) a.get(i)));
                } else {
                    resolveDays(a.get(i));
                }
            }
        }
    }

    private static final Pattern DAY = Pattern.compile("\\{day([+-]\\d+)?\\}");

    private static final Pattern TIME = Pattern.compile("\\{time([+-]\\d+)\\}");

    private static String resolveDays(String text) {
        if (text.indexOf("{time") >= 0) {
            Matcher t = TIME.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (t.find()) {
                int minute = LocalTime.now().getHour() * 60 + LocalTime.now().getMinute()
                        + Integer.parseInt(t.group(1).replace("+", ""));
                minute = Math.max(0, Math.min(23 * 60 + 59, minute));
                t.appendReplacement(sb, String.format("%02d:%02d", minute / 60, minute % 60));
            }
            t.appendTail(sb);
            text = sb.toString();
        }
        if (text.indexOf("{day") < 0) {
            return text;
        }
        Matcher m = DAY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int n = m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""));
            m.appendReplacement(sb, LocalDate.now().plusDays(n).toString());
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The row whose key equals id (compared as text), or null. */
    public synchronized JSONObject find(String table, String key, Object id) {
        for (Object o : table(table)) {
            JSONObject row = (JSONObject) o;
            if (String.valueOf(id).equals(String.valueOf(row.get(key)))) {
                return row;
            }
        }
        return null;
    }

    /** Like find, but an unknown id is refused with code 404. */
    public JSONObject require(String table, String key, Object id) {
        JSONObject row = find(table, key, id);
        if (row == null) {
            throw new ApiServer.Fail(404, "不存在的记录");
        }
        return row;
    }

    /** The next free numeric id of a table's key. */
    public synchronized long nextId(String table, String key) {
        long max = 0;
        for (Object o : table(table)) {
            max = Math.max(max, ((JSONObject) o).getLongValue(key));
        }
        return max + 1;
    }

    public JSONObject user(long uid) {
        return require("users", "uid", uid);
    }

    /** The user with this phone; a phone seen for the first time gets a new user. */
    public synchronized JSONObject userByPhone(String phone) {
        JSONObject u = find("users", "phone", phone);
        if (u == null) {
            u = new JSONObject(true);
            u.put("uid", nextId("users", "uid"));
            u.put("phone", phone);
            u.put("nickname", "");
            u.put("is_new_user", true);
            table("users").add(u);
        }
        return u;
    }
}
