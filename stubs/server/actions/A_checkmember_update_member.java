// Part of the stub server that stands in for the app's HTTP server (see server.StubServer).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * act=checkmember&op=update_member: sets the account's new login password (sent as md5 with
 * is_md5=1). Allowed right after a verified forgot-password code (login&op=tel_forgetps) or with a
 * session key of that account; answers datas "true".
 */
public class A_checkmember_update_member implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        String username = request.param("username", "").trim();
        JSONObject account = store.account(username);
        if (account == null) {
            return Reply.error(1, "账号不存在");
        }
        String password = request.param("password", "");
        if (password.isEmpty()) {
            return Reply.error(1, "密码不能为空");
        }
        synchronized (store) {
            boolean allowed = account.optBoolean("reset_allowed")
                    || username.equals(store.sessionUser(request.param("key", "")));
            if (!allowed) {
                return Reply.error(1, "请先验证手机号码");
            }
            account.remove("reset_allowed");
            if ("1".equals(request.param("is_md5", "0"))) {
                account.put("password_md5", password.toLowerCase());
            } else {
                account.remove("password_md5");
                account.put("password", password);
            }
        }
        return Reply.ok("true");
    }
}
