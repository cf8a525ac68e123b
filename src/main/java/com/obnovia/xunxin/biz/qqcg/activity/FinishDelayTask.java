/*
 * Timer task scheduled 500 ms after an accept request is sent; on the Timer's own thread it
 * broadcasts the untreated-list action and finishes the order detail activity.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;

import java.util.TimerTask;

class FinishDelayTask extends TimerTask {
    final OrderActionListener orderListener;

    FinishDelayTask(OrderActionListener orderListener) {
        this.orderListener = orderListener;
    }

    @Override
    public void run() {
        Intent intent = new Intent();
        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.orderUntreatedfragment");
        orderListener.activity.sendBroadcast(intent);
        orderListener.activity.finish();
    }
}
