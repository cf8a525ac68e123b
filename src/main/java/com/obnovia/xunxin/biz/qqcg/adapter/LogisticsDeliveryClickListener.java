/*
 * Marks the logistics row as chosen and opens the waybill entry. The row turns grey, the other two
 * rows turn white, and the entry row appears. The field gets focus with its text selected, so
 * typing replaces it, and a ShowKeyboardTask shows the keyboard 200 ms later. It writes 1 into the
 * shared selection array, so the confirm button sends the waybill number.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Timer;

/**
 * Logistics delivery click listener
 */
class LogisticsDeliveryClickListener implements View.OnClickListener {

    final OrderActionClickListener actionListener;
    final LinearLayout logisticsLayout;
    final RelativeLayout directLayout;
    final RelativeLayout designatedLayout;
    final RelativeLayout editLogisticsLayout;
    final int[] selection;
    /**
     * Created on the first click and reused for later clicks on the same listener.
     */
    private Timer timer;

    LogisticsDeliveryClickListener(OrderActionClickListener l,LinearLayout logisticsLayout,
                                   RelativeLayout directLayout, RelativeLayout designatedLayout,
                                   RelativeLayout editLogisticsLayout, int[] selection) {
        this.actionListener          = l;
        this.logisticsLayout         = logisticsLayout;
        this.directLayout            = directLayout;
        this.designatedLayout        = designatedLayout;
        this.editLogisticsLayout     = editLogisticsLayout;
        this.selection               = selection;
    }

    @Override
    public void onClick(View v) {
        logisticsLayout.setBackgroundColor(Color.rgb(238,238,238));
        directLayout.setBackgroundColor(Color.rgb(255,255,255));
        designatedLayout.setBackgroundColor(Color.rgb(255,255,255));
        editLogisticsLayout.setVisibility(View.VISIBLE);
        actionListener.orderAdapter.inputText.requestFocus();
        actionListener.orderAdapter.inputText.selectAll();
        if (timer == null) {
            timer = new Timer();
        }
        // The delayed task runs on the Timer's thread after focus has been requested above.
        timer.schedule(new ShowKeyboardTask(this), 200);
        selection[0] = 1;
    }
}
