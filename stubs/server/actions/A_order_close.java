// Part of the stub server (see server.StubServer): act=order&op=close (close or refund an order).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * orderId → state 3 with close_reason and close_time now. A close by the owner (adminpassword sent: refunds of
 * shipped, courier and scan orders) needs the logged-in account's password. A paid order's refund goes through at
 * once (pay_isfinish stays 1 = refund done; -1 would be a failed refund). datas {order_id, close_reason, ordertime,
 * pay_isfinish, pay_type}.
 */
public class A_order_close implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String user = OrderBook.user(request, store);
        if (user == null) return OrderBook.relogin();
        JSONObject o = OrderBook.find(store, OrderBook.ORDERS, request.param("orderId", ""));
        if (o == null) return Reply.error(1, "订单不存在");
        int state = o.optInt("order_state");
        if (state == 3 || state == 4 || state == 5) return Reply.error(1, "订单已关闭");
        if (request.params.containsKey("adminpassword")) {
            if (store.checkPassword(user, request.param("adminpassword", ""), false) == null) {
                return Reply.error(1, "管理员密码错误");
            }
        }
        int now = OrderBook.now();
        o.put("order_state", 3);
        o.put("close_reason", request.param("close_reason", ""));
        o.put("close_time", now);
        OrderBook.save(store, OrderBook.ORDERS, o);
        return Reply.ok(new JSONObject().put("order_id", o.getInt("order_id")).put("close_reason", o.getString("close_reason"))
                .put("ordertime", now).put("pay_isfinish", o.optInt("pay_isfinish")).put("pay_type", o.optInt("pay_type")));
    }
}
