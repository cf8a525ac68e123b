// Part of the stub server (see server.StubServer): shared state of the business-extension card actions:
// the store's cards live in table "business_exp.sync" (id, name, detail, img, auto_reply, state 1 on / 0 off, sort).
package server.actions;

import org.json.JSONException;
import org.json.JSONObject;

final class BusinessBook {

    static final String CARDS = "business_exp.sync";

    private BusinessBook() {
    }

    /** datas of create/change/change_state: the card's id and the time of the change. */
    static JSONObject idAndTime(JSONObject card) throws JSONException {
        return new JSONObject().put("id", card.opt("id")).put("time", card.optLong("edit_time"));
    }
}
