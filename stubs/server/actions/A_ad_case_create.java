// Part of the stub server (see server.StubServer): act=ad_case&op=create (paid ads): keeps the sent "adbean"
// (picture, ad_desc, industry, my_industry, area, recharge = the top-up it asks for) as a new ad case of the session
// store in table "ad_case.getmyad", at the platform's rate, with nothing paid yet (balance 0, state -1 待充值) until a
// payment notice comes. Refused when the plan has no ad permission (put_ad) or a field is missing.
// datas {ad_id, time, state}.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_ad_case_create implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject plan = MarketBook.storeRecord(request, store);
        if (plan == null) {
            return Reply.error(103, "请重新登录");
        }
        if (plan.optInt("put_ad", 0) <= 0) {
            return Reply.error(1, "您当前版本暂未开通投放广告权限");
        }
        JSONObject bean = MarketBook.json(request, "adbean");
        String refused = AdPayBook.refuse(bean);
        if (refused != null) {
            return Reply.error(1, refused);
        }
        long now = MarketBook.now();
        JSONObject ad = new JSONObject();
        AdPayBook.copyEditable(bean, ad);
        ad.put("ad_id", MarketBook.nextId(store, A_ad_case_getmyad.ADS, "ad_id", 1)).put("store_id", plan.optInt("store_id"))
                .put("store_name", bean.optString("store_name", plan.optString("store_name")))
                .put("my_industry", bean.optString("my_industry", "")).put("commission", AdPayBook.rate(store).getDouble("commission"))
                .put("balance", 0).put("total_invest", 0).put("state", AdPayBook.UNPAID).put("remarks", "")
                .put("create_time", now).put("edit_time", now);
        store.upsert(A_ad_case_getmyad.ADS, "ad_id", ad);
        return Reply.ok(new JSONObject().put("ad_id", ad.get("ad_id")).put("time", now).put("state", AdPayBook.UNPAID));
    }
}
