/*
 * Receives the courier store picked in CourierStorePopup and sends the shipping request with that
 * store's id and name, reporting to resultHandler as what 101 like the other shipping paths.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import com.obnovia.xunxin.biz.qqcg.view.popup.CourierStorePopup;

class ShipMethodCallback implements CourierStorePopup.StoreSelectListener {
    final ShipConfirmListener confirmListener;

    ShipMethodCallback(ShipConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onSelected(String id, String name) {
        confirmListener.orderListener.activity.orderService.deliverNewOrder(confirmListener.orderListener.activity.order.orderId, confirmListener.orderListener.activity.resultHandler, 101, id, name);
    }
}
