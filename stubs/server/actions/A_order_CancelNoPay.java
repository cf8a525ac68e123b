// Part of the stub server (see server.StubServer): act=order&op=CancelNoPay (cancel an unpaid order).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** orderId of an unpaid order (state 6) → cancel_nopay 1, close_time now; datas {order_id}. */
public class A_order_CancelNoPay implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (OrderBook.user(request, store) == null) return OrderBook.relogin();
        JSONObject o = OrderBook.find(store, OrderBook.ORDERS, request.param("orderId", ""));
        if (o == null) return Reply.error(1, "订单不存在");
        if (o.optInt("order_state") != 6 || o.optInt("cancel_nopay") == 1) return Reply.error(1, "订单已支付或已取消");
        o.put("cancel_nopay", 1);
        o.put("close_time", OrderBook.now());
        OrderBook.save(store, OrderBook.ORDERS, o);
        return Reply.ok(new JSONObject().put("order_id", o.getInt("order_id")));
    }
}
