// Part of the stub server (see server.StubServer): act=income&op=alipay (renew the plan by Alipay): keeps the
// order (out_trade_no, total_fee, newgrade, recharge_time) unpaid in table "income.payorders" and answers the pay
// string the Alipay SDK takes (pay_info_type 2). The amount must be the plan's price for the years asked. Nothing is
// paid here: only a payment notice would mark the order paid, and none comes, so the plan stays as it is.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_income_alipay implements Action {

    static final String ORDERS = "income.payorders";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject plan = MarketBook.storeRecord(request, store);
        if (plan == null) {
            return Reply.error(103, "请重新登录");
        }
        String tradeNo = request.param("out_trade_no", "");
        int years = Integer.parseInt(request.param("recharge_time", "1"));
        double fee;
        try {
            fee = Double.parseDouble(request.param("total_fee", ""));
        } catch (NumberFormatException e) {
            return Reply.error(1, "金额错误");
        }
        double due = A_store_get_grade.price(plan.optInt("store_grade", 1), years);
        if (tradeNo.isEmpty() || due <= 0 || Math.abs(fee - due) > 0.001) {
            return Reply.error(1, "订单金额与套餐价格不符");
        }
        JSONObject order = new JSONObject().put("out_trade_no", tradeNo).put("total_fee", fee)
                .put("newgrade", request.param("newgrade", "")).put("recharge_time", years)
                .put("store_id", plan.optInt("store_id")).put("pay_type", request.op).put("paid", 0)
                .put("create_time", MarketBook.now());
        store.upsert(ORDERS, "out_trade_no", order);
        String payInfo = "partner=\"stub\"&out_trade_no=\"" + tradeNo + "\"&subject=\"" + request.param("product_name", "")
                + "\"&total_fee=\"" + request.param("total_fee", "") + "\"";
        return Reply.ok(new JSONObject().put("pay_info_type", "2").put("payInfo", payInfo));
    }
}
