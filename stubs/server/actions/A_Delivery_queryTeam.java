// Part of the stub server (see server.StubServer): act=Delivery&op=queryTeam (the store's courier teams).
package server.actions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Action;
import server.Reply;
import server.Request;
import server.Store;

/** datas {list: [{id, name}]} from the seed table "Delivery.queryTeam". (Pickup&op=queryPickup is the list table itself.) */
public class A_Delivery_queryTeam implements Action {

    @Override
    public Reply handle(Request request, Store store) throws JSONException {
        if (OrderBook.user(request, store) == null) return OrderBook.relogin();
        JSONArray list = new JSONArray();
        for (JSONObject t : store.rows("Delivery.queryTeam")) list.put(t);
        return Reply.ok(new JSONObject().put("list", list));
    }
}
