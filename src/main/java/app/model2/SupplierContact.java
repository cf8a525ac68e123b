/*
 * Builds a supplier contact from JSON, copying each present, non-null key and stopping at the
 * first wrongly typed value, whose JSONException is printed.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SupplierContact implements Serializable {

	private static final long serialVersionUID = 1L;

	public int supplierId = -1;

	public String supplierName = "";

	public String linkName = "";

	public String linkTel = "";

	/**
	 * Not filled from JSON; stays false unless other code sets it.
	 */
	public boolean selected = false;

	/**
	 * Kept as the raw int from is_default, and 0 when that key is absent.
	 */
	public int isDefault = 0;

	public SupplierContact() {

	}

	public SupplierContact(JSONObject object) {
		try {
			if (!object.isNull("supplier_id")) {
				this.supplierId = object.getInt("supplier_id");
			}
			if (!object.isNull("supplier_name")) {
				this.supplierName = object.getString("supplier_name");
			}
			if (!object.isNull("link_name")) {
				this.linkName = object.getString("link_name");
			}
			if (!object.isNull("link_tel")) {
				this.linkTel = object.getString("link_tel");
			}
			if (!object.isNull("is_default")) {
				this.isDefault = object.getInt("is_default");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
