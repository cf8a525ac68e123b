// Part of the stub server (see server.StubServer): act=balance&op=operationBalance (top up or deduct a member's
// wallet behind the owner's password).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * storeid, memberid, tid (3 top-up, 4 deduction), psw (the logged-in account's password), money (negative for a
 * deduction), ps (remark), seller_name. The wallet may not go below 0. A record goes into "balance.syncdata" (id, mid,
 * sid, tid, money, type_name, ps, orderid, member_name, create_time, seller_name, ic_card, balance_sn) and the
 * member's balance changes; datas = the record with the new balance.
 */
public class A_balance_operationBalance implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String user = MemberBook.user(request, store);
        if (user == null) return MemberBook.relogin();
        if (store.checkPassword(user, request.param("psw", ""), false) == null) return Reply.error(1, "管理员密码错误");
        String mid = request.param("memberid", "");
        JSONObject m = MemberBook.storeMember(store, mid);
        if (m == null) return Reply.error(1, "会员不存在");
        double money = Double.parseDouble(request.param("money", "0"));
        double balance = Math.round((m.optDouble("balance", 0) + money) * 100) / 100.0;
        if (money == 0) return Reply.error(1, "金额不能为0");
        if (balance < 0) return Reply.error(1, "余额不足");
        MemberBook.saveStoreMember(store, m.put("balance", balance));
        int id = 1;
        for (JSONObject b : store.rows("balance.syncdata")) id = Math.max(id, b.optInt("id") + 1);
        JSONObject info = MemberBook.find(store, MemberBook.MEMBERS, "member_id", mid);
        int tid = Integer.parseInt(request.param("tid", money > 0 ? "3" : "4"));
        JSONObject record = new JSONObject().put("id", id).put("mid", Integer.parseInt(mid))
                .put("sid", Integer.parseInt(request.param("storeid", "1"))).put("tid", tid).put("money", money)
                .put("type_name", money > 0 ? "充值" : "扣除").put("ps", request.param("ps", "")).put("orderid", 0)
                .put("member_name", info == null ? "" : info.optString("member_name"))
                .put("create_time", String.valueOf(MemberBook.now())).put("seller_name", request.param("seller_name", user))
                .put("ic_card", "").put("balance_sn", "B" + id);
        store.upsert("balance.syncdata", "id", record);
        return Reply.ok(new JSONObject(record.toString()).put("balance", balance));
    }
}
