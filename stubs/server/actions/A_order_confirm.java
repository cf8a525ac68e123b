// Part of the stub server (see server.StubServer): act=order&op=confirm (accept an untreated order).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** orderId of an order in state 0 → state 1 (accepted) at jiedan_time now; datas {order_id, ordertime}. */
public class A_order_confirm implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (OrderBook.user(request, store) == null) return OrderBook.relogin();
        JSONObject o = OrderBook.find(store, OrderBook.ORDERS, request.param("orderId", ""));
        if (o == null) return Reply.error(1, "订单不存在");
        if (o.optInt("order_state") != 0) return Reply.error(1, "订单状态已改变，请刷新");
        int now = OrderBook.now();
        o.put("order_state", 1);
        o.put("jiedan_time", now);
        OrderBook.save(store, OrderBook.ORDERS, o);
        return Reply.ok(new JSONObject().put("order_id", o.getInt("order_id")).put("ordertime", now));
    }
}
