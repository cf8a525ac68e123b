/*
 * Confirm-button callback of the shipping dialog. It reads the choice stored by the option
 * listeners and sends the matching shipping request, and every path reports to resultHandler as
 * what 101. It then dismisses the dialog and finishes the screen 500 ms later.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import app.broadcast.StorePrefs;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.view.popup.CourierStorePopup;

import java.util.Timer;
import java.util.TimerTask;

class ShipConfirmListener implements ConfirmDialog.DialogButtonListener {
    final OrderActionListener orderListener;
    final int[] isLogistics;
    final ConfirmDialog dialog;

    ShipConfirmListener(OrderActionListener orderListener, int[] isLogistics, ConfirmDialog dialog) {
        this.orderListener = orderListener;
        this.isLogistics = isLogistics;
        this.dialog = dialog;
    }

    @Override
    public void onClick() {
        // Choice 2 sends nothing, but the dialog still closes and the screen still finishes.
        if (isLogistics[0] != 2) {
            if (isLogistics[0] == 0) {
                // With the courier switch set to "1", the request waits for ShipMethodCallback,
                // which runs after a courier store is picked in the popup.
                if (StorePrefs.getInstance().getCourierSwitch().equals("1")) {
                    new CourierStorePopup(orderListener.activity.activity, new ShipMethodCallback(this));
                } else {
                    orderListener.activity.orderService.deliverOrder(orderListener.activity.order.orderId, orderListener.activity.resultHandler, 101);
                }

            } else {
                // The typed number is stored on the in-memory order before it is sent, so the
                // footer's waybill field matches what was shipped.
                orderListener.activity.order.waybillNum = orderListener.editText.getText().toString();
                orderListener.activity.orderService.deliverWithWaybill(orderListener.activity.order.orderId, orderListener.activity.order.waybillNum, orderListener.activity.resultHandler, 101);
            }
        }
        dialog.dismiss();
        final ProcessedFragmentTask task = new ProcessedFragmentTask(this);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Cancelling in finally ends this one-shot Timer's thread even if the task
                    // throws.
                    timer.cancel();
                }
            }
        }, 500);
    }
}
