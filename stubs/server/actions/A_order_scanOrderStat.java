// Part of the stub server (see server.StubServer): act=order&op=scanOrderStat (scan-order statistics).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * The paid orders of the range (see OrderStats): datas.sum {useful_order (not refunded), allmoney, should_money,
 * platform_coupons_exmoney, paymoney (of the orders not refunded)} and datas.list, one row per order.
 */
public class A_order_scanOrderStat implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (OrderBook.user(request, store) == null) return OrderBook.relogin();
        int useful = 0;
        double all = 0, should = 0, coupons = 0, paid = 0;
        JSONArray list = new JSONArray();
        for (JSONObject o : OrderStats.paidOrders(request, store)) {
            double s = OrderStats.should(o), c = OrderStats.coupons(o);
            boolean refunded = OrderStats.refunded(o);
            list.put(new JSONObject().put("id", o.optString("order_id")).put("pay_name", o.optString("pay_name"))
                    .put("create_time_text", OrderStats.time(o)).put("member_name", o.optString("member_name"))
                    .put("member_nickname", o.optString("member_nickname", "")).put("allmoney", OrderStats.money(o.optDouble("totalprice", 0)))
                    .put("platform_coupons_exmoney", OrderStats.money(c)).put("should_money", OrderStats.money(s))
                    .put("paymoney", OrderStats.money(s - c)).put("refund_status", refunded ? "1" : "0"));
            all += o.optDouble("totalprice", 0);
            should += s;
            coupons += c;
            if (!refunded) {
                useful++;
                paid += s - c;
            }
        }
        JSONObject sum = new JSONObject().put("useful_order", String.valueOf(useful)).put("allmoney", OrderStats.money(all))
                .put("should_money", OrderStats.money(should)).put("platform_coupons_exmoney", OrderStats.money(coupons))
                .put("paymoney", OrderStats.money(paid));
        return Reply.ok(new JSONObject().put("sum", sum).put("list", list));
    }
}
