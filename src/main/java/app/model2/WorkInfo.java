/*
 * Holds a work entry decoded from JSON. workId stays 0 and name stays "" unless their keys are
 * present, and a wrong-typed value stops parsing at that key.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int workId;
	public String name;
	public int img;
	
	public WorkInfo(){
		this.name = "";
		this.img = 0;
	}
	
	public WorkInfo(JSONObject jsnObj){
		this();
		try {
			if (!jsnObj.isNull("work_id"))
				this.workId = jsnObj.getInt("work_id");
			if (!jsnObj.isNull("name"))
				this.name = jsnObj.getString("name");
			if (!jsnObj.isNull("img"))
				this.img = jsnObj.getInt("img");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
