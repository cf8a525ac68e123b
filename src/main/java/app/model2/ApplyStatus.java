/*
 * Holds an application's progress parsed from one JSON object: state and apply are copied when
 * present, and the same object is also passed whole to StoreInfo for detail.
 */
package app.model2;

import org.json.JSONObject;

/**
 * 申领进度，包括申领信息
 */
public class ApplyStatus {

	public int state = 0;

	public int apply = 0;
	
	public StoreInfo detail;

	public ApplyStatus() {

	}

	public ApplyStatus(JSONObject object) {
		try {
			if (!object.isNull("state")) {
				this.state = object.getInt("state");
			}

			if (!object.isNull("apply")) {
				this.apply = object.getInt("apply");
			}

			this.detail = new StoreInfo(object);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
