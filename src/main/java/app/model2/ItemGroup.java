/*
 * Holds a titled group of GroupItem entries read from JSON and joins their titles into one line.
 * expanded is view state and is not read from JSON.
 */
package app.model2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//一个组
public class ItemGroup {
	public String id = "0";
	public String title = "";
	public List<GroupItem> items = new ArrayList<GroupItem>();
	public boolean expanded = false;

	public ItemGroup(String title) {
		this.title = title;
	}

	/**
	 * Each element of the "item" array becomes a GroupItem. An exception stops the loop, keeping
	 * the items already added.
	 */
	public ItemGroup(JSONObject json) {
		try {
			if(json.isNull("id")==false) this.id = json.getString("id");
			if(json.isNull("title")==false) this.title = json.getString("title");

			if (json.isNull("item")==false) {
				JSONArray items = json.getJSONArray("item");
				for (int i = 0; i < items.length(); i++) {
					this.items.add(new GroupItem(items.getJSONObject(i)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//取组下所有项的标题，用"; "拼起来
	public String joinItemTitles() {
		// Empty titles show as "未填写", and "; " goes between entries. Titles "A", "" and "B" give
		// "A; 未填写; B", and a group with no items gives "".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < this.items.size(); i++) {
			String s = "未填写";
			if (true == TextUtils.isEmpty(this.items.get(i).title)) {} else s = this.items.get(i).title;
			if (i > 0) sb.append("; ");
			sb.append(s);
		}
		return sb.toString();
	}
}
