/*
 * Timer task run 500 ms after the shipping dialog is confirmed. It broadcasts the processed-list
 * action and finishes the order detail activity, which it reaches through ShipConfirmListener's
 * OrderActionListener.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;

import java.util.TimerTask;

class ProcessedFragmentTask extends TimerTask {
    final ShipConfirmListener confirmListener;

    ProcessedFragmentTask(ShipConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void run() {
        Intent intent = new Intent();
        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.orderProcessedfragment");
        confirmListener.orderListener.activity.sendBroadcast(intent);
        confirmListener.orderListener.activity.finish();
    }
}
