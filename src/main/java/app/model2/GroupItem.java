/*
 * Holds one titled item of a group, built either from a title or from JSON.
 */
package app.model2;

import com.obnovia.srv.im.manager.PinyinUtil;

import org.json.JSONObject;

//组内的一项
public class GroupItem {
	public String isAdd = "1";
	public String id = "";
	public String title = "";

	public GroupItem(String title) {
		this.title = title;
		// The id joins the title's pinyin, the current time in milliseconds and "x"; pinyin "abc"
		// at 1234 ms gives "abc1234x".
		this.id = PinyinUtil.toPinyin(title) + System.currentTimeMillis() + "x";
	}

	public GroupItem(JSONObject json) {
		try {
			if(json.isNull("is_add")==false) this.isAdd = json.getString("is_add");
			if(json.isNull("id")==false) this.id = json.getString("id");
			if(json.isNull("title")==false) this.title = json.getString("title");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
