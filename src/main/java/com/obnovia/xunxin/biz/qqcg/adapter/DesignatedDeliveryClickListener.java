/*
 * Marks the designated-delivery row as the chosen option in the delivery dialog. It greys that
 * row, whitens the direct and logistics rows, hides the waybill entry row and its keyboard, and
 * writes 2 into the shared selection array, so the confirm button sends nothing.
 * OrderActionClickListener hides this row, so this listener runs only if the row is shown again.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Designated delivery click listener
 */
class DesignatedDeliveryClickListener implements View.OnClickListener {

    final OrderActionClickListener actionListener;
    final RelativeLayout designatedLayout;
    final LinearLayout logisticsLayout;
    final RelativeLayout directLayout;
    final RelativeLayout editLogisticsLayout;
    /**
     * Shared with the sibling row listeners and ConfirmActionListener; index 0 holds the current
     * choice.
     */
    final int[] selection;

    DesignatedDeliveryClickListener(OrderActionClickListener listener,RelativeLayout designatedLayout,
                                    LinearLayout logisticsLayout, RelativeLayout directLayout,
                                    RelativeLayout editLogisticsLayout, int[] selection) {
        this.actionListener          = listener;
        this.designatedLayout        = designatedLayout;
        this.logisticsLayout         = logisticsLayout;
        this.directLayout            = directLayout;
        this.editLogisticsLayout     = editLogisticsLayout;
        this.selection               = selection;
    }

    @Override
    public void onClick(View v) {
        // Grey 238 marks the chosen row and white 255 clears the others, so only one row looks
        // selected.
        designatedLayout.setBackgroundColor(Color.rgb(238,238,238));
        logisticsLayout.setBackgroundColor(Color.rgb(255,255,255));
        directLayout.setBackgroundColor(Color.rgb(255,255,255));
        editLogisticsLayout.setVisibility(View.GONE);
        // The keyboard belongs to the waybill field, which has just been hidden.
        InputMethodManager imm = (InputMethodManager) actionListener.orderAdapter.inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(actionListener.orderAdapter.inputText.getWindowToken(), 0);
        selection[0] = 2;
    }
}
