/*
 * Handles a long press on a server unit row. It opens EditUnitPopup filled with the row's
 * displayed name, the item's remark and status, and the id kept in the row's tag. A RemarkCallback
 * writes any save back. If reading remark or status throws JSONException, the error is printed and
 * no popup opens.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.view.View;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.view.popup.EditUnitPopup;

import org.json.JSONException;
import org.json.JSONObject;

class ItemLongClickListener implements View.OnLongClickListener {
    final GoodsDanWeiActivity activity;
    final TextView nameView;
    final JSONObject item;
    final View itemView;

    ItemLongClickListener(GoodsDanWeiActivity.UnitListHandler handler, GoodsDanWeiActivity activity, TextView nameView, JSONObject item, View itemView) {
        this.activity = activity;
        this.nameView = nameView;
        this.item = item;
        this.itemView = itemView;
    }

    @Override
    public boolean onLongClick(View view) {
        try {
            new EditUnitPopup(activity.context, nameView.getText().toString(), item.getString("remark"), item.getInt("status"), (String) itemView.getTag(), new RemarkCallback(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
