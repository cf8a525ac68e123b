// Part of the stub server (see server.StubServer): act=ad_case&op=getadpoint (ad slots and industries): the
// store's ad-point settings (AdFlowBook.POINTS). With "adpointbean" (my_industry, industry, hengfu_place, zhuanqu_place,
// show_near) they are saved (a new store's state becomes "1", open) and the version goes up; datas are the settings with
// their version when newer than the "version" sent, else {} (nothing new).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_ad_case_getadpoint implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        int id = MarketBook.storeId(request, store);
        if (id <= 0) {
            return Reply.error(103, "请重新登录");
        }
        JSONObject point = MarketBook.find(store, AdFlowBook.POINTS, "store_id", String.valueOf(id));
        JSONObject bean = request.param("adpointbean", "").isEmpty() ? null : MarketBook.json(request, "adpointbean");
        if (bean != null) {
            JSONObject saved = point == null ? new JSONObject().put("store_id", id).put("state", "1").put("version", 0) : new JSONObject(point.toString());
            for (String k : new String[] {"my_industry", "industry", "hengfu_place", "zhuanqu_place", "show_near"}) {
                if (bean.has(k)) saved.put(k, bean.get(k));
            }
            saved.put("version", saved.optLong("version") + 1);
            store.upsert(AdFlowBook.POINTS, "store_id", saved);
            point = saved;
        }
        long since = request.version();
        if (point == null || (bean == null && point.optLong("version") <= since)) {
            return Reply.ok(new JSONObject());
        }
        JSONObject out = new JSONObject(point.toString());
        out.put("version", String.valueOf(point.optLong("version")));
        return Reply.ok(out);
    }
}
