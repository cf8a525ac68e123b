// Part of the stub server (see server.StubServer): act=ad_case&op=delete: removes the session store's ad case
// ad_id from table "ad_case.getmyad"; only a finished ad (state 4) may be removed. datas = the removed ad id.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_ad_case_delete implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String id = request.param("ad_id", "");
        JSONObject ad = MarketBook.find(store, A_ad_case_getmyad.ADS, "ad_id", id);
        if (ad == null || ad.optInt("store_id", MarketBook.storeId(request, store)) != MarketBook.storeId(request, store)) {
            return Reply.error(1, "广告不存在");
        }
        if (ad.optInt("state") != 4) {
            return Reply.error(1, "投放中的广告不能删除");
        }
        store.delete(A_ad_case_getmyad.ADS, id);
        return Reply.ok(id);
    }
}
