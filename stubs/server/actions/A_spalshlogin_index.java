// Part of the stub server that stands in for the app's HTTP server (see server.StubServer).
package server.actions;

import org.json.JSONException;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** act=spalshlogin&op=index: the start-up auto-login with the saved account; answers like act=login. */
public class A_spalshlogin_index implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        return A_login.login(request, store);
    }
}
