/*
 * Long-pressing a unit row opens EditUnitPopup filled with the row's shown name, the JSON's
 * "remark" and "status", and the item view's tag as a string. Saving in the popup goes to
 * UnitSelectRemarkCallback, which writes back through this listener's fields.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.view.View;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.view.popup.EditUnitPopup;

import org.json.JSONException;
import org.json.JSONObject;

class UnitSelectLongClickListener implements View.OnLongClickListener {
	/**
	 * Package-visible so UnitSelectRemarkCallback can update this same JSON object and name view.
	 */
	final GoodsDanWeiSelectActivity activity;
	final TextView nameView;
	final JSONObject json;
	final View itemView;
	
	UnitSelectLongClickListener(GoodsDanWeiSelectActivity.ListHandler listHandler, GoodsDanWeiSelectActivity activity, TextView nameView, JSONObject object, View itemView) {
		this.activity = activity;
		this.nameView = nameView;
		this.json = object;
		this.itemView = itemView;
	}

	@Override
	public boolean onLongClick(View v) {
		try {
			// If "remark" or "status" cannot be read, getString or getInt throws and no popup
			// opens.
			new EditUnitPopup(activity.context, nameView.getText().toString(), json.getString("remark"), json.getInt("status"), (String) itemView.getTag(), new UnitSelectRemarkCallback(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
