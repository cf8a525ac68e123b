package com.obnovia.xunxin.biz.qqcg.view;

import org.json.JSONObject;

/**
 * One field a member filled in when applying to a group: its label, its kind ("imgs" holds a JSON
 * array of picture URLs, anything else is text) and the value.
 */
public class DiyItem {
	public String name;
	public String type;
	public String value;

	public DiyItem(JSONObject json) {
		name = json.optString("name");
		type = json.optString("type");
		value = json.optString("value");
	}
}
