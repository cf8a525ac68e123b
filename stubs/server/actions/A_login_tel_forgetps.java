// Part of the stub server that stands in for the app's HTTP server (see server.StubServer).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * act=login&op=tel_forgetps (forgot password, step 2): username + tel + the SMS code sent by
 * sms_verification&op=change_mm. datas is "true" when all three match (the account may then set a
 * new password with checkmember&op=update_member once), else "false".
 */
public class A_login_tel_forgetps implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject account = store.account(request.param("username", "").trim());
        if (account == null) {
            return Reply.error(1, "账号不存在");
        }
        synchronized (store) {
            String code = account.optString("sms_code");
            boolean ok = !code.isEmpty()
                    && code.equals(request.param("code", "").trim())
                    && account.getJSONObject("user").optString("member_tel").equals(request.param("tel", "").trim());
            if (ok) {
                account.remove("sms_code");
                account.put("reset_allowed", true);
            }
            return Reply.ok(ok ? "true" : "false");
        }
    }
}
