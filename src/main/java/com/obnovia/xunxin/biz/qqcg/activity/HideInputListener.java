/*
 * Cancel-button callback of the shipping dialog; it hides the soft keyboard opened for the waybill
 * field and does nothing else.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.obnovia.lib.view.ConfirmDialog;

class HideInputListener implements ConfirmDialog.DialogButtonListener {
    final OrderActionListener orderListener;

    HideInputListener(OrderActionListener orderListener) {
        this.orderListener = orderListener;
    }

    @Override
    public void onClick() {
        // editText is assigned when the shipping dialog is built, which is before this button can
        // be pressed.
        InputMethodManager imm = (InputMethodManager) orderListener.editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(orderListener.editText.getWindowToken(), 0);
    }
}
