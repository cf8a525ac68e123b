// Part of the stub server (see server.StubServer): act=unionorder&op=ship (see UnionOrderAction).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Reply;
import server.Request;
import server.Store;

public class A_unionorder_ship extends UnionOrderAction {

    @Override
    Reply change(Request request, Store store, JSONObject o) throws JSONException {
        return move(store, o, 1, 2, "delivery_time");
    }
}
