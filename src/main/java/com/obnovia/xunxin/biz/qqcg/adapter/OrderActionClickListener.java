/*
 * Handles the action button of one order row, choosing the step by order state. State 0 confirms
 * the order with request code 100, and state 6 opens OrderChangeActivity with the order. State 1
 * builds a delivery dialog whose rows, scan button and buttons use the listeners in this package.
 * Those listeners reach the adapter and the order through this object and share one selection
 * array. The waybill field is stored on the adapter as inputText, so they all use the field of the
 * newest dialog.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.model2.Order;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.activity.OrderChangeActivity;

/**
 * Action buttons click listener of each order
 */
class OrderActionClickListener implements View.OnClickListener {

    /**
     * Gives the listeners created here access to the order service, result handler, loading view
     * and context.
     */
    final OrderListAdapter    orderAdapter;
    final OrderListAdapter.OrderViewHolder holder;
    final Order               order;
    /**
     * Saved to the adapter as currentPosition on every click, whatever the order state.
     */
    final int                 position;

    OrderActionClickListener(OrderListAdapter orderAdapter, OrderListAdapter.OrderViewHolder holder,
                             Order order, int position) {
        this.orderAdapter     = orderAdapter;
        this.holder           = holder;
        this.order            = order;
        this.position         = position;
    }

    @Override
    public void onClick(View v) {
        orderAdapter.swipeLayout = holder.pageLayout;
        // Closes any open row panel before acting; selectedPosition -1 means that no panel is
        // open.
        if(orderAdapter.selectedPosition != -1) {
            orderAdapter.openPanel.setVisibility(View.GONE);
        }
        orderAdapter.selectedPosition = -1;
        if(order.orderState == 0) {
            orderAdapter.loadingView.setVisibility(View.VISIBLE);
            orderAdapter.orderService.confirmOrder(order.orderId, orderAdapter.resultHandler, 100);
        } else if(order.orderState == 1) {
            // For a store-pickup order this only shows a hint, and the delivery dialog still
            // opens.
            if(order.getToStore != 0) {
                Toast.makeText(orderAdapter.context, "提示：买家选择到店自提！", Toast.LENGTH_SHORT).show();
            }
            // Select logistics or direct delivery
            ConfirmDialog confirmDialog = new ConfirmDialog(orderAdapter.context, "", 0);
            View selectView = LayoutInflater.from(orderAdapter.context).inflate(R.layout.select_distribution_view, null);
            RelativeLayout designatedLayout    = (RelativeLayout) selectView.findViewById(R.id.designated_delivery_rl);
            // The designated row is hidden, so only direct or logistics delivery can be picked,
            // although its listener is still attached below.
            designatedLayout.setVisibility(View.GONE);
            RelativeLayout directLayout        = (RelativeLayout) selectView.findViewById(R.id.direct_delivery_rl);
            LinearLayout logisticsLayout       = (LinearLayout)   selectView.findViewById(R.id.logistics_distribution_ll);
            RelativeLayout editLogisticsLayout = (RelativeLayout) selectView.findViewById(R.id.edit_logistics_rl);
            orderAdapter.inputText = (EditText) selectView.findViewById(R.id.edit_logistics);
            // Prefills the field with any waybill number entered earlier for this order.
            orderAdapter.inputText.setText(order.waybillNum);
            ImageView scanButton               = (ImageView)      selectView.findViewById(R.id.logistics_scan_bt);
            scanButton.setOnClickListener(new ScanClickListener(this));
            // Starts at 0, so confirming without tapping a row delivers directly.
            int[] selection = new int[]{0};
            designatedLayout.setOnClickListener(new DesignatedDeliveryClickListener(this, designatedLayout,
            logisticsLayout, directLayout, editLogisticsLayout, selection));
            directLayout.setOnClickListener(new DirectDeliveryClickListener(this, directLayout,
                    logisticsLayout, designatedLayout, editLogisticsLayout, selection));
            logisticsLayout.setOnClickListener(new LogisticsDeliveryClickListener(this, logisticsLayout,
                    directLayout, designatedLayout, editLogisticsLayout, selection));
            confirmDialog.setView(selectView);
            confirmDialog.setPositiveButton(new ConfirmActionListener(this, selection, confirmDialog), "确定");
            confirmDialog.setNegativeButton(new CancelActionListener(this), "取消");
            confirmDialog.show();
        } else if(order.orderState == 6) {
            Intent intent = new Intent(orderAdapter.context, OrderChangeActivity.class);
            intent.putExtra("orderbean", order);
            orderAdapter.context.startActivity(intent);
            // No request is sent for this state, so the loading view is hidden.
            orderAdapter.loadingView.setVisibility(View.GONE);
        } orderAdapter.currentPosition = position;
    }
}
