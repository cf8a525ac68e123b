/*
 * Carries out the delivery chosen in the order dialog when its positive button is pressed. The
 * shared selection array, written by the row click listeners, picks the path: 0 delivers directly,
 * 1 sends the typed waybill number, and 2 sends nothing. Every path then dismisses the dialog.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.view.View;

import app.broadcast.StorePrefs;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.view.popup.CourierStorePopup;

/**
 * Confirm send action listener
 */
class ConfirmActionListener implements ConfirmDialog.DialogButtonListener {

    final OrderActionClickListener actionListener;
    /**
     * One-element array shared with the row click listeners so that their choice is visible here;
     * it starts at 0.
     */
    final int[]         selection;
    final ConfirmDialog dialog;

    ConfirmActionListener(OrderActionClickListener l, int[] selection, ConfirmDialog d) {
        this.actionListener      = l;
        this.selection           = selection;
        this.dialog              = d;
    }

    @Override
    public void onClick() {
        if(selection[0] != 2) {
            if(selection[0] == 0) {
                // send for direct delivery
                if(StorePrefs.getInstance().getCourierSwitch().equals("1")) {
                    CourierStorePopup storePopup = new CourierStorePopup(actionListener.orderAdapter.context,
                            new LogisticsSelectListener(this));
                } else {
                    actionListener.orderAdapter.orderService.deliverOrder(actionListener.order.orderId,
                            actionListener.orderAdapter.resultHandler, 101);
                }
            } else {
                // send for logistics delivery
                actionListener.order.waybillNum = actionListener.orderAdapter.inputText.getText().toString();
                actionListener.orderAdapter.loadingView.setVisibility(View.VISIBLE);
                actionListener.orderAdapter.orderService.deliverWithWaybill(actionListener.order.orderId, actionListener.order.waybillNum,
                        actionListener.orderAdapter.resultHandler, 101);
            }
        }
        // Runs for every selection, including 2.
        dialog.dismiss();
    }
}
