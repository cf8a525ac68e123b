// Part of the stub server (see server.StubServer): act=unionorder&op=delete (see UnionOrderAction).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Reply;
import server.Request;
import server.Store;

public class A_unionorder_delete extends UnionOrderAction {

    @Override
    Reply change(Request request, Store store, JSONObject o) throws JSONException {
        int s = o.optInt("unionorder_state");
        if (s != 2 && s != 3 && o.optInt("order_state") != 6) return Reply.error(1, "订单未完成，不能删除");
        store.delete(OrderBook.UNION, o.optString("id"));
        return Reply.ok(o);
    }
}
