/*
 * Click handler for the order detail's main action button; what it does depends on the order
 * state. State 0 sends an accept request (what 100) and closes the screen 500 ms later. State 1
 * builds the shipping dialog: three option rows and a waybill field whose listeners share a
 * one-element choice array. ShipConfirmListener confirms that dialog and HideInputListener cancels
 * it. State 6 opens the order edit screen, and every other state does nothing.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;

import java.util.Timer;

class OrderActionListener implements View.OnClickListener {
    final OrderDetailActivity activity;
    /**
     * Assigned only in the state 1 branch. The option, scan and keyboard helpers read it, so they
     * work only after that branch has run.
     */
    EditText editText;

    OrderActionListener(OrderDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.order.orderState == 0) {
            activity.orderService.confirmOrder(activity.order.orderId,
                    activity.resultHandler, 100);
            FinishDelayTask finishTask = new FinishDelayTask(this);
            // The screen closes 500 ms later no matter when the accept result reaches
            // resultHandler.
            new Timer().schedule(finishTask, 500);

        } else if (activity.order.orderState == 1) {
            // A nonzero getToStore marks a pickup-in-store order; the toast is only a warning and
            // the dialog still opens.
            if (activity.order.getToStore != 0) {
                Toast.makeText(activity, "提示：买家选择到店自提！", Toast.LENGTH_SHORT).show();
            }
            final ConfirmDialog dialog = new ConfirmDialog(
                    activity,
                    "", 0);
            LayoutInflater inflater = LayoutInflater
                    .from(activity);
            View view = inflater.inflate(
                    R.layout.select_distribution_view, null);
            RelativeLayout designatedDeliveryLayout = (RelativeLayout) view.findViewById(R.id.designated_delivery_rl);
            // With the designated row hidden, the choice in practice switches only between direct
            // (0) and logistics (1).
            designatedDeliveryLayout.setVisibility(View.GONE);
            final RelativeLayout directDeliveryLayout = (RelativeLayout) view.findViewById(R.id.direct_delivery_rl);
            final LinearLayout logisticsLayout = (LinearLayout) view.findViewById(R.id.logistics_distribution_ll);
            final RelativeLayout editLogisticsLayout = (RelativeLayout) view.findViewById(R.id.edit_logistics_rl);
            editText = (EditText) view.findViewById(R.id.edit_logistics);
            // Prefills the field with any waybill number already stored on the order.
            editText.setText(activity.order.waybillNum);
            final ImageView scanButton = (ImageView) view.findViewById(R.id.logistics_scan_bt);
            scanButton.setOnClickListener(new ScanClickListener(this));

            // Starts at 0, so confirming without touching a row ships by the direct path.
            final int[] isLogistics = {0};
            designatedDeliveryLayout.setOnClickListener(new DesignatedOptionListener(this, designatedDeliveryLayout, logisticsLayout, directDeliveryLayout, editLogisticsLayout, isLogistics));
            directDeliveryLayout.setOnClickListener(new DirectOptionListener(this, directDeliveryLayout, logisticsLayout, editLogisticsLayout, isLogistics));
            logisticsLayout.setOnClickListener(new LogisticsOptionListener(this, logisticsLayout, directDeliveryLayout, editLogisticsLayout, isLogistics));

            dialog.setView(view);
            dialog.setPositiveButton(new ShipConfirmListener(this, isLogistics, dialog), "确定");
            dialog.setNegativeButton(new HideInputListener(this), "取消");
            dialog.show();

        } else if (activity.order.orderState == 6) {
            Intent intent = new Intent(activity, OrderChangeActivity.class);
            // The whole order is passed as an extra under the key "orderbean".
            intent.putExtra("orderbean", activity.order);
            activity.startActivity(intent);
        }

    }

}
