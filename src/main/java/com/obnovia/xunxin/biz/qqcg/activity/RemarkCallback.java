/*
 * Applies a save from EditUnitPopup to a server unit row. Remark and status go into the listener's
 * JSONObject, so the next long press fills them in, and the saved name replaces the row's text.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import com.obnovia.xunxin.biz.qqcg.view.popup.EditUnitPopup;

import org.json.JSONException;

class RemarkCallback implements EditUnitPopup.OnUnitSavedListener {
    final ItemLongClickListener listener;

    RemarkCallback(ItemLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaved(String name, String remark, int status) {
        try {
            listener.item.put("remark", remark);
            listener.item.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.nameView.setText(name);
    }
}
