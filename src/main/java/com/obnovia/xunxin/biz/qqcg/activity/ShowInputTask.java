/*
 * Timer task that LogisticsOptionListener schedules 200 ms after focusing the waybill field; it
 * asks the input method to show the keyboard for that field.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.TimerTask;

class ShowInputTask extends TimerTask {
    final LogisticsOptionListener listener;

    ShowInputTask(LogisticsOptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager) listener.orderListener.editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(listener.orderListener.editText, 0);
    }
}
