/*
 * Handles a tap on the designated-delivery row of the shipping dialog that OrderActionListener
 * builds. It greys that row and resets the logistics and direct rows to white, then hides the
 * waybill panel and the keyboard. Finally it records choice 2 in the one-element array shared with
 * the other option listeners and ShipConfirmListener.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class DesignatedOptionListener implements View.OnClickListener {
    final OrderActionListener listener;
    final RelativeLayout designatedLayout;
    final LinearLayout logisticsLayout;
    final RelativeLayout directLayout;
    final RelativeLayout editLogisticsLayout;
    /**
     * Holds the shipping choice for the whole dialog: 0 direct, 1 waybill, 2 designated. It is a
     * one-element array, so each listener can write a value that the confirm button reads later.
     */
    final int[] isLogistics;

    DesignatedOptionListener(OrderActionListener listener, RelativeLayout designatedLayout, LinearLayout logisticsLayout, RelativeLayout directLayout, RelativeLayout editLogisticsLayout, int[] isLogistics) {
        this.listener = listener;
        this.designatedLayout = designatedLayout;
        this.logisticsLayout = logisticsLayout;
        this.directLayout = directLayout;
        this.editLogisticsLayout = editLogisticsLayout;
        this.isLogistics = isLogistics;
    }

    @Override
    public void onClick(View v) {
        designatedLayout.setBackgroundColor(Color.rgb(238, 238, 238));
        logisticsLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        directLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        editLogisticsLayout.setVisibility(View.GONE);
        // OrderActionListener assigns editText before it creates this listener, so the field is
        // set by the time a row can be tapped.
        InputMethodManager imm2 = (InputMethodManager) listener.editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm2.hideSoftInputFromWindow(listener.editText.getWindowToken(), 0);
        // With choice 2, ShipConfirmListener sends no shipping request and only closes the dialog.
        isLogistics[0] = 2;
    }
}
