// Part of the stub server (see server.StubServer): act=order&op=deliverynew (ship an accepted order).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * orderId of an order in state 1 is shipped: plainly (state 2), with waybill_num (kept, state 2), or handed to a
 * courier team (courier_team_id, with pickup_id the courier store: state 7, is_courier 1, courier_state 1).
 * datas {order_id, ordertime, changestate, is_courier}.
 */
public class A_order_deliverynew implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (OrderBook.user(request, store) == null) return OrderBook.relogin();
        JSONObject o = OrderBook.find(store, OrderBook.ORDERS, request.param("orderId", ""));
        if (o == null) return Reply.error(1, "订单不存在");
        if (o.optInt("order_state") != 1) return Reply.error(1, "订单未接单或已发货");
        int now = OrderBook.now();
        String team = request.param("courier_team_id", "");
        boolean courier = !team.isEmpty();
        o.put("order_state", courier ? 7 : 2);
        o.put("delivery_time", now);
        o.put("is_courier", courier ? 1 : 0);
        o.put("courier_state", courier ? "1" : "0");
        if (courier) {
            o.put("courier_team_id", team);
            o.put("pickup_id", request.param("pickup_id", ""));
        }
        if (request.params.containsKey("waybill_num")) o.put("waybill_num", request.param("waybill_num", ""));
        OrderBook.save(store, OrderBook.ORDERS, o);
        return Reply.ok(new JSONObject().put("order_id", o.getInt("order_id")).put("ordertime", now)
                .put("changestate", o.getInt("order_state")).put("is_courier", String.valueOf(o.getInt("is_courier"))));
    }
}
