// Part of the stub server (see server.StubServer): act=order&op=cashierOrderStat (cashier statistics).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * The paid orders of the range (see OrderStats), only pay_type = type when type is not 0: datas.meta {payed_num,
 * order_amount, receive_amount, platform_coupons_money, online_actual_amount (pay_type 1/2: WeChat, Alipay),
 * offline_actual_amount (other pay types), no_order_refund_total_price (refunded)} and datas.list; a refunded
 * order's order_state is "10".
 */
public class A_order_cashierOrderStat implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (OrderBook.user(request, store) == null) return OrderBook.relogin();
        int type = Integer.parseInt(request.param("type", "0"));
        int payed = 0;
        double amount = 0, receive = 0, coupons = 0, online = 0, offline = 0, refundedTotal = 0;
        JSONArray list = new JSONArray();
        for (JSONObject o : OrderStats.paidOrders(request, store)) {
            int payType = o.optInt("pay_type");
            if (type != 0 && payType != type) continue;
            double total = o.optDouble("totalprice", 0), s = OrderStats.should(o), c = OrderStats.coupons(o);
            boolean refunded = OrderStats.refunded(o);
            list.put(new JSONObject().put("order_id", o.optString("order_id")).put("pay_type_name", o.optString("pay_name"))
                    .put("create_time_text", OrderStats.time(o)).put("member_name", o.optString("member_name"))
                    .put("member_nickname", o.optString("member_nickname", "")).put("order_amount", OrderStats.money(total))
                    .put("platform_coupons_money", OrderStats.money(c)).put("receive_amount", OrderStats.money(s))
                    .put("order_actual_amount", OrderStats.money(s - c)).put("order_state", refunded ? "10" : o.optString("order_state"))
                    .put("cash_charge_account", o.optString("cash_charge_account", "")));
            amount += total;
            coupons += c;
            if (refunded) {
                refundedTotal += total;
                continue;
            }
            payed++;
            receive += s;
            if (payType == 1 || payType == 2) online += s - c;
            else offline += s - c;
        }
        JSONObject meta = new JSONObject().put("payed_num", String.valueOf(payed)).put("order_amount", OrderStats.money(amount))
                .put("receive_amount", OrderStats.money(receive)).put("platform_coupons_money", OrderStats.money(coupons))
                .put("online_actual_amount", OrderStats.money(online)).put("offline_actual_amount", OrderStats.money(offline))
                .put("no_order_refund_total_price", OrderStats.money(refundedTotal));
        return Reply.ok(new JSONObject().put("meta", meta).put("list", list));
    }
}
