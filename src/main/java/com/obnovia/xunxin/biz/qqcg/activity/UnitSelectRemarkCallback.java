/*
 * Handles a save from the unit popup by writing the new remark and status into the row's JSON and
 * showing the new name.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import com.obnovia.xunxin.biz.qqcg.view.popup.EditUnitPopup;

import org.json.JSONException;

class UnitSelectRemarkCallback implements EditUnitPopup.OnUnitSavedListener {
	final UnitSelectLongClickListener owner;
	
	UnitSelectRemarkCallback(UnitSelectLongClickListener listener) {
		owner = listener;
	}

	@Override
	public void onSaved(String name, String remark, int status) {
		try {
			owner.json.put("remark", remark);
			owner.json.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The name is shown even when the JSON update failed.
		owner.nameView.setText(name);
	}
	
}
