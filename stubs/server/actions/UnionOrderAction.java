// Part of the stub server (see server.StubServer): the union (alliance) order actions.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * act=unionorder&op=accept|ship|cancel|delete with id = the union order's id. accept: state 0 → 1 (jiedan_time),
 * ship: 1 → 2 (delivery_time), cancel: an order not yet shipped → 3 with cancel_reason, cancel_time and the
 * restore flag (1 = the goods go back on sale), delete: a finished or cancelled one is removed. order_state and
 * unionorder_state move together. datas = the order record as it now stands.
 */
abstract class UnionOrderAction implements Action {

    abstract Reply change(Request request, Store store, JSONObject order) throws JSONException;

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (OrderBook.user(request, store) == null) return OrderBook.relogin();
        JSONObject o = OrderBook.find(store, OrderBook.UNION, request.param("id", ""));
        if (o == null) return Reply.error(1, "订单不存在");
        return change(request, store, o);
    }

    static Reply move(Store store, JSONObject o, int from, int to, String timeField) throws JSONException {
        if (o.optInt("unionorder_state") != from || o.optInt("order_state") == 6) return Reply.error(1, "订单状态已改变，请刷新");
        o.put("unionorder_state", to);
        o.put("order_state", to);
        o.put(timeField, OrderBook.now());
        OrderBook.save(store, OrderBook.UNION, o);
        return Reply.ok(o);
    }
}
