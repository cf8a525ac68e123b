/*
 * Shows the soft keyboard for the adapter's waybill field. LogisticsDeliveryClickListener
 * schedules this task on a Timer 200 ms after it gives that field focus.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.TimerTask;

/**
 * Show keyboard
 */
class ShowKeyboardTask extends TimerTask {

    final LogisticsDeliveryClickListener deliveryListener;
    ShowKeyboardTask(LogisticsDeliveryClickListener l) {
        this.deliveryListener = l;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager) deliveryListener.actionListener.orderAdapter.inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(deliveryListener.actionListener.orderAdapter.inputText, 0);
    }
}
