// Part of the stub server (see server.StubServer): shared state of the ad-commission actions: the ad
// flows (visits brought to other stores' ads) in table "ad_flow.sync" (flow_id, flow_store_id = the store earning,
// ad_id, ad_store_id, ad_store_name, commission in yuan, state as AdFlowAdapter shows it: 1 = earned (已结算) / 2 = invalid
// (无效) / 4 = withdrawn (已提现: the commission screen answers a withdrawal with 提现成功, paid out, not pending), time),
// the store's ad-point settings in table "ad_case.getadpoint" (store_id, my_industry, industry, hengfu_place,
// zhuanqu_place, show_near, state, remarks).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Reply;
import server.Store;

final class AdFlowBook {

    static final String FLOWS = "ad_flow.sync";
    static final String POINTS = "ad_case.getadpoint";

    private AdFlowBook() {
    }

    /** Withdraws the store's earned commission (act=income&op=companypay&cash_kind=2): its earned flows become withdrawn. */
    static Reply withdraw(JSONObject storeRecord, Store store) throws JSONException {
        int id = storeRecord.optInt("store_id");
        JSONObject point = MarketBook.find(store, POINTS, "store_id", String.valueOf(id));
        if (point != null && "2".equals(point.optString("state"))) {
            return Reply.error(1, "佣金被冻结");
        }
        if (storeRecord.optInt("wx_bind", 0) != 1) {
            return Reply.error(1, "您暂未绑定微信账号");
        }
        double total = 0;
        for (JSONObject f : store.rows(FLOWS)) {
            if (f.optInt("flow_store_id") == id && f.optInt("state") == 1) total += f.optDouble("commission", 0);
        }
        if (total < 1) {
            return Reply.error(1, "提现金额必须不少于1元");
        }
        for (JSONObject f : store.rows(FLOWS)) {
            if (f.optInt("flow_store_id") == id && f.optInt("state") == 1) {
                store.upsert(FLOWS, "flow_id", new JSONObject(f.toString()).put("state", 4));
            }
        }
        return Reply.ok(new JSONObject().put("puttingmoney", total));
    }
}
