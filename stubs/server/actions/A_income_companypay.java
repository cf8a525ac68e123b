// Part of the stub server (see server.StubServer): act=income&op=companypay (withdraw): the store's income
// still to withdraw (mtype 1; trades in state 0) is sent to its bound WeChat account: those trades become "being
// withdrawn" (state 1, income_time now). Refused without a bound account or under 1 yuan (100 cents);
// datas {unputmoney, puttingmoney}. cash_kind 2 (ad commission) is AdFlowBook.withdraw, cash_kind 1 (refund of a
// deleted ad's balance) AdPayBook.refund.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_income_companypay implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject s = MarketBook.storeRecord(request, store);
        if (s == null) {
            return Reply.error(103, "请重新登录");
        }
        if ("2".equals(request.param("cash_kind", ""))) {
            return AdFlowBook.withdraw(s, store);
        }
        if ("1".equals(request.param("cash_kind", ""))) {
            return AdPayBook.refund(request, s, store);
        }
        if (!"1".equals(request.param("mtype", ""))) {
            return Reply.error(1, "暂无可提现的佣金");
        }
        if (s.optInt("wx_bind", 0) != 1) {
            return Reply.error(1, "请先绑定微信");
        }
        int id = s.optInt("store_id");
        if (IncomeBook.sum(store, id, 0) < 100) {
            return Reply.error(1, "提现金额必须不少于1元");
        }
        long now = MarketBook.now();
        for (JSONObject t : store.rows(IncomeBook.TRADES)) {
            if (t.optInt("store_id", id) == id && t.optInt("income_state") == 0) {
                store.upsert(IncomeBook.TRADES, "id", new JSONObject(t.toString()).put("income_state", 1).put("income_time", now));
            }
        }
        return Reply.ok(new JSONObject().put("unputmoney", IncomeBook.sum(store, id, 0)).put("puttingmoney", IncomeBook.sum(store, id, 1)));
    }
}
