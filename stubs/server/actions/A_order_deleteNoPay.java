// Part of the stub server (see server.StubServer): act=order&op=deleteNoPay (delete unpaid orders).
package server.actions;

import org.json.JSONException;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** orderId = comma-separated ids of unpaid orders (state 6), removed; datas {citems: "ids"}. */
public class A_order_deleteNoPay implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (OrderBook.user(request, store) == null) return OrderBook.relogin();
        return A_order_delete.delete(request, store, true);
    }
}
