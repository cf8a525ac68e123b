package app.net;

import app.db.dao.VersionDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The paging rule every "syncdata"-style reply follows: datas.ditems (ids deleted on the server),
 * datas.citems (records changed), top-level version and hasmore. While hasmore is true the next
 * page is asked with the returned version; the last page's version is saved.
 */
final class SyncPages {

    private SyncPages() {
    }

    static String[] deletedIds(JSONObject datas) throws JSONException {
        JSONArray d = datas.optJSONArray("ditems");
        String[] ids = new String[d == null ? 0 : d.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = d.getString(i);
        }
        return ids;
    }

    static JSONArray changed(JSONObject datas) {
        JSONArray c = datas.optJSONArray("citems");
        return c == null ? new JSONArray() : c;
    }

    /** The version to ask the next page with, or null after the last page (its version is then saved under key). */
    static String nextPage(JSONObject reply, String versionKey) throws JSONException {
        String version = reply.isNull("version") ? "0" : reply.getString("version");
        if (reply.optBoolean("hasmore", false)) {
            return version;
        }
        VersionDao.getInstance().saveVersion(versionKey, version);
        return null;
    }
}
