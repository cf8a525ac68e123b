// Part of the stub server that stands in for the app's HTTP server (see server.StubServer).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * act=login: checks username/password (md5 when is_md5=1) against the seeded accounts and answers
 * with the account's data, a new session "key" and its store(s); a wrong password or unknown
 * user is refused with result 10 and the message. act=login&op=getstore answers the store list
 * of the account the request's key belongs to (or the store_id asked for).
 */
public class A_login implements Action {

    public static final int REFUSED = 10;
    public static final String REFUSED_MESSAGE = "用户名或密码错误";

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if ("getstore".equals(request.op)) {
            return getStore(request, store);
        }
        return login(request, store);
    }

    /** Login (also used by act=spalshlogin&op=index). */
    static Reply login(Request request, Store store) throws JSONException {
        String username = request.param("username", "");
        JSONObject account = store.checkPassword(username, request.param("password", ""),
                "1".equals(request.param("is_md5", "0")));
        if (account == null) {
            return Reply.error(REFUSED, REFUSED_MESSAGE);
        }
        JSONObject datas = new JSONObject(account.getJSONObject("user").toString());
        JSONObject storeInfo = account.getJSONObject("store");
        datas.put("store_id", storeInfo.getInt("store_id"));
        datas.put("key", store.openSession(username));
        datas.put("store", new JSONArray().put(storeInfo));
        return Reply.ok(datas);
    }

    private static Reply getStore(Request request, Store store) throws JSONException {
        String user = store.sessionUser(request.param("key", ""));
        JSONObject account = store.account(user);
        if (account == null) {
            return Reply.error(REFUSED, "请重新登录");
        }
        return Reply.ok(new JSONArray().put(account.getJSONObject("store")));
    }
}
