/*
 * Completes a direct delivery that needs a courier. When the courier store popup reports a choice,
 * it sends the order with the chosen courier and store ids, using request code 101 like the other
 * delivery calls.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import com.obnovia.xunxin.biz.qqcg.view.popup.CourierStorePopup;

/**
 * Logistics select listener
 */
class LogisticsSelectListener implements CourierStorePopup.StoreSelectListener {

    final ConfirmActionListener confirmListener;
    LogisticsSelectListener(ConfirmActionListener listener) {
        this.confirmListener = listener;
    }

    @Override
    public void onSelected(String courierId, String storeId) {
        confirmListener.actionListener.orderAdapter.orderService.deliverNewOrder(confirmListener.actionListener.order.orderId,
                confirmListener.actionListener.orderAdapter.resultHandler, 101, courierId, storeId);
    }
}
