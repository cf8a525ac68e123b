// Part of the stub server (see server.StubServer): act=unionorder&op=cancel (see UnionOrderAction).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Reply;
import server.Request;
import server.Store;

public class A_unionorder_cancel extends UnionOrderAction {

    @Override
    Reply change(Request request, Store store, JSONObject o) throws JSONException {
        int s = o.optInt("unionorder_state");
        if (s == 2 || s == 3) return Reply.error(1, "订单已完成或已取消");
        o.put("cancel_reason", request.param("cancel_reason", ""));
        o.put("restore", request.param("restore", "0"));
        return move(store, o, s, 3, "cancel_time");
    }
}
