// Part of the stub server (see server.StubServer): act=seller&op=get_mallseller (商城服务): the staff of the
// mall (shopping channel) channel_id that serve its stores, as datas [ {seller_id, seller_name, member_id, member_name,
// member_nickname, member_avatar, seller_role, isserver, description} ] from table "seller.get_mallseller" (each record
// names its mall in channel_id). Only a store of that mall (channel_id, or union_channel_id) is answered.
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_seller_get_mallseller implements Action {

    static final String MALL_SELLERS = "seller.get_mallseller";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject plan = MarketBook.storeRecord(request, store);
        if (plan == null) {
            return Reply.error(103, "请重新登录");
        }
        String mall = request.param("channel_id", "").trim();
        boolean member = mall.equals(plan.optString("union_channel_id"))
                || (plan.optInt("channel_type") == 2 && mall.equals(plan.optString("channel_id")));
        if (mall.isEmpty() || mall.equals("0") || !member) {
            return Reply.error(1, "不是该商城的商家");
        }
        JSONArray list = new JSONArray();
        for (JSONObject s : store.rows(MALL_SELLERS)) {
            if (s.optString("channel_id").equals(mall)) list.put(s);
        }
        return Reply.ok(list);
    }
}
