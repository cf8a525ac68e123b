// Part of the stub server (see server.StubServer): act=ad_case&op=getmyad (paid ads): the session store's ad
// cases (table "ad_case.getmyad": ad_id, ad_desc, picture, industry, commission, balance, total_invest, area, state …)
// as datas [ … ].
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_ad_case_getmyad implements Action {

    static final String ADS = "ad_case.getmyad";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        int mine = MarketBook.storeId(request, store);
        JSONArray list = new JSONArray();
        for (JSONObject ad : store.rows(ADS)) {
            if (ad.optInt("store_id", mine) == mine) list.put(ad);
        }
        return Reply.ok(list);
    }
}
