// Part of the stub server (see server.StubServer): act=ad_flow&op=sync (ad commission): the ad flows of table
// "ad_flow.sync" (AdFlowBook) changed after "version", as a sync page whose ditems are objects {"flow_id": …}.
package server.actions;

import org.json.JSONException;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

public class A_ad_flow_sync implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        return store.sync(AdFlowBook.FLOWS, request.version(), "flow_id");
    }
}
