/*
 * Parses one supplier–agent link from a JSON object: the ids, owners, names, addresses and labels
 * of both sides, plus discount, ratio and state. Each key is read only when present and not null.
 * Any exception, not only JSONException, is caught and printed, leaving the remaining fields at
 * their defaults. With no no-argument constructor, instances are made only from JSON.
 */
package app.model2;

import org.json.JSONObject;

public class SupplierAgentInfo {

	/**
	 * supplierSid and agentSid stay -1 when their key is missing or null.
	 */
	public int supplierSid = -1;
	public String supplierOwner = "";
	public String supplierName = "";

	public int agentSid = -1;
	public String agentOwner = "";
	public String agentName = "";

	/**
	 * discount is read as a double, so a fractional value such as 8.5 is kept; ratio and state are
	 * ints with defaults 10 and 1.
	 */
	public double discount = 10;
	public int ratio = 10;
	public int state = 1;

	public String supplierAddress = "";
	public String agentAddress = "";

	public String supplierLabel = "";
	public String agentLabel = "";

	public SupplierAgentInfo(JSONObject object) {
		try {

			if (!object.isNull("supplier_sid")) {
				this.supplierSid = object.getInt("supplier_sid");
			}
			if (!object.isNull("supplier_owner")) {
				this.supplierOwner = object.getString("supplier_owner");
			}
			if (!object.isNull("supplier_name")) {
				this.supplierName = object.getString("supplier_name");
			}
			if (!object.isNull("agent_sid")) {
				this.agentSid = object.getInt("agent_sid");
			}
			if (!object.isNull("agent_owner")) {
				this.agentOwner = object.getString("agent_owner");
			}
			if (!object.isNull("agent_name")) {
				this.agentName = object.getString("agent_name");
			}
			if (!object.isNull("discount")) {
				this.discount = object.getDouble("discount");
			}
			if (!object.isNull("ratio")) {
				this.ratio = object.getInt("ratio");
			}

			if (!object.isNull("state")) {
				this.state = object.getInt("state");
			}

			// Read but not stored
			if (!object.isNull("create_time")) {
				// A non-numeric create_time still throws here, and the address and label keys
				// after it are then skipped.
				object.getInt("create_time");
			}
			if (!object.isNull("supplier_address")) {
				this.supplierAddress = object.getString("supplier_address");
			}

			if (!object.isNull("agent_address")) {
				this.agentAddress = object.getString("agent_address");
			}

			if (!object.isNull("supplier_label")) {
				this.supplierLabel = object.getString("supplier_label");
			}

			if (!object.isNull("agent_label")) {
				this.agentLabel = object.getString("agent_label");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
