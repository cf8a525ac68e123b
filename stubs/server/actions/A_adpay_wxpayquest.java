// Part of the stub server (see server.StubServer): act=adpay&op=wxpayquest: the state of the ad top-up order
// out_trade_no (table "adpay.payorders"). Unpaid is refused with -42 (the app asks again for a while); a paid one answers
// the ad {ad_id, state, balance, total_invest}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_adpay_wxpayquest implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject order = MarketBook.find(store, AdPayBook.ORDERS, "out_trade_no", request.param("out_trade_no", ""));
        if (order == null) {
            return Reply.error(1, "订单不存在");
        }
        if (order.optInt("paid") != 1) {
            return Reply.error(-42, "订单未支付");
        }
        JSONObject ad = AdPayBook.myAd(request, store, order.optString("ad_id"));
        if (ad == null) {
            return Reply.error(1, "广告不存在");
        }
        return Reply.ok(new JSONObject().put("ad_id", ad.get("ad_id")).put("state", ad.optInt("state"))
                .put("balance", ad.optDouble("balance", 0)).put("total_invest", ad.optDouble("total_invest", 0)));
    }
}
