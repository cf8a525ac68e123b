// Part of the stub server (see server.StubServer): act=income&op=unput (withdraw screen): datas {unputmoney
// (cents to withdraw), puttingmoney (cents being withdrawn)}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_income_unput implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject s = MarketBook.storeRecord(request, store);
        if (s == null) {
            return Reply.error(103, "请重新登录");
        }
        int id = s.optInt("store_id");
        return Reply.ok(new JSONObject().put("unputmoney", IncomeBook.sum(store, id, 0)).put("puttingmoney", IncomeBook.sum(store, id, 1)));
    }
}
