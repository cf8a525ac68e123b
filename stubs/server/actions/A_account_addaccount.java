// Part of the stub server (see server.StubServer): act=account&op=addaccount ("我也要开店"): the application
// for a new store sent as JSON in "content" (account_storename, account_storeaddress, account_membername,
// account_membertel, account_memberemail, account_zhucehao, …) is kept for review in table "account.addaccount"
// (state 0 = waiting). A second application with the same mobile number while one waits is refused.
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_account_addaccount implements Action {

    static final String APPLICATIONS = "account.addaccount";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject sent = MarketBook.json(request, "content");
        for (String k : new String[] {"account_storename", "account_storeaddress", "account_membername", "account_membertel",
                "account_memberemail", "account_zhucehao"}) {
            if (sent.optString(k).trim().isEmpty()) return Reply.error(1, "申请资料不完整");
        }
        for (JSONObject a : store.rows(APPLICATIONS)) {
            if (a.optString("account_membertel").equals(sent.optString("account_membertel")) && a.optInt("state") == 0) {
                return Reply.error(1, "该手机号已提交过申请，请等待审核");
            }
        }
        JSONObject application = MarketBook.merge(new JSONObject(), sent);
        application.put("id", MarketBook.nextId(store, APPLICATIONS, "id", 1)).put("state", 0).put("create_time", MarketBook.now());
        store.upsert(APPLICATIONS, "id", application);
        return Reply.ok("true");
    }
}
