// Part of the stub server (see server.StubServer): act=income&op=query (my income): datas {unputmoney (cents
// still to withdraw), putedmoney (cents withdrawn), bind (1 = a WeChat account is bound), wx_nickname}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_income_query implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject s = MarketBook.storeRecord(request, store);
        if (s == null) {
            return Reply.error(103, "请重新登录");
        }
        int id = s.optInt("store_id");
        return Reply.ok(new JSONObject().put("unputmoney", IncomeBook.sum(store, id, 0)).put("putedmoney", IncomeBook.sum(store, id, 2))
                .put("bind", s.optInt("wx_bind", 0)).put("wx_nickname", s.optString("wx_nickname", "")));
    }
}
