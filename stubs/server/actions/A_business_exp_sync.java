// Part of the stub server (see server.StubServer): act=business_exp&op=sync: the cards of table
// "business_exp.sync" changed after "version", as a sync page whose ditems are objects {"id": …} (the shape the app reads).
package server.actions;

import org.json.JSONException;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_business_exp_sync implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        return store.sync(BusinessBook.CARDS, request.version(), "id");
    }
}
