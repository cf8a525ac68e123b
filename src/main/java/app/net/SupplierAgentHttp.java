package app.net;

import android.content.Context;
import android.os.Handler;

/**
 * Supplier/agent links between stores: the store's suppliers and agents, looking a supplier up by
 * code, applying to be its agent, accepting an agent (with its price discount), changing a link's
 * state, the agent's discount and profit ratio.
 */
public class SupplierAgentHttp extends ForwardingClient {

    public SupplierAgentHttp(Context context, Handler handler, int what) {
        super(context, handler, what);
    }

    public void syncAgent() {
        send("act=supplier_agent&op=sync");
    }

    public void getStoreInfo(String supplierCode) {
        send("act=supplier_agent&op=getstore", "store_code", supplierCode);
    }

    public void applyAgent(String supplierCode) {
        send("act=supplier_agent&op=apply", "store_code", supplierCode);
    }

    public void accept(String discount, String agentSid) {
        send("act=supplier_agent&op=accept", "discount", discount, "agent_sid", agentSid);
    }

    /** role "agent" or "supplier": this store's side of the link, storeSid the other side; state the link's new state. */
    public void changeState(String role, String storeSid, String state) {
        send("act=supplier_agent&op=change_state", "role", role, "sid", storeSid, "state", state);
    }

    public void changeDiscount(String discount, String agentSid) {
        send("act=supplier_agent&op=change_discount", "discount", discount, "agent_sid", agentSid);
    }

    public void setAgentRatio(String ratio, String supplierSid) {
        send("act=supplier_agent&op=set_ratio", "ratio", ratio, "supplier_sid", supplierSid);
    }
}
