/*
 * Handles a tap on the logistics row of the shipping dialog. It greys that row, whitens the direct
 * row and shows the waybill panel. It focuses the field and selects its text, so typing replaces
 * any number already there. It then schedules ShowInputTask to raise the keyboard and records
 * choice 1 for ShipConfirmListener.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Timer;

class LogisticsOptionListener implements View.OnClickListener {
    final OrderActionListener orderListener;
    final LinearLayout logisticsLayout;
    final RelativeLayout directLayout;
    final RelativeLayout editLogisticsLayout;
    final int[] isLogistics;
    /**
     * Created on the first tap and reused after that, so repeated taps share one timer thread and
     * each tap adds another keyboard task.
     */
    private Timer timer;

    LogisticsOptionListener(OrderActionListener orderListener, LinearLayout logisticsLayout, RelativeLayout directLayout, RelativeLayout editLogisticsLayout, int[] isLogistics) {
        this.orderListener = orderListener;
        this.logisticsLayout = logisticsLayout;
        this.directLayout = directLayout;
        this.editLogisticsLayout = editLogisticsLayout;
        this.isLogistics = isLogistics;
    }

    @Override
    public void onClick(View v) {
        logisticsLayout.setBackgroundColor(Color.rgb(238, 238, 238));
        directLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        editLogisticsLayout.setVisibility(View.VISIBLE);
        orderListener.editText.requestFocus();
        orderListener.editText.selectAll();
        if (timer == null) {
            timer = new Timer();
        }
        // The 200 ms delay lets the panel made visible above take focus before the keyboard is
        // requested.
        timer.schedule(new ShowInputTask(this), 200);
        isLogistics[0] = 1;
    }
}
