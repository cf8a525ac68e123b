/*
 * Parses one depot stock entry from JSON, including its batch_list array as StockBatch objects.
 * Text keys are read in sequence under one JSONException handler. depot_id, init_stock and
 * goods_price each sit in their own try block whose exception is dropped, so a bad numeric value
 * only leaves that field at 0 and parsing goes on. min_stock and max_stock are kept as strings.
 */
package app.model2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarehouseStock implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id = 0;

	public String locationId = "";
	
	public String remark = "";

	public int depotId = 0;

	public double initStock = 0;

	public double goodsPrice = 0;

	public String depotName = "";
	
	public String pickupName = "";
	
	/**
	 * minStock and maxStock are the empty string when their key is missing or null.
	 */
	public String minStock = "";
	public String maxStock = "";
	

	/**
	 * The constructor appends to this list rather than replacing it; it stays empty when
	 * batch_list is absent or null.
	 */
	public List<StockBatch> batchList = new ArrayList<StockBatch>();

	public WarehouseStock() {

	}

	public WarehouseStock(JSONObject object) {
		try {
			if (!object.isNull("id")) {
				this.id = object.getInt("id");
			}
			// Read but not stored
			if (!object.isNull("location")) {
				object.getString("location");
			}
			
			if (!object.isNull("location_id")) {
				this.locationId = object.getString("location_id");
			}
			if (!object.isNull("remark")) {
				this.remark = object.getString("remark");
			}

			if (!object.isNull("depot_name")) {
				this.depotName = object.getString("depot_name");
			}
			if (!object.isNull("pickup_name")) {
				this.pickupName = object.getString("pickup_name");
			}

			// Exceptions here are swallowed without printing, unlike those reaching the outer
			// handler.
			try {
				if (!object.isNull("depot_id")) {
					this.depotId = object.getInt("depot_id");
				}
			} catch (Exception e) {

			}

			try {
				if (!object.isNull("init_stock")) {
					this.initStock = object.getDouble("init_stock");
				}
			} catch (Exception e) {

			}

			try {
				if (!object.isNull("goods_price")) {
					this.goodsPrice = object.getDouble("goods_price");
				}
			} catch (Exception e) {

			}
			
			if (!object.isNull("min_stock")) {
				this.minStock = object.getString("min_stock");
			}
			
			if (!object.isNull("max_stock")) {
				this.maxStock = object.getString("max_stock");
			}
			
			

			if (!object.isNull("batch_list")) {

				JSONArray jsonArray = object.getJSONArray("batch_list");

				// An element that is not an object throws JSONException to the outer handler, so
				// batchList keeps only the batches added before it.
				for (int i = 0; i < jsonArray.length(); i++) {

					batchList.add(new StockBatch(jsonArray.getJSONObject(i)));

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
