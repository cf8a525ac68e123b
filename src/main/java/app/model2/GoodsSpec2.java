/*
 * Holds one goods specification read from JSON. It implements Serializable, so instances can go
 * through Java serialization.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsSpec2 implements Serializable {
	private static final long serialVersionUID = 1L;
	public String barcode = "";
	public String goodsNumber = "";
	public String name = "";
	/**
	 * price and storage stay at -1 when the JSON lacks them. marketPrice also stays at -1 and
	 * quantity at 0, because the constructor never reads them.
	 */
	public double price = -1.0;
	public int storage = -1;
	public int quantity = 0;
	public double marketPrice = -1.0;
	public double pv = 0;//积分
	public int salesBase = 0;//基础销量

	public GoodsSpec2() {

	}

	public GoodsSpec2(JSONObject json) {
		try {
			// spec_id is read and discarded, but a non-integer value still throws, and the fields
			// after it are then not read.
			if(json.isNull("spec_id")==false) json.getInt("spec_id");
			if(json.isNull("name")==false) this.name = json.getString("name");
			if(json.isNull("barcode")==false) this.barcode = json.getString("barcode");
			if(json.isNull("goods_number")==false) this.goodsNumber = json.getString("goods_number");
			if(json.isNull("price")==false) this.price = json.getDouble("price");
			if(json.isNull("storage")==false) this.storage = json.getInt("storage");
			if(json.isNull("pv")==false) this.pv = json.getDouble("pv");
			if(json.isNull("sales_base")==false) this.salesBase = json.getInt("sales_base");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
