/*
 * Builds a language entry from JSON, starting from defaults where isShow is 1 and translated is 0.
 */
package app.model2;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Hashtable;

import org.json.JSONObject;

public class Language implements Serializable {
	public String id;
	public String name;
	public float translated;
	public int isDefault;
	public int isShow;
	// id":"zh-cn","name":"中文","translated":"1","is_default":"1","is_show":"1
	public Language() {
		new Hashtable<String, Language>();
		this.id = "";
		this.name = "";
		this.translated= 0f;
		this.isDefault = 0;
		this.isShow = 1;
	}

	public Language(JSONObject jsnObj) {
		this();
		// The catch takes any Exception, so a translated string that Float.parseFloat rejects,
		// such as "yes", stops parsing there and leaves isDefault and isShow at their defaults. An
		// empty translated string is skipped and keeps 0.
		try {
			if (!jsnObj.isNull("id"))
				this.id = jsnObj.getString("id");
			if (!jsnObj.isNull("name"))
				this.name = jsnObj.getString("name");
			if(!jsnObj.isNull("translated") && !TextUtils.isEmpty(jsnObj.getString("translated"))){
				this.translated = Float.parseFloat(jsnObj.getString("translated"));
			}
			if (!jsnObj.isNull("is_default"))
				this.isDefault = jsnObj.getInt("is_default");
			if (!jsnObj.isNull("is_show"))
				this.isShow = jsnObj.getInt("is_show");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
