// Part of the stub server (see server.StubServer): act=income&op=wxpayquest: the state of the plan-renewal
// order out_trade_no (table "income.payorders"). Unpaid is refused with -42 (the app asks again for a while); a paid
// one would answer the store's plan.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_income_wxpayquest implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject order = MarketBook.find(store, A_income_alipay.ORDERS, "out_trade_no", request.param("out_trade_no", ""));
        if (order == null) {
            return Reply.error(1, "订单不存在");
        }
        if (order.optInt("paid") != 1) {
            return Reply.error(-42, "订单未支付");
        }
        return Reply.ok(MarketBook.storeRecord(request, store));
    }
}
