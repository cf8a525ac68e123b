// Part of the stub server (see server.StubServer): shared rules of the supplier/agent actions. A relation of
// table "supplier_agent.sync" joins a supplier store (supplier_sid) and the store that sells its goods as its agent
// (agent_sid); its state is the one the app's lists show: 1 = applied (waiting for the supplier), 2 = open, 3 = switched
// off by the agent, 4 = refused by the supplier, 5 = cooperation ended (4 and 5 are no longer listed).
package server.actions;

import org.json.JSONObject;

import server.Request;
import server.Store;

final class AgentBook {

    static final int APPLIED = 1, OPEN = 2, OFF = 3, REFUSED = 4, ENDED = 5;

    private AgentBook() {
    }

    /** The relation between supplier and agent that has not ended (state 1–3), or null. */
    static JSONObject live(Store store, int supplierSid, int agentSid) {
        for (JSONObject r : store.rows(A_supplier_agent_apply.RELATIONS)) {
            if (r.optInt("supplier_sid") == supplierSid && r.optInt("agent_sid") == agentSid && !ended(r)) return r;
        }
        return null;
    }

    static boolean ended(JSONObject r) {
        return r.optInt("state") == REFUSED || r.optInt("state") == ENDED;
    }

    /** An int parameter, or -1 when absent or not a number. */
    static int intParam(Request request, String name) {
        try {
            return Integer.parseInt(request.param(name, "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The discount parameter (a price factor, 0 < d <= 10, as in 8.5 = 85 %), or NaN when it is none. */
    static double discount(Request request) {
        try {
            double d = Double.parseDouble(request.param("discount", "").trim());
            return d > 0 && d <= 10 ? d : Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
