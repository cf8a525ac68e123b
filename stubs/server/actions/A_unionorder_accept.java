// Part of the stub server (see server.StubServer): act=unionorder&op=accept (see UnionOrderAction).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Reply;
import server.Request;
import server.Store;

public class A_unionorder_accept extends UnionOrderAction {

    @Override
    Reply change(Request request, Store store, JSONObject o) throws JSONException {
        return move(store, o, 0, 1, "jiedan_time");
    }
}
