// Part of the stub server that stands in for the app's HTTP server (see server.StubServer).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * act=sms_verification&op=change_mm (forgot password, step 1): username + tel. When the phone is the
 * account's member_tel, a new 6-digit code is "sent": kept on the account as "sms_code" (tests read
 * it there) and printed, since there is no SMS gateway. Otherwise the request is refused.
 */
public class A_sms_verification_change_mm implements Action {

    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        JSONObject account = store.account(request.param("username", "").trim());
        if (account == null) {
            return Reply.error(1, "账号不存在");
        }
        String tel = account.getJSONObject("user").optString("member_tel");
        if (tel.isEmpty() || !tel.equals(request.param("tel", "").trim())) {
            return Reply.error(1, "手机号码与账号不符");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        synchronized (store) {
            account.put("sms_code", code);
            account.remove("reset_allowed");
        }
        System.out.println("stub server: SMS to " + tel + ": 验证码 " + code);
        return Reply.ok("");
    }
}
