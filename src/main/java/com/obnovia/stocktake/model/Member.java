/*
 * Builds a member record from a JSON object by reading four string keys; each key is read in its
 * own try block, so a missing key leaves only that field null while the others still load.
 */
package com.obnovia.stocktake.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Member {
	public String memberId;
	public String memberName;
	public String memberNickname;
	public String memberTel;
	
	public Member(JSONObject json) {
		try { memberId = json.getString("member_id"); }catch (JSONException e) { e.printStackTrace(); }
		try { memberName = json.getString("member_name"); }catch (JSONException e) { e.printStackTrace(); }
		try { memberNickname = json.getString("member_nickname"); }catch (JSONException e) { e.printStackTrace(); }
		try { memberTel = json.getString("member_tel"); }catch (JSONException e) { e.printStackTrace(); }
	}
}
