/*
 * Hides the soft keyboard opened for the waybill field when the delivery dialog's negative button
 * is pressed, reaching that field through the order action listener's adapter.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.obnovia.lib.view.ConfirmDialog;

/**
 * Cancel send action listener
 */
class CancelActionListener implements ConfirmDialog.DialogButtonListener {

    final OrderActionClickListener actionListener;
    CancelActionListener(OrderActionClickListener l) {
        this.actionListener = l;
    }

    @Override
    public void onClick() {
        // inputText is the field that the most recent order action dialog stored on the adapter.
        InputMethodManager imm = (InputMethodManager) actionListener.orderAdapter.inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(actionListener.orderAdapter.inputText.getWindowToken(), 0);
    }
}
