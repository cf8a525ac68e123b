// Part of the stub server (see server.StubServer): act=credits&op=addcredits (reward or deduct a member's points behind
// the owner's password).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * content = JSON {mid, tid (2 reward, 1 deduct), score (negative for a deduction), give_reason, password}. The
 * password must be the logged-in account's; the points may not go below 0. A record goes into "credits.syncdata"
 * (credits_id, mid, tid, score, give_reason, credits_name = the reason sent, or with none 积分奖励 / 积分扣除 as
 * the app's menu names them, create_time, member_name) and the member's sum_score changes;
 * datas = the record with the new sum_score.
 */
public class A_credits_addcredits implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String user = MemberBook.user(request, store);
        if (user == null) return MemberBook.relogin();
        JSONObject sent = new JSONObject(request.param("content", "{}"));
        if (store.checkPassword(user, sent.optString("password"), false) == null) {
            return Reply.error(1, "管理员密码错误");
        }
        JSONObject m = MemberBook.storeMember(store, sent.optString("mid"));
        if (m == null) return Reply.error(1, "会员不存在");
        int score = sent.optInt("score");
        int sum = m.optInt("sum_score") + score;
        if (sum < 0) return Reply.error(1, "积分不足");
        MemberBook.saveStoreMember(store, m.put("sum_score", sum));
        int id = 1;
        for (JSONObject c : store.rows("credits.syncdata")) id = Math.max(id, c.optInt("credits_id") + 1);
        JSONObject info = MemberBook.find(store, MemberBook.MEMBERS, "member_id", sent.optString("mid"));
        JSONObject record = new JSONObject().put("credits_id", id).put("mid", sent.optInt("mid"))
                .put("tid", sent.optInt("tid")).put("score", score).put("give_reason", sent.optString("give_reason"))
                .put("credits_name", sent.optString("give_reason").isEmpty() ? (sent.optInt("tid") == 2 ? "积分奖励" : "积分扣除")
                        : sent.optString("give_reason"))
                .put("create_time", MemberBook.now()).put("member_name", info == null ? "" : info.optString("member_name"));
        store.upsert("credits.syncdata", "credits_id", record);
        return Reply.ok(new JSONObject(record.toString()).put("sum_score", sum));
    }
}
