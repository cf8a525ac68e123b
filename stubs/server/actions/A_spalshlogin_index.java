// Part of the stub server that stands in for the app's HTTP server (see server.StubServer).
package server.actions;

import org.json.JSONException;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/**
 * act=spalshlogin&op=index: the start-up auto-login with the saved account; answers like act=login,
 * except that a saved account that no longer logs in (password changed, account gone) is answered
 * with 103, the code on which SplashActivity opens the login screen.
 */
public class A_spalshlogin_index implements Action {

    public static final int LOGIN_AGAIN = 103;

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        Reply reply = A_login.login(request, store);
        if (reply.json.optInt("result") == A_login.REFUSED) {
            return Reply.error(LOGIN_AGAIN, "登录信息已失效，请重新登录");
        }
        return reply;
    }
}
