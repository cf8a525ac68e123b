/*
 * Handles a tap on the direct-delivery row of the shipping dialog. It greys that row, whitens the
 * logistics row, hides the waybill panel and the keyboard, and stores choice 0 in the array shared
 * with ShipConfirmListener.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class DirectOptionListener implements View.OnClickListener {
    final OrderActionListener listener;
    final RelativeLayout directLayout;
    final LinearLayout logisticsLayout;
    final RelativeLayout editLogisticsLayout;
    final int[] isLogistics;

    DirectOptionListener(OrderActionListener listener, RelativeLayout directLayout, LinearLayout logisticsLayout, RelativeLayout editLogisticsLayout, int[] isLogistics) {
        this.listener = listener;
        this.directLayout = directLayout;
        this.logisticsLayout = logisticsLayout;
        this.editLogisticsLayout = editLogisticsLayout;
        this.isLogistics = isLogistics;
    }

    @Override
    public void onClick(View v) {
        directLayout.setBackgroundColor(Color.rgb(238, 238, 238));
        logisticsLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        editLogisticsLayout.setVisibility(View.GONE);
        // The waybill field can still hold focus if the logistics row was picked first, so the
        // keyboard is hidden explicitly.
        InputMethodManager imm1 = (InputMethodManager) listener.editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm1.hideSoftInputFromWindow(listener.editText.getWindowToken(), 0);
        // With choice 0, ShipConfirmListener either opens the courier store popup or calls
        // deliverOrder, depending on the courier switch.
        isLogistics[0] = 0;
    }
}
