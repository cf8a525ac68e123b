// Part of the stub server that stands in for the app's HTTP server (see StubServer).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the server holds: accounts, synced tables (each record stamped with the version it was
 * last changed at), deleted ids, uploaded files, and every request received. Seeded from a JSON
 * file (stubs/server/seed.json); all methods are thread-safe.
 */
public class Store {

    /** Records per sync page; more makes the reply say hasmore. */
    public static int pageSize = 100;

    /**
     * Syncs the app reads as the whole current list (datas = [records]) instead of
     * citems/ditems pages; a seed table can also say "list": true.
     */
    public static final java.util.Set<String> LIST_SYNCS = new java.util.HashSet<>(java.util.Arrays.asList(
            "seller.syn_seller", "seller.get_mallseller", "sign.syn_sign", "phrase.syn_phrase", "advertise.syncdata",
            "storegroup.getdata", "goods_class.getall", "common_type.gettype"));

    private final JSONObject seed;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private long version;
    /** The address the server is reached at (set by StubServer), or null: each store's store_domain names it. */
    private String address;

    private static final class Table {
        final String key;
        boolean list;
        final Map<String, JSONObject> rows = new LinkedHashMap<>();
        final Map<String, Long> rowVersions = new LinkedHashMap<>();
        final Map<String, Long> deleted = new LinkedHashMap<>();

        Table(String key) {
            this.key = key;
        }
    }

    public Store(JSONObject seed) throws JSONException {
        this.seed = seed;
        reset();
    }

