// Part of the stub server (see server.StubServer): act=advertise&op=update (home banners): "advertise" is the
// store's whole banner list, in display order ([{advertise_id (0 = new), advertise_name, advertise_link, purl, state}]).
// It replaces table "advertise.syncdata" (what advertise&op=syncdata answers as a list) in that order, new banners get
// ids; datas = the ids in the same order. More banners than the plan's advertise_num are refused.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_advertise_update implements Action {

    static final String ADS = "advertise.syncdata";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject plan = MarketBook.storeRecord(request, store);
        if (plan == null) {
            return Reply.error(103, "请重新登录");
        }
        JSONArray sent = new JSONArray(request.param("advertise", "[]"));
        int allowed = plan.optInt("advertise_num", 0) + plan.optInt("extra_advertisenum", 0);
        if (sent.length() > allowed) {
            return Reply.error(1, "广告数量超出套餐限制(" + allowed + ")");
        }
        long next = MarketBook.nextId(store, ADS, "advertise_id", 801);
        for (JSONObject old : store.rows(ADS)) {
            store.delete(ADS, old.optString("advertise_id"));
        }
        JSONArray ids = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject ad = MarketBook.merge(new JSONObject(), sent.getJSONObject(i));
            if (ad.optLong("advertise_id", 0) <= 0) ad.put("advertise_id", next++);
            if (ad.opt("advertise_link") instanceof JSONObject) ad.put("advertise_link", ad.get("advertise_link").toString());
            ad.put("store_id", plan.optInt("store_id"));
            ad.put("sort", i);
            store.upsert(ADS, "advertise_id", ad);
            ids.put(ad.getLong("advertise_id"));
        }
        return Reply.ok(ids);
    }
}
