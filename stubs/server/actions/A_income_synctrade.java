// Part of the stub server (see server.StubServer): act=income&op=synctrade (trade details): the store's
// trades (IncomeBook.TRADES) finished after finish_time, as the client parses them (PaymentRecord:
// type, out_trade_no, order_id, member_id, total_fee in cents, finish_time, incomestate, income_time).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_income_synctrade implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject s = MarketBook.storeRecord(request, store);
        if (s == null) {
            return Reply.error(103, "请重新登录");
        }
        int id = s.optInt("store_id");
        String p = request.param("finish_time", "0").trim();
        long after = p.isEmpty() ? 0 : Long.parseLong(p);
        JSONArray out = new JSONArray();
        for (JSONObject t : store.rows(IncomeBook.TRADES)) {
            if (t.optInt("store_id", id) == id && t.optLong("finish_time") > after) out.put(wire(t));
        }
        return Reply.ok(out);
    }

    /** One trade in the client's field names. */
    static JSONObject wire(JSONObject t) throws JSONException {
        return new JSONObject().put("type", t.optInt("type", 1)).put("out_trade_no", t.optString("out_trade_no", ""))
                .put("order_id", t.optInt("order_id", t.optInt("id"))).put("member_id", t.optInt("member_id", 0))
                .put("total_fee", t.optLong("total_fee")).put("finish_time", t.optLong("finish_time"))
                .put("incomestate", t.optInt("income_state")).put("income_time", t.optLong("income_time", 0));
    }
}
