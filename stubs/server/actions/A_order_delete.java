// Part of the stub server (see server.StubServer): act=order&op=delete (delete closed orders).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * orderId = comma-separated ids; each order that is closed (3/4/5), finished (2) or a cancelled unpaid one
 * (6 with cancel_nopay 1) is removed (later syncs list it in ditems); others are refused. datas {citems: "ids",
 * order_id: the first one} (the order list reads citems, the order's detail screen order_id).
 */
public class A_order_delete implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (OrderBook.user(request, store) == null) return OrderBook.relogin();
        return delete(request, store, false);
    }

    static Reply delete(Request request, Store store, boolean unpaidOnly) throws JSONException {
        StringBuilder done = new StringBuilder();
        for (String id : request.param("orderId", "").split(",")) {
            id = id.trim();
            JSONObject o = OrderBook.find(store, OrderBook.ORDERS, id);
            if (o == null) continue;
            int s = o.optInt("order_state");
            boolean ok = unpaidOnly ? s == 6 : s == 2 || s == 3 || s == 4 || s == 5 || s == 6 && o.optInt("cancel_nopay") == 1;
            if (!ok) return Reply.error(1, "订单" + id + "未完成，不能删除");
            store.delete(OrderBook.ORDERS, id);
            if (done.length() > 0) done.append(',');
            done.append(id);
        }
        if (done.length() == 0) return Reply.error(1, "订单不存在");
        return Reply.ok(new JSONObject().put("citems", done.toString()).put("order_id", Integer.parseInt(done.toString().split(",")[0])));
    }
}
