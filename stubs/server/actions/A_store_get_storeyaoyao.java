// Part of the stub server (see server.StubServer): act=store&op=get_storeyaoyao (shake prizes): the shake
// settings of the session's store (prize_people, prize_numtimes, prize_mswitch; 0 until update_store sets them) as a
// one-element array.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_store_get_storeyaoyao implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject record = MarketBook.storeRecord(request, store);
        if (record == null) {
            return Reply.error(103, "请重新登录");
        }
        JSONObject shake = new JSONObject();
        for (String k : new String[] {"prize_people", "prize_numtimes", "prize_mswitch"}) {
            shake.put(k, record.optInt(k, 0));
        }
        return Reply.ok(new JSONArray().put(shake));
    }
}
