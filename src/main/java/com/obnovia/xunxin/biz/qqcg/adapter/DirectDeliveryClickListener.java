/*
 * Marks the direct-delivery row as chosen: it turns grey, the logistics and designated rows turn
 * white, the waybill entry row is hidden, its keyboard is closed, and 0 is written into the shared
 * selection array. Because 0 is also the array's initial value, ConfirmActionListener delivers
 * directly if the user never taps a row.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Direct delivery click listener
 */
class DirectDeliveryClickListener implements View.OnClickListener {

    final OrderActionClickListener actionListener;
    final RelativeLayout directLayout;
    final LinearLayout logisticsLayout;
    final RelativeLayout designatedLayout;
    final RelativeLayout editLogisticsLayout;
    /**
     * ConfirmActionListener reads index 0 when the positive button is pressed.
     */
    final int[] selection;

    DirectDeliveryClickListener(OrderActionClickListener listener,RelativeLayout directLayout,
                                LinearLayout logisticsLayout, RelativeLayout designatedLayout,
                                RelativeLayout editLogisticsLayout, int[] selection) {
        this.actionListener          = listener;
        this.directLayout            = directLayout;
        this.logisticsLayout         = logisticsLayout;
        this.designatedLayout        = designatedLayout;
        this.editLogisticsLayout     = editLogisticsLayout;
        this.selection               = selection;
    }

    @Override
    public void onClick(View v) {
        directLayout.setBackgroundColor(Color.rgb(238,238,238));
        logisticsLayout.setBackgroundColor(Color.rgb(255,255,255));
        designatedLayout.setBackgroundColor(Color.rgb(255,255,255));
        // Hiding the waybill row takes it out of view, but any number typed earlier stays in the
        // field.
        editLogisticsLayout.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) actionListener.orderAdapter.inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(actionListener.orderAdapter.inputText.getWindowToken(), 0);
        selection[0] = 0;

    }
}
