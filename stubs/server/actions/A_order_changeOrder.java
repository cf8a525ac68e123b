// Part of the stub server (see server.StubServer): act=order&op=changeOrder (edit an unpaid order).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * order_id of an unpaid order (state 6): receiver name/tel, address, totalprice, gou_type, reducemoney and the goods
 * (order_content, a JSON array) are replaced by what the app sends; datas {order_id}.
 */
public class A_order_changeOrder implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (OrderBook.user(request, store) == null) return OrderBook.relogin();
        JSONObject o = OrderBook.find(store, OrderBook.ORDERS, request.param("order_id", ""));
        if (o == null) return Reply.error(1, "订单不存在");
        if (o.optInt("order_state") != 6) return Reply.error(1, "只能修改未支付订单");
        for (String k : new String[] {"order_membername", "order_membertel", "address"}) {
            if (request.params.containsKey(k)) o.put(k, request.param(k, ""));
        }
        o.put("totalprice", Double.parseDouble(request.param("totalprice", String.valueOf(o.optDouble("totalprice", 0)))));
        o.put("reducemoney", Double.parseDouble(request.param("reducemoney", "0")));
        o.put("gou_type", Integer.parseInt(request.param("gou_type", "0")));
        if (request.params.containsKey("order_content")) {
            o.put("order_content", new JSONArray(request.param("order_content", "[]")));
        }
        OrderBook.save(store, OrderBook.ORDERS, o);
        return Reply.ok(new JSONObject().put("order_id", o.getInt("order_id")));
    }
}
