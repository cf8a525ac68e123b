// Part of the stub server (see server.StubServer): the shared body of the stocktake actions (A_Erp, A_AntiFake, …),
// which hand each request on to server.StocktakeActions.
package server.actions;

import org.json.JSONException;

import server.Action;
import server.Reply;
import server.Request;
import server.StocktakeActions;
import server.Store;

public abstract class StocktakeActionBase implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        return StocktakeActions.reply(request, store);
    }
}
