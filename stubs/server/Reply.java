// Part of the stub server that stands in for the app's HTTP server (see StubServer).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A reply in the shape the app parses: {"result":0|code,"datas":...,"error":"..."} plus extra top-level keys. */
public class Reply {

    public final JSONObject json;

    private Reply(JSONObject json) {
        this.json = json;
    }

    /** result 0 with datas (a JSONObject, JSONArray, or anything JSON takes). */
    public static Reply ok(Object datas) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("result", 0);
        o.put("datas", datas == null ? new JSONObject() : datas);
        o.put("error", "");
        return new Reply(o);
    }

    /** A refused request: result = code (non-zero), the message in error, datas empty. */
    public static Reply error(int code, String message) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("result", code);
        o.put("datas", new JSONObject());
        o.put("error", message);
        return new Reply(o);
    }

    /** A sync page: datas {citems, ditems}, top-level version and hasmore. */
    public static Reply sync(JSONArray citems, JSONArray ditems, String version, boolean hasMore) throws JSONException {
        JSONObject datas = new JSONObject();
        datas.put("citems", citems);
        datas.put("ditems", ditems);
        Reply r = ok(datas);
        r.json.put("version", version);
        r.json.put("hasmore", hasMore);
        return r;
    }

    /** Adds a top-level key (e.g. "update" for the server list reply). */
    public Reply with(String key, Object value) throws JSONException {
        json.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
