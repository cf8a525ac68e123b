// Part of the stub server (see server.StubServer): act=income&op=getincome (income detail): the store's
// trades taken out for withdrawal (income_state 1 being withdrawn, 2 withdrawn) after income_time, in the client's
// field names (A_income_synctrade.wire); the screen lists the withdrawn ones.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_income_getincome implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject s = MarketBook.storeRecord(request, store);
        if (s == null) {
            return Reply.error(103, "请重新登录");
        }
        int id = s.optInt("store_id");
        String p = request.param("income_time", "0").trim();
        long after = p.isEmpty() ? 0 : Long.parseLong(p);
        JSONArray out = new JSONArray();
        for (JSONObject t : store.rows(IncomeBook.TRADES)) {
            if (t.optInt("store_id", id) == id && t.optInt("income_state") > 0 && t.optLong("income_time", 0) >= after) {
                out.put(A_income_synctrade.wire(t));
            }
        }
        return Reply.ok(out);
    }
}