    /** Back to the seed: seeded accounts and tables only, no sessions, files or logged requests. */
    public synchronized void reset() throws JSONException {
        accounts.clear();
        sessions.clear();
        tables.clear();
        files.clear();
        requests.clear();
        version = 0;
        JSONArray acc = seed.optJSONArray("accounts");
        for (int i = 0; acc != null && i < acc.length(); i++) {
            JSONObject a = new JSONObject(acc.getJSONObject(i).toString());
            accounts.put(a.getString("username"), a);
        }
        for (JSONObject a : accounts.values()) {
            // a staff account ("store_of": the owner's user name) shares the owner's store record
            if (a.has("store_of")) a.put("store", accounts.get(a.getString("store_of")).getJSONObject("store"));
            JSONObject s = a.optJSONObject("store");
            if (address != null && s != null && s.optString("store_domain").matches("https?://[^/]+(/.*)?")) {
                s.put("store_domain", address + s.getString("store_domain").replaceFirst("https?://[^/]+", ""));
            }
        }
        JSONObject t = seed.optJSONObject("tables");
        if (t != null) {
            Iterator<String> names = t.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONObject def = t.getJSONObject(name);
                Table table = table(name, def.optString("key", "id"));
                table.list = def.optBoolean("list", false);
                JSONArray items = def.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    put(table, new JSONObject(items.getJSONObject(i).toString()));
                }
            }
        }
    }

    /** The server's own address (e.g. http://127.0.0.1:40123): the stores' store_domain name it from now on. */
    public synchronized void servedAt(String url) throws JSONException {
        address = url;
        reset();
    }

    // ---- accounts ----

    /** The account with this user name, or null. */
    public synchronized JSONObject account(String username) {
        return username == null ? null : accounts.get(username);
    }

    /**
     * The account when password matches: the app sends md5(password) with is_md5=1, else the
     * password itself. Null when there is no such account or the password differs.
     */
    public synchronized JSONObject checkPassword(String username, String password, boolean isMd5) {
        JSONObject a = account(username);
        if (a == null || password == null) {
            return null;
        }
        String stored = a.optString("password");
        String expected = isMd5 ? md5(stored) : stored;
        // A password changed by the app (checkmember&op=update_member) arrives only as md5.
        if (a.has("password_md5")) expected = isMd5 ? a.optString("password_md5") : null;
        return expected != null && expected.equalsIgnoreCase(password) ? a : null;
    }

    /** A new session key for the user; requests carry it as "key". */
    public synchronized String openSession(String username) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, username);
        return key;
    }

    /** The user a session key belongs to, or null. */
    public synchronized String sessionUser(String key) {
        return key == null ? null : sessions.get(key);
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- synced tables ----

    private Table table(String name, String key) {
        Table t = tables.get(name);
        if (t == null) {
            t = new Table(key);
            tables.put(name, t);
        }
        return t;
    }

    private void put(Table t, JSONObject record) {
        String id = record.optString(t.key);
        version++;
        t.rows.put(id, record);
        t.rowVersions.put(id, version);
        t.deleted.remove(id);
    }

    /** Adds or replaces a record of the table (named "act.op" of its sync request), keyed by keyField. */
    public synchronized void upsert(String tableName, String keyField, JSONObject record) {
        put(table(tableName, keyField), record);
    }

    /** Removes a record; later syncs list its id in ditems. */
    public synchronized void delete(String tableName, String id) {
        Table t = tables.get(tableName);
        if (t != null && t.rows.remove(id) != null) {
            version++;
            t.rowVersions.remove(id);
            t.deleted.put(id, version);
        }
    }

    public synchronized boolean hasTable(String tableName) {
        return tables.containsKey(tableName);
    }

    /** The records the table holds now. */
    public synchronized List<JSONObject> rows(String tableName) {
        Table t = tables.get(tableName);
        return t == null ? new ArrayList<JSONObject>() : new ArrayList<>(t.rows.values());
    }

    /**
     * The sync reply for a client that has everything up to version since: changed records and
     * deleted ids after it, at most pageSize records; version is where the next request starts.
     */
    public synchronized Reply sync(String tableName, long since) throws JSONException {
        Table t = tables.get(tableName);
        if ((t != null && t.list) || LIST_SYNCS.contains(tableName)) {
            JSONArray all = new JSONArray();
            if (t != null) {
                for (JSONObject row : t.rows.values()) all.put(row);
            }
            return Reply.ok(all);
        }
        JSONArray citems = new JSONArray();
        JSONArray ditems = new JSONArray();
        long upTo = since;
        boolean more = false;
        if (t != null) {
            List<Map.Entry<String, Long>> changes = new ArrayList<>();
            for (Map.Entry<String, Long> e : t.rowVersions.entrySet()) {
                if (e.getValue() > since) changes.add(e);
            }
            changes.sort((a, b) -> Long.compare(a.getValue(), b.getValue()));
            for (Map.Entry<String, Long> e : changes) {
                if (citems.length() == pageSize) {
                    more = true;
                    break;
                }
                citems.put(t.rows.get(e.getKey()));
                upTo = Math.max(upTo, e.getValue());
            }
            for (Map.Entry<String, Long> e : t.deleted.entrySet()) {
                if (e.getValue() > since && (!more || e.getValue() <= upTo)) {
                    ditems.put(e.getKey());
                    upTo = Math.max(upTo, e.getValue());
                }
            }
            if (!more) {
                upTo = Math.max(upTo, lastChange(t));
            }
        }
        return Reply.sync(citems, ditems, String.valueOf(upTo), more);
    }

    /** As {@link #sync(String, long)}, with each deleted id sent as an object {deletedKey: id}, the shape some clients read. */
    public Reply sync(String tableName, long since, String deletedKey) throws JSONException {
        Reply page = sync(tableName, since);
        JSONObject datas = page.json.getJSONObject("datas");
        JSONArray ids = datas.getJSONArray("ditems");
        JSONArray objects = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            objects.put(new JSONObject().put(deletedKey, ids.get(i)));
        }
        datas.put("ditems", objects);
        return page;
    }

    private static long lastChange(Table t) {
        long v = 0;
        for (long x : t.rowVersions.values()) v = Math.max(v, x);
        for (long x : t.deleted.values()) v = Math.max(v, x);
        return v;
    }

    // ---- files ----

    /** Keeps an uploaded file; returns the name it is served under (GET /files/&lt;name&gt;). */
    public synchronized String saveFile(String originalName, byte[] data) {
        String ext = "";
        int dot = originalName == null ? -1 : originalName.lastIndexOf('.');
        if (dot >= 0) ext = originalName.substring(dot);
        String name = UUID.randomUUID().toString().replace("-", "") + ext;
        files.put(name, data);
        return name;
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    // ---- requests ----

    synchronized void log(Request r) {
        requests.add(r);
    }

    /** Every request received, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests with this act and op ("" op matches requests without one). */
    public synchronized List<Request> requests(String act, String op) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) {
            if (r.act.equals(act) && r.op.equals(op)) out.add(r);
        }
        return out;
    }
}
